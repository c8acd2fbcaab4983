/*
 * Lets the logged-in user edit their nickname and submit it to the server. initViews fills the
 * field from the locally stored login user. A TextWatcher rolls back any insertion that leaves
 * characters other than letters, underscore or CJK ideographs. Confirm posts uid, token and the
 * new nickname asynchronously. On status "0" the nickname is saved locally, returned under the
 * "nickname" extra with RESULT_OK, and the screen closes. Other statuses show the server message
 * and, for a login from another device, lead to login.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterNickNameActivity extends BaseActivity implements
		View.OnClickListener, HttpHelper.HttpCallback {
	private static final String TAG = "AlterNickNameActivity";

	private static final String REQUEST_URL = RequestUrls.URL_MODIFY_NICKNAME;

	EditText mEditText;
	Button mConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_alternickname);
		Utils.goBack(this);
		initViews();
	}

	private void initViews() {
		mEditText = (EditText) findViewById(R.id.txt_phone_num);
		mEditText.addTextChangedListener(watcher);
		// 获取用户信息
		UserEntity entity = UserEntityDbHelper.selectLoginUser(this);
		// A stored nickname of the literal text "null" is shown as an empty field. The entity is
		// written back whether or not it changed.
		if (entity.nickname.equals("null")) {
			entity.nickname = "";
		}
		UserEntityDbHelper.update(this, entity);
		mEditText.setText(entity.nickname);
		try {
			mEditText.setSelection(entity.nickname.length()); // 设置光标到尾部
		} catch (Exception e) {
			e.printStackTrace();
		}
		mConfirm = (Button) findViewById(R.id.btn_login);
		mConfirm.setOnClickListener(this);
	}

	/**
	 * The loading dialog is dismissed in onFailure, and in onResponse once the status is read.
	 */
	private void request() {
		showLoadingDialog(this);
		Map<String, String> param = getParam();
		HttpHelper.postAsync(REQUEST_URL, null, param, this);
	}

	/**
	 * The login user's token is sent under the key "ticket". The nickname comes from the field at
	 * request time, not from the database.
	 */
	private Map<String, String> getParam() {
		Map<String, String> param = new HashMap<String, String>();
		UserEntity entity = UserEntityDbHelper.selectLoginUser(this);
		String uid = entity.getUid();
		String ticket = entity.getToken();
		String nickName = mEditText.getText().toString();

		param.put("uid", uid);
		param.put("ticket", ticket);
		param.put("nickname", nickName);
		return param;
	}

	private boolean isSuccessful(String json) throws IOException {
		return JsonParseUtil.parseIsSuccessful(json);
	}

	private void updateNickname(String nickName) {
		UserEntity entity = UserEntityDbHelper.selectLoginUser(this);
		entity.setNickname(nickName);
		UserEntityDbHelper.update(this, entity);
	}

	private void setResult(String nickname) {
		Intent data = new Intent();
		data.putExtra("nickname", nickname);
		setResult(RESULT_OK, data);
	}

	private JSONObject parse2Json(String json) {
		return JsonParseUtil.parse2Json(json);
	}

	private TextWatcher watcher = new TextWatcher() {
		private boolean resetText;

		private int cursorPos;
		private String beforeTextContent;

		// Whole-text rule, checked after each insertion: one or more CJK ideographs, underscores
		// or ASCII letters. Digits, spaces and punctuation are rejected.
		private Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z]+$");

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// resetText guards against the watcher's own setText. The restore re-enters this
			// watcher, where beforeTextChanged skips the snapshot and this branch clears the flag.
			// Only insertions (count >= 1) are checked, so deleting down to an empty field is
			// allowed. Example: "ab" plus a typed "1" gives "ab1", which fails and is replaced
			// with the snapshot "ab".
			if (!resetText) {
				if (count >= 1) {
					Matcher m;
					m = pattern.matcher(s.toString());
					if (!m.matches()) {
						resetText = true;
						mEditText
								.setText(beforeTextContent);
						mEditText.invalidate();
					}
				}
			} else {
				resetText = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (!resetText) {
				cursorPos = mEditText.getSelectionEnd();
				beforeTextContent = s.toString();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every change, including a rollback, so the cursor always ends up after
			// the last character.
			mEditText.setSelection(mEditText.getText()
					.length());
		}
	};

	@Override
	public void onClick(View v) {
		// Only mConfirm is registered here, so no view id check is made. An empty field shows a
		// toast and sends nothing.
		if (!Utils.isEmpty(mEditText.getText().toString())) {
			request();
		} else {
			HeadToast.showMsg(this,"用户昵称不能为空",0);
		}
	}

	@Override
	public void onFailure(Request request, IOException e) {
		LogManager.d(TAG, " onFailure : " + request.toString());
		showToast(this, "请检查网络", true);
        dismissLoadingDialog();
	}

	@Override
	public void onResponse(Response response) throws IOException {
		LogManager.d(TAG, " onResponse : " + response.toString());
		String body = response.body().string();
		LogManager.d(TAG, "修改昵称返回实体为＝" + body);
		try {
			JSONObject obj = new JSONObject(body);
			String status = obj.getString("status");
			// The nickname saved and returned is read from the field again here, so it is the
			// field's text when the response arrives.
			if (status.equals("0")) {
				 dismissLoadingDialog();
                 String nickname = mEditText.getText().toString();
                 updateNickname(nickname);
                 setResult(nickname);
                 finish();
			} else {
				 dismissLoadingDialog();
				 showRedToast(this, obj.getString("msg"));
				// 在其他设备上登录
                 if (JsonParseUtil.parseIsLoginByOtherDevices(body)){
                     updateState(1);
                     start2LoginRegister(this);
                 }
			}
		} catch (JSONException e) {
			 e.printStackTrace();
		}
	}
}
