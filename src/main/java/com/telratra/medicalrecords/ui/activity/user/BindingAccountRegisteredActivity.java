/*
 * Lets a user bind the openId passed in the intent to a phone number and a password, then enters
 * the app. initViews uses the "flag" extra to choose between the registered layout (log in with
 * password, forgot-password link) and the unregistered one (set a password, optional recommend
 * code). The confirm tap checks the password, hashes it with MD5 and sends openId, phone, hash and
 * recommend code through BindAccountApi. On status "0" the returned user is saved locally and
 * MainActivity opens. The recommend code is typed or filled from a QR scan, and the shared
 * recommendCode field keeps whichever value was set last.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.BindAccountApi;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingAccountRegisteredActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built once per activity instance from ApiFactory with the USER api type, and reused for
	 * every confirm tap.
	 */
	private BindAccountApi userStore = new ApiFactory<BindAccountApi>().create(ApiFactory.ApiType.USER);

	private EditText passwordEdit;
	private EditText recommendCodeEdit;
	private Button confirmButton;
	/**
	 * The latest bind request, kept so that a new confirm tap can cancel one still pending.
	 */
	private Call registerCall;
	/**
	 * Sent with each bind request; only overwritten by a non-empty typed code or by a scan result,
	 * so clearing the text field does not clear it.
	 */
	private String recommendCode = "";
	private static final String TAG = BindingAccountRegisteredActivity.class.getSimpleName();
	private static final int SCAN_REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bindingaccountregistered);
		findViewById(R.id.backTV).setOnClickListener(this);
		initViews();
	}

	/**
	 * Read again on every confirm tap; this is the openId sent to the server.
	 */
	private String getOpenId() {
		Intent intent = getIntent();
		return intent.getStringExtra("openId");
	}

	private void initViews() {
		passwordEdit = (EditText) findViewById(R.id.txt_setPassword);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		TextView tv_registeredOrUnregistered = (TextView) findViewById(R.id.tv_registeredOrUnregistered);

		Intent intent = getIntent();
		// Only the exact string "true" selects the registered layout; any other value shows the
		// unregistered one.
		String isRegistered = intent.getStringExtra("flag");

		TextView tv_forgetPass = (TextView) findViewById(R.id.tv_forgetPass);
		tv_forgetPass.setOnClickListener(this);
		
		findViewById(R.id.iv_twocode).setOnClickListener(this);
		recommendCodeEdit = (EditText) findViewById(R.id.txt_RecommendCode);

		LinearLayout line_Recommend = (LinearLayout) findViewById(R.id.ll_RecommendCode);
		if (isRegistered.equals("true")) {// 已注册
			tv_registeredOrUnregistered.setText("手机号已注册,请直接登录");
			line_Recommend.setVisibility(View.GONE);
		} else {// 未注册
			tv_registeredOrUnregistered.setText("手机号未注册,请设置登录密码绑定");
			tv_forgetPass.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTV:
			finish();
			break;
		case R.id.btn_confirm:
			String password = passwordEdit.getText().toString();

			// Checks run in order empty, format, network; each failure shows a toast and returns
			// before any request is built.
			if (Utils.isEmpty(password)) {
				HeadToast.showMsg(this, "请输入密码", Toast.LENGTH_SHORT);
				return;
			}
			// Accepts 6 to 16 letters, digits, spaces, underscores or hyphens: "abc12" (5 chars)
			// fails, "abc_123" passes.
			if (!Utils.valid(password, "^[A-Za-z0-9 _-]{6,16}$")) {
				HeadToast.showMsg(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
				return;
			}

			if (!NetworkManager.isConnnected(this)) {
				HeadToast.showMsg(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
				return;
			}
			String encryptedPassword = MD5Manager.md5Encrypt(password);
			// Cancels any earlier pending request before registerCall is replaced, so at most one
			// bind is in flight from this screen.
			cancelRegisterCall();
			String recommendCodeStr = recommendCodeEdit.getText().toString();
			if (!Utils.isEmpty(recommendCodeStr)) {
				recommendCode = recommendCodeStr;
			}
			// The phone number comes from BindingAccountActivity's static phone field, not from
			// this screen's intent.
			registerCall = userStore.bindAccount(getOpenId(), BindingAccountActivity.phone, encryptedPassword, recommendCode,
					new ApiCallbacks.ResponseCallback() {
						@Override
						public void onFailure(Call request, IOException e) {
							// A failed request is only logged; nothing is shown on screen.
							LogManager.d(TAG, "请求失败＝ request : " + request.toString());
						}

						@Override
						public void onResponse(Call request, Response response) throws IOException {
							// The body can be read only once, so it is kept in jsonData for both
							// logging and parsing.
							final String jsonData = response.body().string();
							LogManager.d(TAG, "返回实体为＝" + jsonData);
							try {
								JSONObject jsonObject = new JSONObject(jsonData);
								// getString throws JSONException if "data" or "status" is missing;
								// the catch below only prints it, so no toast appears in that
								// case.
								String jsonStr = jsonObject.getString("data");
								String status = jsonObject.getString("status");
								if (status.equals("0")) {
									LogManager.i(TAG, "-----找回请求第3步成功");
									UserEntity user = JsonParseUtil.parseUser(new JSONObject(jsonStr));
									// The stored user gets the same MD5 hash that was sent, not
									// the password typed by the user.
									user.password = encryptedPassword;
									String uid = user.uid;
									UserEntityDbHelper.insert(BindingAccountRegisteredActivity.this, user);
									// Navigation and finish go through mHandler instead of
									// running directly inside the network callback.
									mHandler.post(new Runnable() {
										public void run() {
											Intent i = new Intent(BindingAccountRegisteredActivity.this,
													MainActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(i);
											setResult(RESULT_OK);
											finish();
										}
									});
								} else {
									// Any status other than "0" shows the server's "msg" text.
									String msg = jsonObject.getString("msg");
									showToast(BindingAccountRegisteredActivity.this, msg, true);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});
			break;
		case R.id.iv_twocode: {// 跳转到二维码扫描页
			// Opens the scanner for a result, which comes back in onActivityResult under
			// SCAN_REQUEST_CODE.
			startActivityForResultWithFlag(CaptureActivity.class, SCAN_REQUEST_CODE);
			break;
		}
		case R.id.tv_forgetPass:// 找回密码
			// Forgot-password replaces this screen: the step-one activity starts and this one
			// finishes.
			Intent intent = new Intent(this, BackPassStep1Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	private void cancelRegisterCall() {
		if (registerCall != null && !registerCall.isCanceled()) {
			registerCall.cancel();
		}
	}

	@Override
	protected void onResetPasswordSuccess() {
		Utils.toast(this, mHandler, "重新设置密码成功,请重新登录");
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Starts any activity for a result with SINGLE_TOP, and always adds the extra "register" =
	 * "1".
	 */
	protected void startActivityForResultWithFlag(Class pActivity, int pRequestCode) {
		Intent intent = new Intent(this, pActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("register", "1");
		startActivityForResult(intent, pRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan returns no data intent and leaves recommendCode as it was.
		if (requestCode == SCAN_REQUEST_CODE && null != data) {
			String result = data.getStringExtra("result");
			recommendCode = result;
			if (!Utils.isEmpty(recommendCode)) {
				recommendCodeEdit.setText(recommendCode);
			} else {
				// An empty scan result resets recommendCode to an empty string and leaves the text
				// field untouched.
				result = "";
				recommendCode = result;
			}
		}
	}
}
