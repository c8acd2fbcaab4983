/*
 * Decides at launch between the main screen and the login/register choice. A logged-in user goes
 * straight to MainActivity; otherwise two buttons open LoginActivity or RegisterActivity for a
 * result. Both share one request code, so an OK result from either closes this screen.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 启动入口：未登录时选择登录或注册，已登录（UserEntity中state为0）时直接进入主界面
 */
public class RegisterLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CODE_LOGIN_REGISTER = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no layout is inflated when this screen only
        // forwards to the main screen.
        if (isLogin()) {
            start2Main();
            return;
        }
        setContentView(R.layout.activity_register_login);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    private void start2Main() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes this entry screen from the back stack, so Back from the main screen
        // does not land here again.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN_REGISTER);
                break;
            case R.id.btn_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_LOGIN_REGISTER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 登录或注册成功后它们已打开主界面，入口界面随之关闭
        if (requestCode == REQUEST_CODE_LOGIN_REGISTER && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
