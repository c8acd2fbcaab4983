/*
 * Second step of password recovery: checks a real name and an 18-character ID number against the
 * server. A TextWatcher on the name field rolls back any insertion that leaves characters other
 * than CJK ideographs, middle dot, underscore or letters. On confirm the inputs are validated,
 * then posted with the phone and code stored in BackPassStep1Activity's static fields. Status "0"
 * opens BackPassStep3Activity. When step three returns RESULT_OK, this screen returns RESULT_OK
 * and finishes, which in turn lets step one close.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:忘记密码第二个界面，验证真实姓名与身份证号
 */
public class BackPassStep2Activity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BackPassStep2Activity";
    private EditText et_realName;
    private EditText et_sfzNum;
    private Button btn_confirm;

    /**姓名输入限制**/
    private boolean resetText;
    private int cursorPos;
    private String beforeTextContent;
    /**
     * Typing rule, looser than the submit check: any run of CJK ideographs, middle dots,
     * underscores or ASCII letters.
     */
    private Pattern pattern = Pattern
            .compile("^[\\u4e00-\\u9fa5\\u00b7_a-zA-Z]+$");
    //请求码
    private static final int REQUESE_CODE =100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.acvitity_user_authenticateuser);

        Utils.goBack(this);
        et_realName = (EditText) findViewById(R.id.et_realName);
        // 限制输入
        et_realName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When an insertion makes the whole text fail the pattern, the snapshot is
                // restored and the re-entrant call clears resetText. Deletions are never checked.
                // Example: "王" plus a typed "1" gives "王1", which fails and is restored to "王".
                if(!resetText){
                    if(count >= 1){
                        Matcher m ;
                        m = pattern.matcher(s.toString());
                        if(!m.matches()){
                            resetText = true;
                            et_realName.setText(beforeTextContent);
                            et_realName.invalidate();
                        }
                    }
                }else {
                    resetText = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(!resetText){
                    cursorPos = et_realName.getSelectionEnd();
                    beforeTextContent = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the cursor at the end after every change, including a rollback.
                et_realName.setSelection(et_realName.getText().length());
            }
        });
        et_sfzNum = (EditText) findViewById(R.id.et_sfzNum);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:{
                String realName = et_realName.getText().toString();
                String sfzNum = et_sfzNum.getText().toString();
                // Checks stop at the first failure: empty name, empty ID, name format, ID length,
                // then connectivity.
                if(Utils.isEmpty(realName)){
                    HeadToast.showMsg(this,"请输入真实姓名",0);
                }else if(Utils.isEmpty(sfzNum)) {
                    HeadToast.showMsg(this,"请输入身份证号码",0);
                } else if(!Utils.valid(realName,"^[\u4E00-\u9FA5]{2,5}(?:\u00b7[\u4E00-\u9FA5]{2,5})*$")){
                    HeadToast.showMsg(this,"请输入正确的姓名",0);
                }else if(sfzNum.length() != 18){
                    HeadToast.showMsg(this,"请输入正确的身份证号",0);
                }else if(!NetworkManager.isConnnected(this)) {
                    HeadToast.showMsg(this, "您的网络好像出了问题，请检查", 0);
                }else{
                    // 开始请求网络

                    Map<String,String> params = new HashMap<String, String>();

                    // phone and validCode come from step one's confirm click. Step one only opens
                    // this screen after that request returns status "0", so both are set by then.
                    params.put("mobile",BackPassStep1Activity.phone);
                    params.put("identifycode", BackPassStep1Activity.validCode);
                    params.put("realname", realName);
                    params.put("cid", sfzNum);

                    HttpHelper.postAsync(RequestUrls.URL_VALIDATERELATIVEINFO, null, params, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A failure is only logged; no toast is shown.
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
                                // Any status other than "0" shows the server's msg, and only "0"
                                // moves on to step three.
                                if(status.equals("0")){
                                    start2BackPassStep3Activity();
                                    // 跳转到第三阶段
                                }else{
                                    showRedToast(BackPassStep2Activity.this,jsonObject.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }

                break;
            }
            default: break;
        }
    }

    /**
     * Posts the start through mHandler so it runs on the handler's thread rather than inside the
     * HTTP callback.
     */
    private void start2BackPassStep3Activity(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep2Activity.this,BackPassStep3Activity.class);
                BackPassStep2Activity.this.startActivityForResult(intent,REQUESE_CODE);
            }
        });

    }
    /**
     * 忘记密码2-3的回退请求码RESULT_OK请求码
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. RESULT_OK from step three is passed up, so step one, also
        // waiting for RESULT_OK, finishes as well. Other results leave this screen open.
        if (resultCode ==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
