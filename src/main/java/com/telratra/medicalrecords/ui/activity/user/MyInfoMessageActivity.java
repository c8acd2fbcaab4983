/*
 * Lets the user turn push notifications, their sound, their vibration and a do-not-disturb flag on
 * or off, keeping each choice as a boolean in the default SharedPreferences. onCreate binds the
 * switches, attaches a listener to each, then sets every switch from the stored values. Each
 * listener copies the new state into its field and writes it back; the sound and vibration
 * listeners, and the master switch, also rebuild the JPush notification builder. The master switch
 * drives the others: turning it off unchecks and hides the sound and vibration rows and stops
 * JPush, turning it on checks and shows them and resumes JPush. setStyleCustom reads the stored
 * values rather than the fields, so it must run after the save calls.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.SharedPreferenceManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.UISwitchButton;

/**
 * 我的信息---消息
 */
public class MyInfoMessageActivity extends BaseActivity {

	private UISwitchButton newmessageManagement_UISB;
	private UISwitchButton newdisturbingManagement_UISB;
	private UISwitchButton newvoiceManagement_UISB;
	private UISwitchButton newshockManagement_UISB;
	private LinearLayout voice_layout;
	private LinearLayout shaock_layout;
	
	/**
	 * In-memory copies of the four settings. These starting values hold only until a listener
	 * overwrites them; what persists is the preferences file.
	 */
	private boolean newmessage = true;
	private boolean newdisturbing = false;
	private boolean newvoice = true;
	private boolean newshock = true;
	private SharedPreferenceManager manager = new SharedPreferenceManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);
		// init must run first because the listeners in init_newmessage use the views it looks up.
		// initSwitchState then repeats the restore that init_newmessage already ends with.
		init();
		init_newmessage();
		initSwitchState();
	}
	
	void init() {
		newmessageManagement_UISB = (UISwitchButton) findViewById(R.id.newmessageManagement_UISB);
		newdisturbingManagement_UISB = (UISwitchButton) findViewById(R.id.newdisturbingManagement_UISB);
		newvoiceManagement_UISB = (UISwitchButton) findViewById(R.id.newvoiceManagement_UISB);
		newshockManagement_UISB = (UISwitchButton) findViewById(R.id.newshockManagement_UISB);
		voice_layout = (LinearLayout) findViewById(R.id.voice_layout);
		shaock_layout = (LinearLayout) findViewById(R.id.shock_layout);
		// This switch is checked before any listener is attached, so nothing is saved here. The
		// stored value, which defaults to true, replaces it later.
		newdisturbingManagement_UISB.setChecked(true);
		Utils.goBack(this);
	}
	/**
	 * 新消息通知
	 */
	void init_newmessage() {
		newmessageManagement_UISB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switching off forces sound and vibration off too and hides their rows.
						// The setChecked calls below can also run the sound and vibration
						// listeners, so those values may be saved and the builder rebuilt more
						// than once.
						if (!isChecked) {
							newmessage = false;
							newvoice = false;
							newshock = false;
							voice_layout.setVisibility(View.GONE);
							shaock_layout.setVisibility(View.GONE);
							newshockManagement_UISB.setChecked(false);
							newvoiceManagement_UISB.setChecked(false);
							JPushInterface.stopPush(getApplicationContext());
							
						} else {
							newmessage = true;
							newvoice = true;
							newshock = true;
							voice_layout.setVisibility(View.VISIBLE);
							shaock_layout.setVisibility(View.VISIBLE);
							newshockManagement_UISB.setChecked(true);
							newvoiceManagement_UISB.setChecked(true);
							JPushInterface.resumePush(getApplicationContext());
						}
						
						// savedatamessage already writes all three keys from the fields in one
						// commit. The two calls after it write the sound and vibration keys again
						// with the same values.
						savedatamessage(newmessage);
						savenewvoicedata(newvoice);
						savenewshockdata(newshock);
						setStyleCustom();
					}
				});
		newvoiceManagement_UISB
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					newvoice = false;
				} else {
					newvoice = true;
				}
				// Observers get only a boolean through the same notifyNetSwitchChanged call the
				// other switches use, so the call itself does not say which switch changed.
				ObserversManager.getInstance().notifyNetSwitchChanged(newvoice);
				savenewvoicedata(newvoice);
				setStyleCustom();
			}
		});
		newshockManagement_UISB
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					newshock = false;
				} else {
					newshock = true;
				}
				ObserversManager.getInstance().notifyNetSwitchChanged(newshock);
				savenewshockdata(newshock);
				setStyleCustom();
			}
		});
		newdisturbingManagement_UISB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Do-not-disturb is only stored and broadcast. Unlike sound and vibration,
						// it does not rebuild the notification builder.
						if (isChecked) {
							newdisturbing = true;
							Toast.makeText(MyInfoMessageActivity.this,"000000", Toast.LENGTH_LONG).show();
						} else {
							newdisturbing = false;
						}
						ObserversManager.getInstance().notifyNetSwitchChanged(newdisturbing);
						savedisturbingdata(newdisturbing);
					}
				});
		// The master switch is restored first. If restoring it turns it on, its listener forces
		// sound and vibration on, and the next two lines then put back their own stored values, so
		// the saved sound and vibration choices win.
		newmessageManagement_UISB.setChecked(isnewmessage());
		newvoiceManagement_UISB.setChecked(isvoice());
		newshockManagement_UISB.setChecked(isshock());
		newdisturbingManagement_UISB.setChecked(isnewdisturbing());
	}
	
	/**
	 * 初始化开关状态
	 */
	private void initSwitchState()
	{
		newmessageManagement_UISB.setChecked(isnewmessage());
		newvoiceManagement_UISB.setChecked(isvoice());
		newshockManagement_UISB.setChecked(isshock());
		newdisturbingManagement_UISB.setChecked(isnewdisturbing());
	}
	
	 // 设置通知提示方式 - 状态栏通知
	 private void setStyleCustom() {
		 // The bitmask starts at zero, so a disabled setting adds nothing, and lights are always
		 // included. For example, sound on and vibration off gives DEFAULT_SOUND | DEFAULT_LIGHTS,
		 // which is 1 | 4 = 5.
		 int SOUND = 0;
		 int SHOCK = 0;
		 if(isvoice())
		 {
			 SOUND = Notification.DEFAULT_SOUND;
		 }
		 if(isshock())
		 {
			 SHOCK = Notification.DEFAULT_VIBRATE;
		 }
	     // 指定定制的 Notification Layout
	     CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
	                 this, R.layout.customer_notitfication_layout, R.id.icon, R.id.title, R.id.text);
	       // 指定下拉状态栏时显示的通知图标
	     builder.layoutIconDrawable = R.mipmap.logo;
	       // 指定最顶层状态栏小图标
	     builder.statusBarDrawable = R.mipmap.logo;
	     builder.notificationDefaults = SOUND |
	                 SHOCK | Notification.DEFAULT_LIGHTS;
	      // The builder is registered under id 2, so only pushes that ask for builder 2 use this
	      // layout and these defaults.
	      JPushInterface.setPushNotificationBuilder(2, builder);
	 }
	
	 /**
	  * 存新消息的数据
	  * 
	  * @param message
	  */
		void savedatamessage(boolean message) {
			// Writes the message flag from the parameter but sound and vibration from the fields,
			// so callers must update newvoice and newshock first.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("auto_newmessage", message);

			editor.putBoolean("auto_voice", newvoice);
			editor.putBoolean("auto_shock", newshock);
			editor.commit();
		}
		
		void savenewvoicedata(boolean voice) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("auto_voice", voice);
			editor.commit();
		}
		/**
		 * The parameter shadows the field newshock, so this writes whatever value is passed, not
		 * the field.
		 */
		void savenewshockdata(boolean newshock) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("auto_shock", newshock);
			editor.commit();
		}

		/**
		 * 保存免打扰
		 * 
		 * @param disturbing
		 */
		void savedisturbingdata(boolean disturbing) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			// The key is spelled auto_disturing and must match the read in isnewdisturbing
			// exactly.
			editor.putBoolean("auto_disturing", disturbing);
			editor.commit();
		}

		/**
		 * 读取新消息
		 * 
		 * @return
		 */
		private boolean isnewmessage() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			// Every reader defaults to true when its key is absent, so on first launch all four
			// switches, do-not-disturb included, start checked.
			return preferences.getBoolean("auto_newmessage", true);
		}

		/**
		 * 声音
		 * 
		 * @return
		 */
		private boolean isvoice() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			return preferences.getBoolean("auto_voice", true);
		}

		private boolean isshock() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			return preferences.getBoolean("auto_shock", true);
		}

		private boolean isnewdisturbing() {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyInfoMessageActivity.this);
			return preferences.getBoolean("auto_disturing", true);
		}
	
}
