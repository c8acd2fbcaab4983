/*
 * Guides the logged-in user through replacing their lock pattern in three steps tracked in step:
 * draw the stored pattern, draw a new one, then draw the new one again. updateView resets the
 * pattern view for the current step and, in the first step, loads the stored pattern from default
 * SharedPreferences under "gesture_lock" plus the user's uid, decoding it through a
 * GestureLockActivity instance. If nothing is stored, it starts GestureSetUpActivity and finishes
 * instead. onPatternDetected moves between steps and rejects any pattern under four cells. A
 * confirmed new pattern is Base64-encoded and saved, a flag is set, and RESULT_OK is returned.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.view.LockPatternView;

import it.sauronsoftware.base64.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: 用户手势密码修改
 * 
 */
public class ModifyUserGestureActivity extends Activity implements
		LockPatternView.OnPatternListener,View.OnClickListener{

	/**
	 * Used here only for its decodeString method when loading the stored pattern.
	 */
	public GestureLockActivity gestureLockActivity;
	private static final int STEP_1 = 1; 
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private int step;
	private Button modify_gesture;
	private TextView mTipTv;
	private LockPatternView lockPatternView;
	/**
	 * The stored old pattern, loaded in STEP_1; it is compared with List.equals, so cell order
	 * matters.
	 */
	private List<LockPatternView.Cell> lockPattern;
	private Button mBackBtn;
	private Button mGoOnBtn;
	/**
	 * Holds the new pattern drawn in STEP_2; null while in STEP_2 means the new pattern has not
	 * been drawn yet.
	 */
	private List<LockPatternView.Cell> choosePattern;
	private static final String TAG = "ModifyUserGestureActivity";
	protected static final int REQUEST_CODE_START_FOR_RESULT = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifygesture);
		lockPatternView=(LockPatternView)findViewById(R.id.lock_pattern1);
		lockPatternView.setOnPatternListener(this);
		mGoOnBtn = (Button) findViewById(R.id.btn_go_on1);
		modify_gesture=(Button) findViewById(R.id.btn_modify_gesture);
		mTipTv = (TextView) findViewById(R.id.tv_gesture1);
		gestureLockActivity = new GestureLockActivity();
		mBackBtn = (Button) findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(this);
		mGoOnBtn.setOnClickListener(this);
		modify_gesture.setOnClickListener(this);
		// Step must be STEP_1 before updateView so the stored pattern is loaded, or setup is
		// started when none exists.
		step = STEP_1;
		updateView();
		
	}

	/**
	 * 判断手螺密码是否存在
	 *
	 */
	public String isExsitGestureLock() {
		// Returns null when nothing is stored under this user's key, and updateView treats that as
		// no existing pattern.
		UserEntity userEntity= UserEntityDbHelper.selectLoginUser(this);
		String user_flag=userEntity.getUid();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String patternString = prefs.getString(
				"gesture_lock" + user_flag, null);
		Log.v(">>>-------->>>", "77777");
		return patternString;
	}
	/*
	 * 转向手螺密码设置
	 */
	public void setgesture(){
		Intent intent = new Intent();
		intent.setClass(this, GestureSetUpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A cancelled result from this setup screen is handled in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
	}

	private void updateView() {
		switch (step) {
		case STEP_1:

			mGoOnBtn.setEnabled(true);
			modify_gesture.setEnabled(true);
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			Log.v("-------->>>", "33333");
			String patternString = isExsitGestureLock();
			if (patternString==(null)){
				setgesture();
				finish();
				break;
				}else{
					Log.v("+++-------->>>", patternString);
					// The stored text is decoded first and then parsed back into cells for
					// comparison in onPatternDetected.
					lockPattern=LockPatternView.stringToPattern(gestureLockActivity.decodeString(patternString));
					break;
					}
		case STEP_2:
			// Discards the copy made when the old pattern matched, so the next draw in STEP_2 is
			// taken as the new pattern.
			choosePattern = null;
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_3:
			mGoOnBtn.setEnabled(true);
			modify_gesture.setEnabled(true);
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_go_on1:
			Intent intent = new Intent(this, VerdityPassword.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}



	@Override
	public void onPatternStart() {

	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		if (step == STEP_1) {
			// Fewer than four cells is rejected in every step without changing step, so the user
			// redraws at the same stage.
			if (pattern.size() < 4) {
				Toast.makeText(this,
						R.string.lockpattern_recording_incorrect_too_short,
						Toast.LENGTH_LONG).show();
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			} else {
				// A drawn sequence matches only if it has the same cells in the same order as the
				// stored one.
				if (pattern.equals(lockPattern)) {
					mTipTv.setText("请输入新手势密码");
					choosePattern = null;
					choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
					step = STEP_2;
					updateView();
				} else {
					// On a wrong old pattern the step stays at STEP_1 and updateView is not
					// called, so only the tip text changes.
					step = STEP_1;
					mTipTv.setText("请确定旧手势密码的正确性");
				}
			}
		} else if (step == STEP_2) {
			if (pattern.size() < 4) {
				Toast.makeText(this,
						R.string.lockpattern_recording_incorrect_too_short,
						Toast.LENGTH_LONG).show();
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			} else {
				// The first valid draw in STEP_2 is kept, and the next draw is handled as the
				// STEP_3 confirmation.
				if (choosePattern == null) {
					choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
					step = STEP_3;
					updateView();
					mTipTv.setText("请确认新手势密码");
				}
			}
		} else if (step == STEP_3) {
			Log.v("+++-------->>>", " "+choosePattern.size());
			if (pattern.size() < 4) {
				Toast.makeText(this,
						R.string.lockpattern_recording_incorrect_too_short,
						Toast.LENGTH_LONG).show();
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			} else {
				// Saving happens only when the confirmation equals the new pattern cell for cell.
				if (choosePattern.equals(pattern)) {
					lockPatternView.disableInput();
					saveData();
					saveGesture();
					setResult(RESULT_OK);
					finish();
					
				} else {
					Toast.makeText(this, R.string.lock_not_martch,
							Toast.LENGTH_SHORT).show();
					lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					// A mismatch restarts from the old pattern, and updateView reloads the stored
					// one.
					step = STEP_1;
					mTipTv.setText("请重新输入旧手势密码");
					updateView();
				}
			}
		}

	}

	private void saveGesture() {
		// The user is picked by the "state=0" query rather than selectLoginUser; if none is found,
		// the flag is not written.
		UserEntity userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);
			if(userEntity != null) {
				String userFlag = userEntity.uid;
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gesture_lock_FLAG"+userFlag, true).commit();
			}
	}

	private void saveData() {
		try{

			UserEntity userEntity= UserEntityDbHelper.selectLoginUser(this);
			String user_flag=userEntity.getUid();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The pattern is converted to a string and Base64-encoded, the same form updateView
			// decodes when it reads it back.
			String data = LockPatternView.patternToString(choosePattern);
			String encryptString = Base64.encode(data);
			// commit writes synchronously, so the new pattern is stored before finish, and the
			// reset-password flag for this user is cleared at the same time.
			prefs.edit().putString("gesture_lock" +user_flag , encryptString)
					.putBoolean("gesture_reset_password" + user_flag, false).commit();
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes a cancelled setup back to this activity's caller as RESULT_CANCELED.
		if (requestCode == REQUEST_CODE_START_FOR_RESULT
				&& resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A back-key release while the activity is still running marks the result cancelled before
		// the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !ModifyUserGestureActivity.this.isFinishing()) {
			setResult(RESULT_CANCELED);
		}
		return super.onKeyUp(keyCode, event);
	}
}
