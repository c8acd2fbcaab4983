/*
 * A single switch screen bound to the default SharedPreferences boolean "auto_download_pdf", which
 * is true when nothing has been saved yet. Each toggle swaps the title text, notifies
 * ObserversManager's net-switch observers with the new value, and then writes the value with
 * commit. The listener is attached before setChecked restores the saved value, so any change event
 * raised during that restore passes through the same path as a user toggle.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.view.UISwitchButton;

//用户登录下的设置开关界面
public class UserSetDownlodeWifi extends Activity {
	
	private UISwitchButton  setwifikManagement_UISB;
	/**
	 * Holds the switch's last checked state; the same value is sent to observers and saved.
	 */
	boolean isWifi = false;
	private TextView netsettitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_downlode_wifi);
		init();
		// Runs after init so that the switch and title fields are already set.
		initView_networkManagement();
	}
	
	public void init(){
		setwifikManagement_UISB=(UISwitchButton)findViewById(R.id.onlywifidownloadManagement_UISB);
		netsettitle=(TextView)findViewById(R.id.netsettext);
        Utils.goBack(this);
	}
	
	
	//网络管理开关设置
	public void initView_networkManagement(){
		setwifikManagement_UISB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Checked selects the netset title string, and unchecked selects downloadset.
	            if(isChecked){
	            	isWifi = true;
	            	netsettitle.setText(R.string.netset);
	            	Log.v(">>>>>","2222");
	            }else{
	            	isWifi = false;
	            	netsettitle.setText(R.string.downloadset);
	            }    
	            
	            //通知网络状态改变观察者
	            ObserversManager.getInstance().notifyNetSwitchChanged(isWifi);
	            //保存开关参数
	            saveData(isWifi);
				
			}
		});    
		
		//初始化开关下载
		setwifikManagement_UISB.setChecked(isDownloadWithWifi());
		
	}
	 
	
	   //保存数据
		private void saveData(boolean isWifi){
			saveWifiChoise(isWifi);
		}
		
	   private boolean isDownloadWithWifi() {
	        // The default of true means the switch shows as on when no value has been stored.
	        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_download_pdf", true);
	    }
	   
	   private void saveWifiChoise(boolean isWifi) {
	        // commit writes synchronously and returns only once the value is stored.
	        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_download_pdf", isWifi).commit();
	   }
	   
	    /**
	     * Returns the display width in pixels from the context's resources; it is static, so it
	     * needs no instance.
	     */
	    public static int getDeviceWidthInPixels(Context context) {
	        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	        return displayMetrics.widthPixels;
	    }
	
}
