/*
 * Signs a user in with phone number and password. login validates the input and checks
 * connectivity, then posts the number and the MD5 of the password. On server status "0",
 * onLoginSuccess stores the user, sets the push alias to the returned device number and opens the
 * main screen. Registration is started for a result, and a successful registration closes this
 * screen as well. Both the login path and the registration path end with RESULT_OK for whoever
 * started this activity.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.manager.JpushManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.service.UserService;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号+密码登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    /**
     * onActivityResult acts only on this request code.
     */
    private static final int REQUEST_CODE_REGISTER = 100;

    private EditText txt_phonenum;
    private EditText txt_password;
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        txt_phonenum = (EditText) findViewById(R.id.txt_phonenum);
        txt_password = (EditText) findViewById(R.id.txt_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        findViewById(R.id.tv_forgetPass).setOnClickListener(this);
        // The remembered number is read from the "medical_current_loginuser" preferences and
        // defaults to an empty field.
        findViewById(R.id.tv_register).setOnClickListener(this);
        // 退出登录时保存的手机号
        txt_phonenum.setText(getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE)
                .getString("mobile", ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_forgetPass:
                startActivity(new Intent(this, BackPassStep1Activity.class));
                break;
            case R.id.tv_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
                break;
            default:
                break;
        }
    }

    private void login() {
        String phone = txt_phonenum.getText().toString();
        final String password = txt_password.getText().toString();
        // The checks run in order and stop at the first failure: empty number, bad pattern, empty
        // password, no network. A request is sent only after all four pass.
        if (Utils.isEmpty(phone)) {
            showToast(this, "用户手机号码不能为空", true);
            return;
        }
        // Uses the same 11-digit pattern as the phone report screen: 1, then 3–9, then nine
        // digits.
        if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
            showToast(this, "请输入正确的手机号码", true);
            return;
        }
        if (Utils.isEmpty(password)) {
            showToast(this, "请输入密码", true);
            return;
        }
        if (!NetworkManager.isConnnected(this)) {
            showToast(this, "您的网络好像出了问题，请检查", true);
            return;
        }
        // The map is a plain HashMap rather than RequestManager.getParam, so it holds only these
        // two entries.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone);
        // Only the MD5 hash of the password is posted, and onLoginSuccess stores the same hash.
        params.put("pwd", MD5Manager.md5Encrypt(password));
        // Both callbacks dismiss this dialog before doing anything else.
        showLoadingDialog(this);
        HttpHelper.postAsync(RequestUrls.URL_LOGIN, null, params, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                dismissLoadingDialog();
                showToast(LoginActivity.this, "请检查网络", true);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                dismissLoadingDialog();
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing status gives "" from optString and counts as a failure; a numeric
                    // 0 also reads as "0".
                    if ("0".equals(jsonObject.optString("status"))) {//登录成功
                        onLoginSuccess(jsonObject.getJSONObject("data"), password);
                    } else {
                        showRedToast(LoginActivity.this, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRedToast(LoginActivity.this, "登录失败");
                }
            }
        });
    }

    /**
     * 与注册成功时相同：保存登录用户（state为0），设置推送别名，进入主界面
     */
    private void onLoginSuccess(JSONObject data, String password) throws JSONException {
        // Every field is read with getString before anything is stored. A missing key therefore
        // throws before the database, the saved login or the push alias are touched.
        UserEntity userEntity = new UserEntity();
        userEntity.setUid(data.getString("uid"));
        userEntity.setPassword(MD5Manager.md5Encrypt(password));
        userEntity.setToken(data.getString("token"));
        String devicenum = data.getString("devicenum");
        userEntity.setDevicenum(devicenum);
        userEntity.setMobile(data.getString("mobile"));
        userEntity.setNickname(data.getString("nickname"));
        userEntity.setHeadshoturl(data.getString("headshoturl"));
        userEntity.setState(0);
        UserEntityDbHelper.insert(this, userEntity);
        new UserService(this).saveLoginUser(this, userEntity);
        new JpushManager(this).setTagsAlias(devicenum);
        // The next activity is started and this one finished through mHandler, not on the HTTP
        // callback's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already at the top of the
                // task instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Tells a caller that started this activity for a result that the login succeeded.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 注册成功后注册界面已打开主界面
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            // Passes the registration success on to this activity's own caller.
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
