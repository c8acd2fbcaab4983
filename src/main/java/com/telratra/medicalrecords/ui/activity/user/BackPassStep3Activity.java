/*
 * Final step of password recovery. It checks the two password entries, then posts the phone number
 * and verification code that BackPassStep1Activity left in static fields, together with the MD5
 * hash of the new password, to the reset URL. A server status of "0" sends the user back to the
 * login screen; any other status shows the server's message. The earlier step must have filled
 * those static fields before this screen submits.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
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
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第3步
 * <p/>
 * Activity_user_resetpwd.xml
 */
public class BackPassStep3Activity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BackPassStep3Activity";

    /**
     * Both entries are read again on every click, so edits made after a failed check are picked
     * up.
     */
    private EditText txt_setPassword, txt_confirmPassword;
    private Button btn_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_resetpwd);
        Utils.goBack(this);
        txt_setPassword = (EditText) findViewById(R.id.txt_setPassword);
        txt_confirmPassword = (EditText) findViewById(R.id.txt_confirmPassword);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Declared outside the switch and only filled in the confirm branch, after every local
        // check has passed.
        Map<String, String> params;
        switch (v.getId()) {
            case R.id.btn_confirm:
                // 密码和验证码需要再次验证和编码
                String setPass = txt_setPassword.getText().toString();
                // The checks below return at the first failure, so the user only ever sees one
                // message: an empty first box, then an empty second box, then a bad format, then a
                // mismatch, then no network.
                String confirmPass = txt_confirmPassword.getText().toString();

                // 1. 非空判断
                if (Utils.isEmpty(setPass)) {
                    HeadToast.showMsg(this, "请输入密码(6-16位)", Toast.LENGTH_SHORT);
                    return;
                }
                if (Utils.isEmpty(confirmPass)) {
                    HeadToast.showMsg(this, "请输入确认密码(6-16位)", Toast.LENGTH_SHORT);
                    return;
                }

                // Each entry must be 6 to 16 characters drawn only from letters, digits, space,
                // underscore and hyphen. For example, "abc12" fails with 5 characters, and "pass
                // word_1" passes.
                if (!Utils.valid(setPass, "^[A-Za-z0-9 _-]{6,16}$") || !Utils.valid(confirmPass, "^[A-Za-z0-9 _-]{6,16}$")) {
                    HeadToast.showMsg(this, "请输入正确密码(6-16位)", Toast.LENGTH_SHORT);
                    return;
                }

                // 验证两次密码是否输入一致
                if (!setPass.equals(confirmPass)) {
                    HeadToast.showMsg(this, "两次输入的密码不相同", Toast.LENGTH_SHORT);
                    return;
                }
                // 检查手机网络情况
                if (!NetworkManager.isConnnected(this)) {
                    HeadToast.showMsg(this, "您的网络好像出了问题，请检查", Toast.LENGTH_SHORT);
                    return;
                }

                // 提交加密的密码
                params = new HashMap<>();
                // These values are static fields written by the first step. This screen neither
                // checks nor clears them.
                params.put("mobile", BackPassStep1Activity.phone); // 电话号码
                params.put("identifycode", BackPassStep1Activity.validCode); // 验证码

                // Only the first entry is hashed, because the equality check above guarantees that
                // both entries are the same.
                String setEncodePass = MD5Manager.md5Encrypt(setPass); // 加密密码
                params.put("newpwd", setEncodePass);

                HttpHelper.postAsync(RequestUrls.URL_RESETPWD, null, params, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        // The response body can be read only once, so it is kept as a string for
                        // both the log and the parse.
                        String json = response.body().string();
                        LogManager.d(TAG, "返回实体为＝" + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A missing "status" or "msg" key throws a JSONException. That
                            // exception is only printed, so the user gets no feedback.
                            if (jsonObject.getString("status").equals("0")) {
                                LogManager.i(TAG, "-----找回请求第3步成功");

                                start2LoginActivity();
                            } else {
                                showRedToast(BackPassStep3Activity.this, jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Called only after the server reports success.
     */
    private void start2LoginActivity() {
        Utils.toast(this, mHandler, "重新设置密码成功,请重新登录");
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is set by hand here.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        // 调用setResult会通知startActivityForResult当前的activity。
        setResult(RESULT_OK);
        finish();
    }
}
