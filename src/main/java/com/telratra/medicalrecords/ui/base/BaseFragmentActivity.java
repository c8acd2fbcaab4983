/*
 * FragmentActivity counterpart of BaseActivity. It registers itself with ActivityManager between
 * onCreate and onDestroy, stores the background timestamp in onStop for the time-based gesture
 * lock, and hosts the loading dialog that BaseFragment calls. Its onStop has no mIsJudge check.
 * gestureLockShow sends a user with no saved gesture to GestureSetUpActivity rather than posting a
 * tip message. Dialog and toast helpers post to a Handler built on the main thread, and a tap
 * outside the focused EditText hides the keyboard.
 */
package com.telratra.medicalrecords.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.manager.ActivityManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.GestureLockActivity;
import com.telratra.medicalrecords.ui.activity.user.GestureSetUpActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;
import com.telratra.medicalrecords.ui.view.LoadingDialog;

import java.util.List;

/**
 * Function: BaseFragmentActivity
 * Desc: Fragment依赖的Activity基类
 * Tips:所有继承於FragmentActivity的统继承於BaseFragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity
{
    private static final String TAG = "BaseFragmentActivity";
    protected static final String NEED_FILTER = "filter";

    protected LoadingDialog mLoadingDialog = null;

    /**
     * start2GestureLock and startSetUpGesture both use it, so onActivityResult gets 0x65 (101) for
     * either screen and can't tell them apart by request code alone.
     */
    protected static final int REQUEST_CODE_START_FOR_RESULT = 0x65;

    /**
     * Built on the main thread with the activity, so every posted Runnable runs on the UI thread.
     */
    protected Handler mHandler = new Handler();

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Paired with removeActivity in onDestroy; start2LoginRegister uses this registry through
        // finishAll.
        ActivityManager.addActivity(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        ActivityManager.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 判断用户是否已经登陆，以UserEntity表里的state为0,即表示用户未退出，此时用户可以继续操作
     */
    protected boolean isLogin()
    {
        UserEntity user = UserEntityDbHelper.selectLoginUser(this);
        boolean flagLogin = true;
        if (user == null)
        {
            flagLogin = false;
        }
        if (user != null && user.getState() != 0)
        {
            flagLogin = false;
        }
        return flagLogin;
    }
    
    /**
     * Same test as BaseActivity's, with the result logged. A null or empty task list counts as not
     * on top.
     */
    protected boolean isTopTask() {
        boolean isAppInFront = false;
        String packageName = getPackageName();
        android.app.ActivityManager actManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> appTask = actManager.getRunningTasks(1);
        if (appTask != null && appTask.size() > 0 &&
                appTask.get(0).topActivity.toString().contains(packageName)) {
            isAppInFront = true;
        }
        LogManager.d(TAG, "isTopTask : " + isAppInFront);
        return isAppInFront;
    }
    
    /**
     * Same 300000 ms rule and the same AppConfig fields as BaseActivity, so a stamp written by
     * either base class can trigger the lock in screens of the other.
     */
    protected boolean isNeedShowLockByTimeInerval() {
        boolean need = false;
        long inervalUnit = 5 * 60 * 1000;
        long startTime = AppConfig.m_TimeRunInBackground;
        long curTime = System.currentTimeMillis();
        long timeInerval = curTime - startTime;
        if (startTime != 0 && timeInerval > inervalUnit) {//startTime !=0说明应用跑在后台了，或者处于桌面了，并且运行时间大于阀值;为了避免多注册Activity跳转之间的锁屏，所以加时间阀值
            AppConfig.m_FIRST_TIME_SINCE_APP_START = true;
            AppConfig.m_TimeRunInBackground = 0;
            need = true;
        }
        return need;
    }
    
    @Override
    protected void onStop() {
        // Runs the top-task check on every stop, including stops caused by finish().
        if (!isTopTask()) {//最上层的栈中，不是本程序的Task，说明本程序的Task退居后台
            AppConfig.m_TimeRunInBackground = System.currentTimeMillis();
        } else {//本程序的Task而且包含进程， 说明本程序在切换后台前台
            AppConfig.m_TimeRunInBackground = 0;
        }
        super.onStop();
    }
    
    /**
     * While m_FIRST_TIME_SINCE_APP_START is set, a user with a saved gesture gets the lock screen
     * and a user without one is sent to set one up. Both screens open for a result.
     */
    protected void gestureLockShow() {
        if (AppConfig.m_FIRST_TIME_SINCE_APP_START) {//标记第一次登录打开，显示手势密码界面，之后不再显示，除非退到后台显示
            if (isGestureLock()) {
                start2GestureLock(true);
            }  else {
                startSetUpGesture();
            }
        }
    }
    
    /**
     * Public so that fragments can open gesture setup. SINGLE_TOP stops a second copy from being
     * stacked while it is already on top.
     */
    public void startSetUpGesture() {
        Intent intent = new Intent();
        intent.setClass(BaseFragmentActivity.this, GestureSetUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
    }
    
    /**
     * 判断是否是手势解锁
     */
    protected boolean isGestureLock() {
        // When a gesture exists, it also sets m_NEED_GESTURE_LOCK and m_FIRST_TIME_SINCE_APP_START
        // to true. Otherwise both keep their values.
        boolean lock = false;
        if (getGestruesLockState()) {
            lock = true;
            AppConfig.m_NEED_GESTURE_LOCK = lock;
            AppConfig.m_FIRST_TIME_SINCE_APP_START = lock;
        }
        return lock;
    }
    
    /**
     * 获取当前登录用户的手势状态
     */
    protected boolean getGestruesLockState() {
        // The boolean flag is read first, and gesture_lock<uid> only when the flag is false.
        // Having no user with state 0 gives false.
        boolean hasGestureLock = false;
        UserEntity userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);
        if (userEntity != null) {
            String userFlag = userEntity.uid;
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
            boolean hasGesture = preference.getBoolean("gesture_lock_FLAG" + userFlag, false);
            if (hasGesture) {
                hasGestureLock = true;
            } else {
                // 没有标记时，再看是否保存过手势密码
                String encriptKey = preference.getString("gesture_lock" + userFlag, null);
                if (encriptKey != null) {
                    hasGestureLock = true;
                }
            }
        }
        return hasGestureLock;
    }
    
    
    protected void start2GestureLock(boolean forResult)
    {
        Intent intent = new Intent(this, GestureLockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (forResult) {
            startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
        } else {
            startActivity(intent);
        }
    }
    
    
    /**
     * Public so BaseFragment can call it on its host. One dialog is created on first use and
     * reused after that, and the isShowing check keeps repeated calls from showing it twice.
     */
    public void showLoadingDialog(final Context context){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(null == mLoadingDialog){
                    mLoadingDialog = new LoadingDialog(context);
                }
                if(false == mLoadingDialog.isShowing()){
                    mLoadingDialog.show();
                }
            }
        });
        
    }

    /**
     * Runs after any show already posted to the same Handler. It does nothing when there is no
     * dialog, the dialog is hidden, or the activity is finishing.
     */
    public void dismissLoadingDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                  if ((mLoadingDialog == null) || (mLoadingDialog.isShowing() == false) || isFinishing()) {
                        return;
                    }
                    mLoadingDialog.dismiss();
            }
        });
        
    }
    
    /**
     * Writes only the state column of the current login user row.
     */
    protected void updateState(int state) {
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        userEntity.setState(state);
        UserEntityDbHelper.update(this, userEntity, "state");
    }
    
    protected void start2LoginRegister() {
	    // Runs on the calling thread, unlike BaseActivity's posted version. finishAll comes first,
	    // then RegisterLoginActivity starts with only CLEAR_TOP.
	    ActivityManager.finishAll(this);
        Intent intent = new Intent(this, RegisterLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    

    protected void showToast(final Context ctx, final String text, boolean isShort){
        // Posted to the main thread, so worker threads may call it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                    HeadToast.showMsg(ctx, text, 0);
            }
        });
    }
    
    public boolean isShouldHideInput(View v, MotionEvent event) {//判断是否再EditText区域内  
        // Same strict bounds test as in BaseActivity. It returns true only for a focused EditText
        // tapped outside its rectangle, and false for a tap inside, a null focus or any other
        // view.
        if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            //获取输入框当前的location位置  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0];  
            int top = leftTop[1];  
            int bottom = top + v.getHeight();  
            int right = left + v.getWidth();  
            if (event.getX() > left && event.getX() < right  
                    && event.getY() > top && event.getY() < bottom) {  
                // 点击的是输入框区域，保留点击EditText的事件  
                return false;  
            } else {  
                return true;  
            }  
        }  
        return false;  
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // On ACTION_DOWN it hides the keyboard when isShouldHideInput allows, then takes the
        // normal path. Other actions go to the window first and fall back to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
            View v = getCurrentFocus();  
            if (isShouldHideInput(v, ev)) {  
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (imm != null) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
            }  
            return super.dispatchTouchEvent(ev);  
        }  
        // 必不可少，否则所有的组件都不会有TouchEvent了  
        if (getWindow().superDispatchTouchEvent(ev)) {  
            return true;  
        }  
        return onTouchEvent(ev);  
    } 
}
