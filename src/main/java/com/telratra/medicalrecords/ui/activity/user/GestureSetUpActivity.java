/*
 * Records a new gesture in two steps: the first valid drawing is kept, the second must match it,
 * and only then is it saved and RESULT_OK returned. A drawing shorter than four cells is refused
 * without changing the step, and a mismatch goes back to the first step. The pattern is saved as
 * Base64 of its string form under the uid-suffixed key that GestureLockActivity reads. Saving also
 * clears that user's reset flag.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
 * 设置手势密码：绘制两次相同的手势后保存
 * 保存方式与ModifyUserGestureActivity相同，成功后返回RESULT_OK
 */
public class GestureSetUpActivity extends Activity implements
        LockPatternView.OnPatternListener, View.OnClickListener {

    private LockPatternView lockPatternView;
    private TextView mTipTv;
    private Button mBackBtn;
    /** 第一次绘制的手势，为null时表示正在第一次绘制 */
    private List<LockPatternView.Cell> choosePattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setup);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        mTipTv = (TextView) findViewById(R.id.tv_gesture_tip);
        mBackBtn = (Button) findViewById(R.id.backBtn);
        // Back returns RESULT_CANCELED and writes nothing to preferences.
        mBackBtn.setOnClickListener(this);
        mTipTv.setText(R.string.gesture_setup_draw);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backBtn) {
            setResult(RESULT_CANCELED);
            finish();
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
        // This check runs before the step logic, so a short drawing on the second step keeps the
        // first pattern and asks again. Three cells are refused; four are accepted.
        if (pattern.size() < 4) {
            Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short,
                    Toast.LENGTH_LONG).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else if (choosePattern == null) {
            // Copied into a new list, so the first pattern is held independently of the list
            // passed to this callback.
            choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
            lockPatternView.clearPattern();
            mTipTv.setText(R.string.gesture_setup_confirm);
        } else if (choosePattern.equals(pattern)) {
            // Input is disabled before saving, so no further drawing is handled while the activity
            // finishes.
            lockPatternView.disableInput();
            saveGesture(choosePattern);
            Toast.makeText(this, R.string.gesture_setup_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            // 两次不一致，重新开始第一次绘制
            Toast.makeText(this, R.string.lock_not_martch, Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // Going back to null restarts at the first step, so both drawings must be made again.
            choosePattern = null;
            mTipTv.setText(R.string.gesture_setup_draw);
        }
    }

    /**
     * 手势密码以Base64保存在gesture_lock+uid中，并标记当前用户已设置手势
     */
    private void saveGesture(List<LockPatternView.Cell> pattern) {
        // Uses the same uid lookup as GestureLockActivity, so a logged-in user must exist here
        // too.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        String userFlag = userEntity.getUid();
        // GestureLockActivity reverses this with Base64.decode followed by stringToPattern.
        String encryptString = Base64.encode(LockPatternView.patternToString(pattern));
        // commit writes synchronously before finish. Clearing "gesture_reset_password" is what
        // lets GestureLockActivity accept a pattern again after the five-try limit.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("gesture_lock" + userFlag, encryptString)
                .putBoolean("gesture_lock_FLAG" + userFlag, true)
                .putBoolean("gesture_reset_password" + userFlag, false).commit();
    }
}
