/*
 * Base activity that locks the screen to portrait and registers each instance with ActivityManager
 * from onCreate to onDestroy. Its helpers for the loading dialog, toasts, the tip dialog and the
 * login redirect all post their work through one main-thread Handler, so worker threads may call
 * them. OkHttp calls are kept by tag in mCalls, and onDestroy cancels them all. onStop stores a
 * background timestamp in AppConfig; isNeedShowLockByTimeInerval reads it, and gestureLockShow
 * adds the per-user SharedPreferences flags to decide whether the gesture lock shows. A tap
 * outside the focused EditText hides the soft keyboard.
 */
package com.telratra.medicalrecords.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.manager.ActivityManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.GestureLockActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;
import com.telratra.medicalrecords.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * Function: BaseActivity
 * Desc:Activity基类
 */
public class BaseActivity extends Activity
{
    private static final String TAG = "BaseActivity";
    protected static final String NEED_FILTER = "filter";

    /**
     * Starts true for every instance. finish() clears it, so onStop skips the
     * foreground/background check for an activity that is closing on purpose.
     */
    protected boolean mIsJudge = true;

    protected LoadingDialog mLoadingDialog = null;//加载提示进度条
    /**
     * gestureLockShow sends this as an empty message. The base handleMsg sees a null obj and only
     * dismisses the loading dialog, so a subclass that wants the tip dialog must override
     * handleMsg and test msg.what.
     */
    protected static final int WHAT_SHOW_TIP_DIALOG = 1002;//显示提示对话框

    /**
     * 0x65 is 101. start2GestureLock passes it when it asks for a result, and it is the request
     * code the subclass's onActivityResult gets back for that launch.
     */
    protected static final int REQUEST_CODE_START_FOR_RESULT = 0x65;

    /** requestPermission 的请求码 */
    protected static final int REQUEST_CODE_PERMISSION = 110;

    /**
     * 进行中的请求，按标签（多为请求地址）保存，同一标签只留最新的一个；页面销毁时全部取消。
     */
    private final Map<String, Call> mCalls = new HashMap<String, Call>();

    /**
     * The activity is built on the main thread, so this Handler runs every posted Runnable on the
     * UI thread. Each message goes to handleMsg, which subclasses override.
     */
    @SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			handleMsg(msg);
		};
	};

	/**
	 * Default handling expects msg.obj to be a JSONObject response or null. It only closes the
	 * loading dialog, and only when there is no result or the result has no keys.
	 */
	protected void handleMsg(Message msg){
		JSONObject jsonObject = (JSONObject) msg.obj;
		LogManager.i(TAG,"msg.obj2=" + jsonObject);
		if(null==jsonObject || 0==jsonObject.length()){//没有结果时关闭加载提示
			dismissLoadingDialog();
		}
	}
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Paired with removeActivity in onDestroy, so ActivityManager.finishAll can close every
		// live screen, as start2LoginRegister does.
		ActivityManager.addActivity(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
    protected void onPause() {
        super.onPause();
    }


	/**
	 * The stamp written here is what isNeedShowLockByTimeInerval measures from. It is reset to 0
	 * while another of the app's own screens is on top, so moving between screens never starts the
	 * lock timer.
	 */
	@Override
    protected void onStop() {
        if (mIsJudge) {//调用finish()之后不再判断前后台
            if (!isTopTask()) {//最上层的栈中，不是本程序的Task，说明本程序的Task退居后台
                AppConfig.m_TimeRunInBackground = System.currentTimeMillis();
            } else {//本程序的Task而且包含进程， 说明本程序在切换后台前台
                AppConfig.m_TimeRunInBackground = 0;
            }
        }
        super.onStop();
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		dismissLoadingDialog();
		// Cancels every call still recorded in mCalls before this activity is removed from
		// ActivityManager and the framework teardown runs.
		cancelAllCalls();
		ActivityManager.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
    public void finish() {
	    // Set before super.finish(), so the onStop that follows a finish leaves
	    // m_TimeRunInBackground untouched.
	    mIsJudge = false;
        super.finish();
    }

    /**
     * Creates one LoadingDialog on first use and reuses it later, keeping the context from that
     * first call. Posting lets worker threads call this, and the isShowing check means repeated
     * calls show the dialog only once.
     */
    protected void showLoadingDialog(final Context context){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(null == mLoadingDialog){
					mLoadingDialog = new LoadingDialog(context);
				}
				if(null != context && false == mLoadingDialog.isShowing()){
					mLoadingDialog.show();
				}
			}
		});
		
	}

	/**
	 * The Handler runs posts in order, so a show followed by a dismiss from the same thread ends
	 * hidden. Nothing happens when no dialog exists, it is already hidden, or the activity is
	 * finishing.
	 */
	protected void dismissLoadingDialog(){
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
	 * Posts to the main thread and shows a HeadToast, always with 0 as its last argument.
	 */
	protected void showToast(final Context ctx, final String text, boolean isShort){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
					HeadToast.showMsg(ctx, text, 0);
			}
		});
	}

	protected void showToast(final Context ctx, final int resId, boolean isShort){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
					HeadToast.showMsg(ctx, resId, 0);
			}
		});
	}

	/**
	 * 只有一个确定按钮的提示框，可在工作线程调用。
	 */
	protected void showTipDialog(final Context context, final String msg) {
		// Builds a new Dialog on every call from dialog_medica_card_num_tip and puts msg into
		// tv_content. btn_ok or a touch outside closes it, and a finishing activity shows nothing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				View layout = View.inflate(context, R.layout.dialog_medica_card_num_tip, null);
				final Dialog dialog = new Dialog(context, R.style.dialog);
				((TextView) layout.findViewById(R.id.tv_content)).setText(msg);
				layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setContentView(layout);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	/**
	 * 处理失败应答里的公共错误：帐号在其他设备登录（status 10001/10003）时显示应答的 msg，
	 * 改为未登录并转到登录页，返回 true。其他应答返回 false，由调用方自己提示。
	 */
	protected boolean handleCommonError(String res) {
		if (!JsonParseUtil.parseIsLoginByOtherDevices(res)) {
			return false;
		}
		// The toast and the redirect are both posted to mHandler, so the toast is queued before
		// the login screen starts. updateState writes to the database at once, on the calling
		// thread.
		showRedToast(this, JsonParseUtil.parse2Json(res).optString("msg"));
		updateState(1);//同步更新当前异地登陆的参数 1代表异地登陆
		start2LoginRegister(this);
		return true;
	}

	/**
	 * 记下一个请求，以便 cancelCall 或页面销毁时取消；同一标签下原有的请求不取消，只是不再记着。
	 */
	protected void addCall(String tag, Call call) {
		// Use replaceRequest when the earlier call under this tag must also be cancelled.
		mCalls.put(tag, call);
	}

	/**
	 * 取消并忘掉标签下的请求；没有该标签时什么也不做。
	 */
	protected void cancelCall(String tag) {
		// remove both returns the call and forgets it, so a second cancelCall with the same tag
		// finds nothing. The isCanceled check skips calls that were already cancelled.
		Call call = mCalls.remove(tag);
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}

	/**
	 * 先取消标签下原有的请求，再记下新的。
	 */
	protected void replaceRequest(String tag, Call call) {
		cancelCall(tag);
		addCall(tag, call);
	}

	/**
	 * Cancels each recorded call that is still live, then empties the map so later addCall calls
	 * start fresh.
	 */
	protected void cancelAllCalls() {
		for (Call call : mCalls.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		mCalls.clear();
	}

	/**
	 * 已有权限（或 Android 6.0 以下）时直接调用 onPermissionGranted；否则向用户申请，
	 * 结果由子类的 onRequestPermissionsResult 按 REQUEST_CODE_PERMISSION 处理。
	 */
	protected void requestPermission(String permission) {
		// The SDK_INT check makes sure checkSelfPermission and requestPermissions run only on API
		// 23 and above. Only one permission is asked for at a time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			onPermissionGranted(permission);
		} else {
			requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
		}
	}

	/**
	 * Empty hook for subclasses. requestPermission calls it at once, on the calling thread, when
	 * the permission is already held.
	 */
	protected void onPermissionGranted(String permission) {
	}

	/**
	 * 子类在重设密码成功后要做的事；基类里没有调用它的地方。
	 */
	protected void onResetPasswordSuccess() {
	}

	/**
	 * Posts the same HeadToast call as the String showToast; handleCommonError uses it for the
	 * other-device message.
	 */
	protected void showRedToast(final Context ctx, final String text){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
					HeadToast.showMsg(ctx, text, 0);
			}
		});
	}
	
    /**
     * Logged in means a login user row exists and its state is 0. A missing row, or any non-zero
     * state such as the 1 that handleCommonError writes, gives false.
     */
    protected boolean isLogin() {
        UserEntity user = UserEntityDbHelper.selectLoginUser(this);
        boolean flagLogin = true;
        if (user == null) {
            flagLogin = false;
        }
        if (user != null &&
                user.getState() != 0) {
            flagLogin = false;
        }
        return flagLogin;
    }
    
    protected void showInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(v.getWindowToken(), InputMethodManager.SHOW_FORCED);
    }
    
    protected void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for whatever window v is attached to; v does not have to be the
        // focused view.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * True when Wi-Fi is enabled or the auto_download_pdf preference (default true) is off.
     * Example: preference on and Wi-Fi off gives false; preference off gives true whatever the
     * Wi-Fi state.
     */
    protected boolean isWifiSwitchEnalble() {
        boolean isOpen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_download_pdf", true);
        boolean isWifiEnable = NetworkManager.isWiFiEnabled(this);
        return isWifiEnable || !isOpen;
    }
    
    
    /**
     * Looks only at the most recent running task and tests whether its top activity's component
     * string contains this package name. A null or empty list counts as not on top.
     */
    protected boolean isTopTask() {
        boolean isAppInFront = false;
        String packageName = getPackageName();
        android.app.ActivityManager actManager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> appTask = actManager.getRunningTasks(1);
        if (appTask != null && appTask.size() > 0 &&
                appTask.get(0).topActivity.toString().contains(packageName)) {
            isAppInFront = true;
        }
        return isAppInFront;
    }
    
    /**
     * The threshold is 5*60*1000 = 300000 ms. Example: a stamp set at t and checked at t+400000
     * gives true, resets the stamp to 0 and sets m_FIRST_TIME_SINCE_APP_START; a second call then
     * returns false until onStop records a new stamp.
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
    
    /**
     * With a saved gesture, it opens GestureLockActivity for a result. Otherwise it sends
     * WHAT_SHOW_TIP_DIALOG at most once per user, because isTipGestureLock marks the user as
     * tipped the first time.
     */
    protected void gestureLockShow() {
        if (AppConfig.m_FIRST_TIME_SINCE_APP_START) {//标记第一次登录打开，显示手势密码界面，之后不再显示，除非退到后台显示
            if (isGestureLock()) {
                start2GestureLock(true);
            }  else if (!isTipGestureLock()) {//是否第一次使用手势密码
                mHandler.sendEmptyMessage(WHAT_SHOW_TIP_DIALOG);
            }
        }
    }

	/**
	 * When a gesture exists, it also sets m_NEED_GESTURE_LOCK and m_FIRST_TIME_SINCE_APP_START to
	 * true. With none, both flags keep their values and the result is false.
	 */
	protected boolean isGestureLock() {
        boolean lock = false;
        if (getGestruesLockState()) {
            lock = true;
            AppConfig.m_NEED_GESTURE_LOCK = lock;
            AppConfig.m_FIRST_TIME_SINCE_APP_START = lock;
        }
        return lock;
    }
	
    /**
     * Finds the user whose state is 0. Either the boolean gesture_lock_FLAG<uid> or any stored
     * gesture_lock<uid> string counts as a set gesture, and having no such user gives false.
     */
    protected boolean getGestruesLockState() {
        boolean hasGestureLock = false;
        UserEntity userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);
        if (userEntity != null) {
            String userFlag = userEntity.uid;
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
            hasGestureLock = preference.getBoolean("gesture_lock_FLAG" + userFlag, false)
                    || preference.getString("gesture_lock" + userFlag, null) != null;
        }
        return hasGestureLock;
    }
    
    
    /**
     * SINGLE_TOP keeps a second lock screen from being stacked while GestureLockActivity is
     * already on top. With forResult, the outcome comes back under REQUEST_CODE_START_FOR_RESULT.
     */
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
     * Returns whether the login user was already tipped, and marks them on the first call, so it
     * returns false at most once per uid. commit writes the flag synchronously.
     */
    protected boolean isTipGestureLock()
    {
        UserEntity user = UserEntityDbHelper.selectLoginUser(this);
        // With no logged-in user there is no one to tip, so it counts as tipped.
        boolean isTip = user == null || PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("is_gesture_tipped" + user.getUid(), false);
        if (!isTip) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                    "is_gesture_tipped" + user.getUid(), true).commit();
        }
        return isTip;
    }
    
    /**
     * Builds the dialog but does not show it. The content is full width, y is set to the display
     * height to shift the window down from where its gravity places it, main_menu_animstyle
     * supplies the window animation, and a touch outside cancels it.
     */
    protected Dialog createBottomDialog(int layoutId) {
        View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        Dialog dialog = new Dialog(this,R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = window.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    
    /**
     * Writes state onto the current login user row; any non-zero value makes isLogin return false.
     */
    protected void updateState(int state) {
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        userEntity.setState(state);
        UserEntityDbHelper.update(this, userEntity);
    }
    
    /**
     * Posted so worker threads may call it. CLEAR_TOP with CLEAR_TASK starts the login screen in a
     * fresh task, and finishAll and finish then close the registered screens, this one included.
     */
    protected void start2LoginRegister(final Context context) {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                Intent intent = new Intent(context, RegisterLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                ActivityManager.finishAll(BaseActivity.this);
                finish();
            }
        });
    }
    
    /** 
     * 判断点击的是否在EditT里面，如是，就保留EditT的事件，否则隐藏输入法 
     */  
    public boolean isShouldHideInput(View v, MotionEvent event) {//判断是否再EditText区域内  
        // Only a focused EditText counts; a null focus or any other view gives false. The bounds
        // test is strict. Example: a field at (10,100) sized 200x50 keeps the keyboard for a tap
        // at (50,120) and hides it for one at (50,160).
        boolean shouldHide = false;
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
            	shouldHide = false;
            } else {  
            	shouldHide = true;
            }  
        }
		return shouldHide;
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each ACTION_DOWN outside the focused EditText hides the keyboard, then takes the normal
        // dispatch. Other actions go straight to the window and fall back to onTouchEvent when
        // nothing consumed them.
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
