/*
 * Lets the logged-in user change their password. onClick checks the three fields, request posts
 * the old and new values hashed with MD5Manager, and the activity itself receives the HTTP
 * callbacks. On success, or when the server reports a login from another device, the user state is
 * set to 1 and the login screen opens. Other failures show the server's msg or a default hint.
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

import org.json.JSONObject;

/**
 * 
 * @type 修改密码界面
 */
public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener, HttpHelper.HttpCallback {

	private static final String TAG = "ModifyPasswordActivity";
	private static final String REQUEST_URL = RequestUrls.URL_MODIFY_PASSWORD;

	private EditText mOldPwdEdt;
	private EditText mNewPwdEdt;
	private EditText mConfimNewPwdEdt;
	private Button mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_modifypwd);
		Utils.goBack(ModifyPasswordActivity.this);
		initViews();
	}

	private void initViews() {
		mOldPwdEdt = (EditText) findViewById(R.id.et_oldpass);
		mNewPwdEdt = (EditText) findViewById(R.id.et_newpass);
		mConfimNewPwdEdt = (EditText) findViewById(R.id.et_confirm_pwd);
		// The confirm button uses the id btn_login, and a click runs the checks in onClick.
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	/**
	 * 请求网络，修改密码
	 */
	private void request() {
		// The dialog shown here is dismissed in onFailure or at the start of onResponse.
		showLoadingDialog(this);
		Map<String, String> param = getParam();
		HttpHelper.postAsync(REQUEST_URL, null, param, this);
	}

	private Map<String, String> getParam() {
		Map<String, String> param = new HashMap<String, String>();
		UserEntity user = UserEntityDbHelper.selectLoginUser(this);
		String uid = user.getUid();
		String ticket = user.getToken();
		String pwd = MD5Manager.md5Encrypt(mOldPwdEdt.getText().toString());
		// The confirm field is hashed as the new password. onClick only calls request after it
		// equals the new field, so both give the same hash.
		String newPwd = MD5Manager.md5Encrypt(mConfimNewPwdEdt.getText()
				.toString());
		param.put("uid", uid);
		param.put("ticket", ticket);
		param.put("pwd", pwd);
		param.put("newpwd", newPwd);
		return param;
	}

	private boolean isSuccessful(String string) throws IOException {
		return JsonParseUtil.parseIsSuccessful(string);
	}

	private JSONObject parse2Json(String string) {
		return JsonParseUtil.parse2Json(string);
	}

	@Override
	public void onClick(View v) {
		String oldPassTxt = mOldPwdEdt.getText().toString();
		String newPassTxt = mNewPwdEdt.getText().toString();
		String confirmPassTxt = mConfimNewPwdEdt.getText().toString();
		// Checks run in order and stop at the first failure: empty fields, then the pattern, then
		// old versus new, then new versus confirm.
		if (Utils.isEmpty(oldPassTxt)) {
			HeadToast.showMsg(this, "请输入原密码", 0);
		} else if (Utils.isEmpty(newPassTxt)) {
			HeadToast.showMsg(this, "请设置新密码(6-16位)", 0);
		} else if (Utils.isEmpty(confirmPassTxt)) {
			HeadToast.showMsg(this, "请确认新密码(6-16位)", 0);
		} else if (Utils.valid(oldPassTxt, "^[A-Za-z0-9 _-]{6,16}$")
				&& Utils.valid(newPassTxt, "^[A-Za-z0-9 _-]{6,16}$")
				&& Utils.valid(confirmPassTxt, "^[A-Za-z0-9 _-]{6,16}$")) {
			// With all three fields valid, "abc123" as both old and new stops here, so no request
			// is sent.
			if (oldPassTxt.equals(newPassTxt)) {
				HeadToast.showMsg(this, "新密码和旧密码不能相同", 0);
			} else if (!newPassTxt.equals(confirmPassTxt)) {
				HeadToast.showMsg(this, "确认密码与设置密码不一致", 0);
			} else {
				request();
			}
		} else {
			// Reached when any field is not 6 to 16 letters, digits, spaces, underscores or
			// hyphens; for example, the 5-character "abc12" fails the {6,16} count.
			HeadToast.showMsg(this, "请输入正确密码(6-16位)", 0);
		}
	}

	@Override
	public void onFailure(Request request, IOException e) {
		LogManager.d(TAG, " onFailure : " + request.toString());
		HeadToast.showMsg(this, "您的网络好像出了问题，请检查", Toast.LENGTH_SHORT);
		dismissLoadingDialog();

	}

	@Override
	public void onResponse(Response response) throws IOException {
		// Dismissed first, so every branch below leaves the dialog closed.
		dismissLoadingDialog();
		LogManager.d(TAG, " onResponse : " + response.toString());
		String responeBody = response.body().string();
		// Success needs both an HTTP success code and the body's own success flag. If either
		// fails, the error branch runs.
		if (response.isSuccessful() && isSuccessful(responeBody)) {
			showToast(this, "修改密码成功，请重新登录", true);
			updateState(1);
			start2LoginRegister(this);
		} else {
			// msg stays empty when the body yields no JSON or no msg, and then the default hint
			// about the old password is shown.
			String msg = "";
			JSONObject json = parse2Json(responeBody);
			if (json != null) {
				msg = json.optString("msg");
			}
			if (TextUtils.isEmpty(msg)) {
				showToast(this, "修改密码失败，请确认原密码是否正确", true);
			} else {
				showRedToast(this, msg);
			}
			// Checked even after the error toast, so a login on another device also sends the user
			// back to the login screen.
			if (JsonParseUtil.parseIsLoginByOtherDevices(responeBody)) {
				updateState(1);
				start2LoginRegister(this);
			}
		}
	}

}
