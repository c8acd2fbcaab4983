/*
 * Lets a logged-in user change the registered phone number in two round trips: a verification code
 * is requested for the new number, then the number, code and current password are submitted. Both
 * requests are built by getParam from the stored login user and sent through HttpHelper.postAsync
 * with this activity as the callback. onResponse and onFailure tell the two requests apart only by
 * comparing the request URL with the two constants. A loading dialog covers only the submit
 * request, and a successful change deletes the stored login user and opens the login screen.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyRegisterPhoneActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "ModifyRegisterPhoneActivity";
    private EditText mLoginPwdEdt;
    private EditText mPhoneNumEdt;
    private EditText mVerificationCodeEdt;
    private Button getPhoneCode;
    private Button button;
    /**
     * Callbacks match these with exact string equality against request().urlString(), so if the
     * sent URL text differs, neither branch runs.
     */
    private static final String REQUEST_URL_MODIFY_PHONE_NUM_IDENTIFYCODE=RequestUrls.URL_MODIFY_PHONE_NUM_IDENTIFYCODE;
    private static final String REQUEST_URL_MODIFY_PHONE_NUM=RequestUrls.URL_MODIFY_PHONE_NUM;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_modifyregisterphone);
        Utils.goBack(this);
        initViews();
    }
    private void initViews(){
        mPhoneNumEdt = (EditText) findViewById(R.id.txt_phone_num);
        mVerificationCodeEdt = (EditText) findViewById(R.id.txt_verificationCode);
        mLoginPwdEdt = (EditText) findViewById(R.id.txt_password);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        getPhoneCode=(Button)findViewById(R.id.btn_verification);
        getPhoneCode.setOnClickListener(this);
    }
    /**
     * The dialog shown here is dismissed only by the callback branches for
     * REQUEST_URL_MODIFY_PHONE_NUM.
     */
    private void requestModifyPhoneNum(){
        showLoadingDialog(this);
        Map<String,String>param=getParam(false);
        HttpHelper.postAsync(REQUEST_URL_MODIFY_PHONE_NUM,null,param,this);
    }
    /**
     * No dialog is shown for this request; the button countdown starts only after a successful
     * response.
     */
    private void requestVerificationCode(){
        LogManager.d(TAG, " requestVerificationCode : ");
        Map<String,String>param=getParam(true);
        HttpHelper.postAsync(REQUEST_URL_MODIFY_PHONE_NUM_IDENTIFYCODE,null,param,this);
    }
    /**
     * uid and ticket come from the locally stored login user, so every request carries that user's
     * session values.
     */
    private Map<String,String>getParam(boolean isVerification){
        Map<String,String>param=new HashMap<>();
        UserEntity userEntity= UserEntityDbHelper.selectLoginUser(this);
        String uid=userEntity.getUid();
        String ticket=userEntity.getToken();
        String newmobile=mPhoneNumEdt.getText().toString();
        param.put("uid", uid);
        param.put("ticket", ticket);
        try {
           // The number is AES-encrypted and then URL-encoded as UTF-8; if either step throws, the
           // trace is printed and the code request goes out without a newmobile key.
           param.put("newmobile",URLEncoder.encode(AESUtil.aesEncrypt(newmobile),"utf-8") );
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!isVerification){
            String identifycode=mVerificationCodeEdt.getText().toString();
            String oldPwd=mLoginPwdEdt.getText().toString();
            // For the submit request this overwrites the encrypted entry, so only the code request
            // carries the encrypted form.
            param.put("newmobile",newmobile);
            param.put("identifycode",identifycode);
            // The password is sent as its MD5 hash, not as typed text.
            param.put("pwd", MD5Manager.md5Encrypt(oldPwd));
        }
        return param;
    }

    private boolean isSuccessful(String result) throws IOException {
        return JsonParseUtil.parseIsSuccessful(result);
    }
    /**
     * Runs only after a successful change, just before start2LoginRegister opens the login screen.
     */
    private void deleteUserEntity(){
        //清除原始的登录账户
    UserEntity userEntityOld = UserEntityDbHelper.selectLoginUser(this);
        UserEntityDbHelper.delete(this,userEntityOld);
}
    private JSONObject parse2Json(String result){
        return JsonParseUtil.parse2Json(result);
    }
    @Override
    public void onClick(View v) {
        LogManager.d(TAG, " view id : " + v.getId());
        // Read once here because both buttons validate the same number field.
        String phoneNum = mPhoneNumEdt.getText().toString();
        switch (v.getId()) {
            case R.id.btn_confirm:
                    String verificationCode = mVerificationCodeEdt.getText().toString();
                    String pwd = mLoginPwdEdt.getText().toString();

                    // Empty checks come before the pattern checks so each blank field gets its own
                    // prompt; the first failing check returns and nothing is sent.
                    if (Utils.isEmpty(phoneNum)) {
                        HeadToast.showMsg(this, "用户手机号码不能为空", Toast.LENGTH_SHORT);
                        return ;
                    }

                if (Utils.isEmpty(verificationCode)) {
                    HeadToast.showMsg(this, "请输入验证码", Toast.LENGTH_SHORT);
                    return ;
                }
                if (Utils.isEmpty(pwd)) {
                    HeadToast.showMsg(this, "请输入密码(6-16位)", Toast.LENGTH_SHORT);
                    return ;
                }
                    // Requires 11 digits: a 1, then 3 to 9, then nine more digits; 15012345678
                    // passes, 12012345678 fails on the second digit.
                    if(!Utils.valid(phoneNum,"^1[3-9]\\d{9}$")){
                        HeadToast.showMsg(this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Accepts 4 to 16 digits only: 1234 passes, while 123 or 12a4 fail.
                    if(!Utils.valid(verificationCode,"^\\d{4,16}$")){
                        HeadToast.showMsg(this,"请输入正确验证码",Toast.LENGTH_SHORT);
                        return;
                    }
                // Allows 6 to 16 letters, digits, spaces, underscores or hyphens; abc12 fails as
                // too short.
                if(!Utils.valid(pwd,"^[A-Za-z0-9 _-]{6,16}$")){
                    HeadToast.showMsg(this, "请输入正确密码(6-16位)", Toast.LENGTH_SHORT);
                    return;
                }
                    requestModifyPhoneNum();
                break;
            case R.id.btn_verification:
                // The code request needs only the number, so the code and password fields are not
                // checked here.
                if (Utils.isEmpty(phoneNum)) {
                    HeadToast.showMsg(this, "用户手机号码不能为空", Toast.LENGTH_SHORT);
                    return ;
                }
                if(!Utils.valid(phoneNum,"^1[3-9]\\d{9}$")){
                    HeadToast.showMsg(this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
                    return;
                }
                LogManager.d(TAG, " view id : " + v.getId());
                requestVerificationCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG," onFailure : "+request.toString());
        HeadToast.showMsg(this, "您的网络好像出了问题，请检查", Toast.LENGTH_SHORT);
        // Only the submit request opened the loading dialog, so only its branch dismisses it; a
        // failed code request just shows the toast.
        if(request.urlString().equals(REQUEST_URL_MODIFY_PHONE_NUM_IDENTIFYCODE)){

        }else  if(request.urlString().equals(REQUEST_URL_MODIFY_PHONE_NUM)){
            dismissLoadingDialog();
        }

    }

    @Override
    public void onResponse(Response response) throws IOException {
        LogManager.d(TAG, " onResponse : " + response.toString());
        String url = response.request().urlString();
        // Read once before the status check because an OkHttp body can be consumed only once, and
        // both branches need the text.
        String result = response.body().string();
        // Success needs both an HTTP success status and JsonParseUtil's verdict on the body;
        // anything else goes to the error branch.
        if (response.isSuccessful() && isSuccessful(result)) {
            LogManager.d(TAG, " 返回实体为＝" + result);
            if (url.equals(REQUEST_URL_MODIFY_PHONE_NUM_IDENTIFYCODE)) {
                JSONObject jsonObject=parse2Json(result);
                // The countdown is posted through mHandler rather than started directly inside the
                // network callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyCountTimer.startTimer(getPhoneCode);
                    }
                });

            } else if (url.equals(REQUEST_URL_MODIFY_PHONE_NUM)) {
                LogManager.d(TAG, "提交修改注册手机号码接口成功");
                dismissLoadingDialog();
                showToast(this, "修改手机号码成功", true);
                // The old login record is removed before the login screen is opened.
                deleteUserEntity();
                start2LoginRegister(this);
            }

        } else {
            // The parse may yield null, which leaves erroMsg empty and selects the generic failure
            // toast below.
            JSONObject jsonObject = parse2Json(result);
            String erroMsg = "";
            if (null != jsonObject) {
                erroMsg = jsonObject.optString("msg");
            }
            if(url.equals(REQUEST_URL_MODIFY_PHONE_NUM_IDENTIFYCODE)){
                if(TextUtils.isEmpty(erroMsg)){
                    showToast(this, "获取验证码失败", true);
                }else{
                    showRedToast(this,erroMsg);
                    // The other-device check runs only when the server sent a message; if it
                    // matches, the state is updated to 1 and the login screen opens.
                    boolean isLoginByOtherDevice = JsonParseUtil.parseIsLoginByOtherDevices(result);
                    if (isLoginByOtherDevice) {
                        //更新该账号的登陆状态
                        updateState(1);
//跳转到注册登陆页面
                        start2LoginRegister(this);
                    }
                }
            }else  if(url.equals(REQUEST_URL_MODIFY_PHONE_NUM)){
                // Dismissed before any toast so the dialog never outlives a failed submit.
                dismissLoadingDialog();
                if(TextUtils.isEmpty(erroMsg)){
                    showToast(this, "修改手机号码失败", true);
                }else{
                    showRedToast(this,erroMsg);
                    boolean isLoginByOtherDevice = JsonParseUtil.parseIsLoginByOtherDevices(result);
                    if (isLoginByOtherDevice) {
//更新该账号的登陆状态
                        updateState(1);
//跳转到注册登陆页面
                        start2LoginRegister(this);
                    }
                }
            }
        }
    }

}
