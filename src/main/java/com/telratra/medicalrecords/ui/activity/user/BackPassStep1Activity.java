/*
 * First step of password recovery: checks a phone number with an SMS code and routes to the next
 * step by the server's answer. The code button validates the number and posts it AES-encrypted and
 * URL-encoded. On status "0" a two-minute countdown starts on that button. The confirm button
 * validates number and code, posts them, and on status "0" opens BackPassStep3Activity when data
 * is "1" or BackPassStep2Activity otherwise. The entered phone and code are kept in public static
 * fields that BackPassStep2Activity reads for its own request.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:找回密码第一步activity
 */
public class BackPassStep1Activity extends BaseActivity implements View.OnClickListener{
    private EditText phoneNum;
    private Button getPhoneCode;
    private EditText txt_verificationCode;
    private Button btn_confirmRegister;
    /**
     * Shared with BackPassStep2Activity. phone is set on either button click and validCode only on
     * confirm; both hold the last values entered on this screen.
     */
    public static String phone;
    public static String validCode;
    private static final String TAG = "BackPassStep1Activity";
    //请求码100
    private static final int REQUESE_CODE =100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.acvitity_user_forgetpass);

        Utils.goBack(this);

        phoneNum = (EditText) findViewById(R.id.txt_phonenum);
        txt_verificationCode = (EditText) findViewById(R.id.txt_verificationCode);
        getPhoneCode = (Button) findViewById(R.id.btn_verification);
        btn_confirmRegister = (Button) findViewById(R.id.btn_confirmRegister);

        getPhoneCode.setOnClickListener(this);
        btn_confirmRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            /** 获取验证码的网络请求 **/
            case R.id.btn_verification:{
                phone = phoneNum.getText().toString();

                if(Utils.isEmpty(phone)){
                    HeadToast.showMsg(this,"用户手机号码不能为空",0);

                }else if(!Utils.valid(phone,"^1[3-9]\\d{9}$")){
                    HeadToast.showMsg(this,"请输入正确的手机号码",0);

                }else if(!NetworkManager.isConnnected(this)) {
                    HeadToast.showMsg(this, "您的网络好像出了问题，请检查", 0);

                }else{
                    /** 获取验证码 **/
                    Map<String,String> validCodeParams = new HashMap<String, String>();

                    // If encryption or encoding throws, the error is only printed and the request
                    // is still posted without a "mobile" entry.
                    try {
                        validCodeParams.put("mobile",URLEncoder.encode(AESUtil.aesEncrypt(phone),"utf-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HttpHelper.postAsync(RequestUrls.URL_GETFINDPWDICODE, null, validCodeParams, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network failure is only logged; the user sees no message.
                            LogManager.d(TAG,"请求失败＝ request : "+request.toString());
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            String result = response.body().string();
                            LogManager.d(TAG,"返回实体为＝"+result);

                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                if(status.equals("0")){
                                    // The countdown is posted through mHandler instead of being
                                    // started inside the HTTP callback. It runs 2 * 60 * 1000 =
                                    // 120000 ms in 1000 ms ticks on getPhoneCode, with the given
                                    // label text.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyCountTimer myCountTimerForParam = new MyCountTimer(2 * 60 * 1000L, 1000L, getPhoneCode, "获取验证码");
                                            myCountTimerForParam.start();
                                        }
                                    });

                                }else{
                                    // A failure status shows the server's msg text. A missing
                                    // "msg" throws JSONException, which is only printed.
                                    showRedToast(BackPassStep1Activity.this,jsonObject.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

                break;
            }
            /** 点击确认提交的请求**/
            case R.id.btn_confirmRegister:{
                // 根据返回结果跳转到第二或第三步
                validCode = txt_verificationCode.getText().toString();
                phone = phoneNum.getText().toString();
                // Checks run in order and stop at the first failure: empty phone, empty code,
                // phone format, code format, then connectivity.
                if(Utils.isEmpty(phone)){
                    HeadToast.showMsg(this,"用户手机号码不能为空",0);
                }else if(Utils.isEmpty(validCode)){
                    HeadToast.showMsg(this,"请输入验证码",0);
                }else if(!Utils.valid(phone,"^1[3-9]\\d{9}$")){
                    HeadToast.showMsg(this,"请输入正确的手机号码",0);
                }else if(!Utils.valid(validCode,"^\\d{4,16}$")){
                    HeadToast.showMsg(this,"请输入正确验证码",0);
                }
                else if(!NetworkManager.isConnnected(this)) {
                    HeadToast.showMsg(this, "您的网络好像出了问题，请检查", 0);
                }
                else{
                    // 开始请求网络

                    Map<String,String> registerParams = new HashMap<String, String>();

                    // Unlike the code request, this one sends the phone number as entered, not
                    // encrypted.
                    registerParams.put("mobile",phone);
                    registerParams.put("identifycode",validCode);

                    HttpHelper.postAsync(RequestUrls.URL_VALIDATEMOBILEINFO, null, registerParams, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            LogManager.d(TAG,"请求失败＝ request : "+request.toString());
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            String result = response.body().string();
                            LogManager.d(TAG,"返回实体为＝"+result);

                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                if(status.equals("0")){
                                    // "data" is read as text. Only the exact value "1" skips the
                                    // name and ID check and goes straight to step three.
                                    String msg = jsonObject.getString("data");
                                    if(msg.equals("1")){
                                        // 跳转到第三阶段
                                        start2BackPassStep3Activity();
                                    }else{
                                        // 跳转到第二阶段
                                        start2BackPassStep2Activity();
                                    }

                                }else{
                                    showRedToast(BackPassStep1Activity.this,jsonObject.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

            }
            default: break;
        }
    }


    private void start2BackPassStep3Activity(){
        // Posted through mHandler so the activity starts from the handler's thread rather than
        // inside the HTTP callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep1Activity.this,BackPassStep3Activity.class);
                BackPassStep1Activity.this.startActivityForResult(intent, REQUESE_CODE);
            }
        });

    }


    /**
     * Same as start2BackPassStep3Activity but opens step two. Either child closes this screen by
     * returning RESULT_OK.
     */
    private void start2BackPassStep2Activity(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep1Activity.this,BackPassStep2Activity.class);
                BackPassStep1Activity.this.startActivityForResult(intent, REQUESE_CODE);
            }
        });

    }
    /**
     * 后续步骤成功返回时，以RESULT_CANCELED结束本界面
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any follow-up screen that returns RESULT_OK closes this one too; requestCode is not
        // checked. Step two returns RESULT_OK after step three does, so a finished recovery
        // unwinds both screens.
        if(resultCode == RESULT_OK){
            this.setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
