/*
 * Unlocks the app with the logged-in user's saved gesture. The pattern is read from default shared
 * preferences under a key suffixed with the user's uid, then Base64-decoded. Each drawn pattern is
 * compared with it, and five wrong tries set a per-user reset flag and open password verification.
 * A successful unlock clears two AppConfig flags and returns RESULT_OK. The verification result
 * decides whether to unlock, give up with RESULT_CANCELED, or let the user draw again.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.view.LockPatternView;

import it.sauronsoftware.base64.Base64;

import java.util.List;

/**
 * 手势密码解锁
 * 解锁成功返回RESULT_OK；连续错误5次后需验证登录密码并重新设置手势（VerdityPassword -> GestureSetUpActivity）
 */
public class GestureLockActivity extends Activity implements
        LockPatternView.OnPatternListener, View.OnClickListener {

    /**
     * onActivityResult acts only on this request code.
     */
    protected static final int REQUEST_CODE_START_FOR_RESULT = 101;
    private static final int MAX_FAILED_COUNT = 5;

    private LockPatternView lockPatternView;
    private TextView mTipTv;
    /** 已保存的手势，为null时表示手势已失效，只能验证登录密码后重设 */
    private List<LockPatternView.Cell> lockPattern;
    /**
     * Counts wrong tries for this instance only and is never saved, so it restarts at 0 each time
     * the screen opens. The reset flag written at the limit does persist.
     */
    private int mFailedCount = 0;
    /**
     * Suffix for the preference keys, so each user has a separate pattern and reset flag.
     */
    private String userFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        mTipTv = (TextView) findViewById(R.id.tv_gesture_tip);
        findViewById(R.id.btn_forget_gesture).setOnClickListener(this);

        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        // A logged-in user must exist before this screen opens, because its uid is read
        // immediately.
        userFlag = userEntity.getUid();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String patternString = prefs.getString("gesture_lock" + userFlag, null);
        // Verification is required whenever the reset flag is set, even if an old pattern is still
        // stored, so reopening the screen cannot undo hitting the limit. In that branch
        // lockPattern stays null.
        if (patternString == null || prefs.getBoolean("gesture_reset_password" + userFlag, false)) {
            // 错误次数过多后尚未重设手势
            start2VerifyPassword();
        } else {
            // This is the only place lockPattern is set from storage; onActivityResult reads a
            // null value as "no gesture to fall back to".
            lockPattern = LockPatternView.stringToPattern(decodeString(patternString));
            mTipTv.setText(R.string.gesture_lock_draw);
        }
    }

    /**
     * 解码保存的手势密码，与GestureSetUpActivity中的Base64.encode对应
     */
    public String decodeString(String encodeString) {
        // The result is the string form that LockPatternView.stringToPattern parses.
        return Base64.decode(encodeString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_forget_gesture) {
            start2VerifyPassword();
        }
    }

    private void start2VerifyPassword() {
        // Input stays disabled while verification is open, and is re-enabled only if verification
        // is cancelled and a pattern still exists.
        lockPatternView.disableInput();
        Intent intent = new Intent(this, VerdityPassword.class);
        startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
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
        // List.equals compares the cells one by one in order, so the same cells drawn in a
        // different order do not match.
        if (pattern.equals(lockPattern)) {
            lockPatternView.disableInput();
            unlock();
            return;
        }
        mFailedCount++;
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        // After the fifth wrong pattern, mFailedCount is 5 and this branch runs. After the third,
        // the tip shows 2 tries remaining.
        if (mFailedCount >= MAX_FAILED_COUNT) {
            Toast.makeText(this, R.string.gesture_lock_too_many, Toast.LENGTH_LONG).show();
            // commit writes synchronously, so the flag is stored before verification starts, and a
            // later onCreate goes straight to verification.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("gesture_reset_password" + userFlag, true).commit();
            // With the pattern dropped, a cancelled verification ends this screen with
            // RESULT_CANCELED instead of allowing more tries.
            lockPattern = null;
            start2VerifyPassword();
        } else {
            Toast.makeText(this, R.string.lock_not_martch, Toast.LENGTH_SHORT).show();
            mTipTv.setText(getString(R.string.gesture_lock_remain, MAX_FAILED_COUNT - mFailedCount));
        }
    }

    private void unlock() {
        // Shared by the correct-pattern path and the successful-verification path, so both leave
        // the same flags and the same result.
        AppConfig.m_NEED_GESTURE_LOCK = false;
        AppConfig.m_FIRST_TIME_SINCE_APP_START = false;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_START_FOR_RESULT) {
            if (resultCode == RESULT_OK) {//已验证登录密码并设置了新手势
                unlock();
            } else if (lockPattern == null) {
                // There is no pattern to fall back on, either because the limit was reached or
                // none was stored, so the screen gives up.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Verification was cancelled but the old pattern still applies. The view is reset
                // for another try, and the failure count is kept.
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
