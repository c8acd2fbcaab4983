/*
 * Binds an account by phone number: the user asks for a verification code for the typed number,
 * then submits the number and code for checking, and the check's outcome opens the next binding
 * screen. Each request is registered with addCall under its own tag, and cancelCall drops the
 * earlier call of the same kind before a new one is made. onDestroy cancels all calls and the
 * resend countdown. Replies are JSON with a status field, where "0" is success and other values
 * show the server's msg in a tip dialog. The openId from the starting intent is passed on to the
 * next screen, and an OK result from any launched screen ends this one.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.UserService;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static fields are shared by every instance and outlive the activity; each tap on send or
     * confirm overwrites them.
     */
    public static String phone, code;
    private static final String TAG = "BindingAccountActivity";
    /**
     * The same request code is used for every screen launched here; onActivityResult does not
     * check it.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Tags of the calls kept by addCall, one slot per request kind. A resend replaces only the
     * previous send, and a re-check only the previous check.
     */
    private static final String SEND_CODE_KEY = RequestUrls.URL_SEND_VERIFY_CODE, CONFIRM_KEY = RequestUrls.URL_CHECK_VERIFY_CODE;

    private EditText phoneInput, codeInput;
    private TextView sendCodeText;
    private Button confirmButton;

    /**
     * Null until a code has been sent successfully; cancelled in onDestroy.
     */
    private MyCountTimer countdown;
    private UserService userService = new ApiFactory<UserService>().create(ApiFactory.ApiType.USER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_bindingaccount);
        // The back link is wired here rather than in initViews.
        findViewById(R.id.backTV).setOnClickListener(this);
        initViews();
    }

    private String getOpenId() {
        return getIntent().getStringExtra("openId");
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.txt_phonenum);
        codeInput = (EditText) findViewById(R.id.txt_verificationCode);
        sendCodeText = (TextView) findViewById(R.id.btn_verification);
        confirmButton = (Button) findViewById(R.id.btn_confirmRegister);
        sendCodeText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backTV: {
                finish();
                break;
            }
            case R.id.btn_verification: {// 获取验证码
                phone = phoneInput.getText().toString();
                if (Utils.isEmpty(phone)) {
                    HeadToast.showMsg(BindingAccountActivity.this, "输入你的手机号", Toast.LENGTH_SHORT);
                    break;
                }
                // Requires 11 digits starting with 1 and a second digit from 3 to 9: 13812345678
                // passes, 12812345678 fails on the second digit, and a 10-digit number fails on
                // length.
                if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
                    HeadToast.showMsg(BindingAccountActivity.this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    break;
                }
                if (!NetworkManager.isConnnected(BindingAccountActivity.this)) {
                    HeadToast.showMsg(BindingAccountActivity.this, R.string.toast_check_network,
                            Toast.LENGTH_SHORT);
                    break;
                }
                try {
                    // The phone is encrypted with AESUtil and then URL-encoded as UTF-8; if either
                    // step throws, the catch below prints it and no request is sent.
                    String phoneEncoded = URLEncoder.encode(AESUtil.aesEncrypt(phone), "utf-8");
                    // Cancels any earlier send still in flight before the resend.
                    cancelCall(SEND_CODE_KEY);
                    Call call = userService.sendVerifyCode(phoneEncoded, new ApiCallbacks.ResponseCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failure is only logged; the countdown never starts, so the send
                            // control stays usable.
                            LogManager.d(TAG, "请求失败＝ request : " + call.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String s = response.body().string();
                            LogManager.d(TAG, "返回实体为＝" + s);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(s);
                                // The countdown on the send control starts only on success and is
                                // posted through mHandler because it changes a view.
                                if (jsonObject.getString("status").equals("0")) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            countdown = MyCountTimer.startTimer(sendCodeText);
                                        }
                                    });

                                } else {
                                    BindingAccountActivity.this.showTipDialog(BindingAccountActivity.this,
                                            jsonObject.getString("msg"));
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    // Registered under its tag so that a later cancelCall or cancelAllCalls can
                    // stop it.
                    addCall(SEND_CODE_KEY, call);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            }
            case R.id.btn_confirmRegister: {
                // Both fields are re-read, and checks run in this order: empty phone, empty code,
                // phone format, code format, network.
                code = codeInput.getText().toString();
                phone = phoneInput.getText().toString();
                if (Utils.isEmpty(phone)) {
                    HeadToast.showMsg(BindingAccountActivity.this, "输入你的手机号", Toast.LENGTH_SHORT);
                    break;
                }
                if (Utils.isEmpty(code)) {
                    HeadToast.showMsg(BindingAccountActivity.this, "输入验证码", Toast.LENGTH_SHORT);
                    break;
                }
                if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
                    HeadToast.showMsg(BindingAccountActivity.this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    break;
                }
                // Codes must be 4 to 16 digits only: "123" and "12a4" fail, "123456" passes.
                if (!Utils.valid(code, "^\\d{4,16}$")) {
                    HeadToast.showMsg(BindingAccountActivity.this, "请输入正确验证码", Toast.LENGTH_SHORT);
                    break;
                }
                if (!NetworkManager.isConnnected(BindingAccountActivity.this)) {
                    HeadToast.showMsg(BindingAccountActivity.this, R.string.toast_check_network,
                            Toast.LENGTH_SHORT);
                    break;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("mobile", phone);
                map.put("identifycode", code);
                cancelCall(CONFIRM_KEY);
                // Unlike the send request, the phone and code go to checkVerifyCode as typed,
                // without encryption.
                Call call = userService.checkVerifyCode(phone, code, new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogManager.d(TAG, "请求失败＝ request : " + call.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String s = response.body().string();
                        LogManager.d(TAG, "返回实体为＝" + s);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {

                                // Only the exact string "true" gives flag "true"; any other value
                                // gives "false", and a missing data field throws JSONException,
                                // which is caught below.
                                if (jsonObject.getString("data").equals("true")) {

                                    BindingAccountActivity.this.openBindingRegistered("true");
                                } else {
                                    BindingAccountActivity.this.openBindingRegistered("false");
                                }
                            } else {
                                BindingAccountActivity.this.showTipDialog(BindingAccountActivity.this,
                                        jsonObject.getString("msg"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
                addCall(CONFIRM_KEY, call);
                break;
            }

            default:
                break;
        }

    }

    private void openBackPassStep() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BindingAccountActivity.this, BackPassStep3Activity.class);
                startActivityForResult(intent, REQUEST_CODE);

            }
        });

    }

    /**
     * Posted through mHandler because it is called from the network callback; the next screen
     * receives the flag and this screen's openId.
     */
    private void openBindingRegistered(final String flag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BindingAccountActivity.this, BindingAccountRegisteredActivity.class);
                intent.putExtra("flag", flag);
                intent.putExtra("openId", getOpenId());
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

    }

    /**
     * Guards against the case where no code was ever sent successfully.
     */
    private void cancelCountdown() {
        if (countdown != null) {
            countdown.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        cancelCountdown();
        cancelAllCalls();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result, whatever the request code, makes this screen report RESULT_CANCELED to
        // its own caller and close.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

}
