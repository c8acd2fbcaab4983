/*
 * The settings hub for a logged-in user: it opens the messages, download-network and gesture-lock
 * screens and handles logout. Logout passes through a confirmation dialog. request() then shows a
 * loading dialog and posts uid and ticket, with this activity acting as its own HttpCallback. On
 * success it calls updateState(1), starts LoginActivity in a cleared task through mHandler,
 * finishes every activity ActivityManager tracks and clears the push alias. On failure it shows
 * the server msg or a fallback text, and a login from another device routes to login. Turning the
 * gesture lock off first goes through start2GestureLock, whose result under
 * REQUEST_CODE_START_FOR_RESULT removes the per-user gesture keys.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.ActivityManager;
import com.telratra.medicalrecords.common.manager.JpushManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * @title 用户的设置类界面。
 */
public class UserSettingsActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "UserSettingsActivity";

    /**
     * Its label shows the gesture-lock state and is refreshed in onResume.
     */
    private Button gestureset;
    private Button messagebtn;
    private Button wifiset;
    private Button modify_gesture;
    private Button userout;


    // 注销接口URL
    private static final String REQUEST_URL = RequestUrls.URL_MODIFY_OUTUSER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings_main);
        init();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_user_news:
                Intent informationapge = new Intent(this,MyInfoMessageActivity.class);
                startActivity(informationapge);
                break;
            case R.id.btn_user_wifi:
                Intent set3Gwifi= new Intent(this,UserSetDownlodeWifi.class);
                startActivity(set3Gwifi);
                break;
            case R.id.btn_user_gesture:
                // When the lock reports on, it is not switched off here; start2GestureLock(true)
                // runs verification, and onActivityResult handles the outcome.
                if (getGestruesLockState()) {
                    // 关闭手势密码前先验证手势密码
                    start2GestureLock(true);
                } else {
                    // When the lock is off, the tap opens setup, and the label updates in onResume
                    // on return.
                    Intent setGesture = new Intent(this, GestureSetUpActivity.class);
                    startActivity(setGesture);
                }
                break;
            case R.id.modify_btn_user_gesture:
                Intent modifyGesture = new Intent(this,ModifyUserGestureActivity.class);
                startActivity(modifyGesture);
                break;
            case R.id.btn_user_out:
                showdialogout();
                break;
            default:
                break;
        }
    }

    public void init(){
        messagebtn=(Button)findViewById(R.id.btn_user_news);
        wifiset=(Button)findViewById(R.id.btn_user_wifi);
        modify_gesture=(Button)findViewById(R.id.modify_btn_user_gesture);
        gestureset=(Button)findViewById(R.id.btn_user_gesture);
        gestureset.setOnClickListener(this);
        userout=(Button)findViewById(R.id.btn_user_out);
        wifiset.setOnClickListener(this);
        messagebtn.setOnClickListener(this);
        userout.setOnClickListener(this);
        modify_gesture.setOnClickListener(this);
        Utils.goBack(this);
    }

    public void showdialogout(){
        final Dialog dialog =new Dialog(this,R.style.upload_dialog);
        // The dialog is three quarters of the screen width, rounded; on a 1080-pixel-wide screen,
        // 1080 × 0.75 = 810 pixels.
        int popwindWidth = Math.round(getDeviceWidthInPixels(this) * 0.75f);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(popwindWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The back key or a tap outside dismisses the dialog without logging out.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = View.inflate(this,R.layout.dialog_userout,null);
        dialog.addContentView(contentView, ll);
        View ok_btn = contentView.findViewById(R.id.userout_btn_sure);
        View cancel_btn = contentView.findViewById(R.id.userout_btn_cancel);
        //点击事件
        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before any check, so both buttons close it; only the
                // confirm button goes on to request().
                dialog.dismiss();
                if(view.getId()==R.id.userout_btn_sure){
                    request();
                }else if(view.getId()==R.id.userout_btn_cancel){
                }
            }
        };
        ok_btn.setOnClickListener(listener);
        cancel_btn.setOnClickListener(listener);
        dialog.show();
    }



    /**
     * Starts RegisterLoginActivity with CLEAR_TOP and then finishes every activity ActivityManager
     * tracks.
     */
    public void start3RegisterLogin() {
        Intent intent = new Intent(this, RegisterLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityManager.finishAll(this);
    }

    public static int getDeviceWidthInPixels(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<>();
        // Building the parameters also stores the mobile number in the "medical_current_loginuser"
        // preferences, before the logout request is even sent.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);

        SharedPreferences userPreferences = this.getSharedPreferences("medical_current_loginuser",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString("mobile",userEntity.mobile);
        editor.commit();

        String uid = userEntity.getUid();
        param.put("uid", uid);
        // The token field is sent under the name ticket.
        param.put("ticket", userEntity.token);
        return param;
    }

    private void request() {
        // Both callbacks dismiss the loading dialog, so every outcome closes it.
        showLoadingDialog(this);
        Map<String, String> param = getParam();
        HttpHelper.postAsync(REQUEST_URL, null, param, this);
    }

    private boolean isSuccessful(String string) throws IOException {
        return JsonParseUtil.parseIsSuccessful(string);
    }

    /**
     * Delegates to JsonParseUtil; the error branch checks the result for null.
     */
    private JSONObject parse2Json(String o) {
        return JsonParseUtil.parse2Json(o);
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG, " onFailure : " + request.toString());
        showToast(this, "请检查网络", true);
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // Dismissed first so the dialog closes whether or not the body can be parsed.
        dismissLoadingDialog();
        LogManager.d(TAG, " 2onResponse : " + response.toString());
        // 获取判断标准
        String body = response.body().string();

        // Both the HTTP status and the JSON success flag must pass; if either fails, the error
        // branch runs.
        if (response.isSuccessful() && isSuccessful(body)) {
            showToast(this, "退出成功", true);
            // Called before navigation, just as in the other-device branch below.
            updateState(1);

           /// 跳转登录界面
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UserSettingsActivity.this, LoginActivity.class);
                    // CLEAR_TOP together with CLEAR_TASK starts the login screen in a cleared
                    // task, so the back key cannot return to the settings stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    ActivityManager.finishAll(UserSettingsActivity.this);
                    finish();
                }
            });
            // setResult and finish run at once in the callback, while starting the login screen
            // waits for mHandler, so the caller receives RESULT_OK first.
            setResult(Activity.RESULT_OK);
            finish();
            // 清除tag 和alias
            JpushManager jpushManager = new JpushManager(this);
            jpushManager.setTagsAlias("");
        } else {
            // 错误结果返回
            JSONObject jsonObject = parse2Json(body);
            // Starts empty so that a null JSON object and a missing msg both lead to the generic
            // failure toast.
            String msg = "";
            if (jsonObject != null) {
                msg =  jsonObject.optString("msg");
            }
            if (TextUtils.isEmpty(msg)) {
                showToast(this, "退出失败", true);
            } else {
                showToast(this, msg, true);
            }

            // A login from another device also calls updateState(1) and start2LoginRegister, after
            // the message toast.
            if (JsonParseUtil.parseIsLoginByOtherDevices(body)) {
                updateState(1);
                start2LoginRegister(this);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so that returning from setup or verification shows the current
        // on/off label.
        gestureset.setText(getGestruesLockState() ? R.string.gesture_switch_on : R.string.gesture_switch_off);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the verification request are handled here; other request codes are
        // ignored.
        if(requestCode==REQUEST_CODE_START_FOR_RESULT){
            // Cancelling verification closes this settings screen too, not only the verification
            // screen.
            if(resultCode == Activity.RESULT_CANCELED){
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                // 手势验证通过，关闭手势密码
                String userFlag = UserEntityDbHelper.selectLoginUser(this).getUid();
                // Both keys end with the user's uid, so each account keeps its own gesture
                // setting; the saved gesture is removed and the flag is committed as false.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .remove("gesture_lock" + userFlag)
                        .putBoolean("gesture_lock_FLAG" + userFlag, false).commit();
            }
        }
    }
}
