/*
 * Collects free-text feedback and posts it to the feedback endpoint together with the logged-in
 * user's uid and ticket. The click handler checks three things in order: the text is not empty,
 * the network is connected, and the user row can be read to build the form parameters. The
 * response arrives on HttpHelper's callback. A status of "0" shows a success toast and clears the
 * input through mHandler. Any other status shows the server's msg and, when the body reports a
 * login from another device, calls updateState(1) and routes to login.
 */
package com.telratra.medicalrecords.ui.activity.user;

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
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 意见反馈的类。
 */
public class UserCommitActivity extends BaseActivity {

    private static final String TAG = "UserCommitActivity";

    private Button commitBtn;
    private EditText advices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_community);
        Utils.goBack(this);
        commitBtn = (Button) findViewById(R.id.btn_commit);
        advices = (EditText) findViewById(R.id.et_advices);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is pressed, so whatever the box holds at that
                // moment is what gets sent.
                final String content = advices.getText().toString();
                // Empty input returns before the network check or the database read, so nothing is
                // sent.
                if(Utils.isEmpty(content)){
                    HeadToast.showMsg(UserCommitActivity.this,"请输入您的建议",0);
                    return;
                }

                if(!NetworkManager.isConnnected(UserCommitActivity.this)){
                    HeadToast.showMsg(UserCommitActivity.this,"您的网络好像出了问题，请检查",0);
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                // Selects the user row matching the clause state=0; its uid and token become the
                // uid and ticket parameters.
                final UserEntity userEntity = UserEntityDbHelper.selecte(UserCommitActivity.this,"state=0",null,false);
                String uid = userEntity.getUid();
                String ticket = userEntity.getToken();
                params.put("uid",uid);
                params.put("ticket",ticket);
                params.put("feedback",content);

                // The headers argument is null, and the three entries above are posted as the form
                // fields uid, ticket and feedback.
                HttpHelper.postAsync(RequestUrls.URL_USERFEEDBACK, null, params, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                        // A failure only logs and toasts, and the typed text stays in the box so
                        // the user can press commit again.
                        showToast(UserCommitActivity.this, "请检查网络", true);
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is read once into a string and reused both for the JSON parse
                        // and for the other-device check.
                        String resp = response.body().string();
                        LogManager.d(TAG, "返回实体为＝" + resp);
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // getString throws JSONException when status is absent, and that lands
                            // in the catch below.
                            String status = jsonObject.getString("status");
                            if(status.equals("0")){
                                Utils.toast(UserCommitActivity.this, mHandler, "反馈成功");
                                // Clearing the EditText is posted to mHandler rather than done
                                // directly in the callback; Utils.toast is also given mHandler.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        advices.setText("");
                                    }
                                });
                            }else {
                                showRedToast(UserCommitActivity.this, jsonObject.getString("msg"));
                                // The other-device check runs only after the server message has
                                // been shown.
                                if (JsonParseUtil.parseIsLoginByOtherDevices(resp)) {
                                    updateState(1);
                                    start2LoginRegister(UserCommitActivity.this);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only printed, and the user sees no toast in that
                            // case.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }
}
