/*
 * Registers a new account from a phone number, an SMS verification code and a password entered
 * twice, and opens the agreement page on request. The code button checks the phone number, sends
 * it AES-encrypted and URL-encoded to the code endpoint, and on success starts a two-minute
 * countdown on that button. The register button checks that every field is filled, then checks
 * each against its pattern, then checks that both passwords match and the network is up, before
 * posting the phone, code and hashed password. A success reply becomes a UserEntity that is saved
 * locally and tagged for JPush, then the main screen opens and this one finishes.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.manager.JpushManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    
	private static final String TAG = "RegisterActivity";
	/**
	 * This field is static, so the last entered number outlives this activity and is shared with
	 * any code that reads it. Both buttons overwrite it before use.
	 */
	public static String phone;
	/**
	 * Kept in a field because the register callback hashes it again for the stored UserEntity.
	 */
	private String realPassword;
	private String validCode;
	private EditText phoneNum;
	private EditText txt_verificationCode;
	private EditText txt_setPassword;
	private EditText txt_confirmPassword;
	private Button getPhoneCode;
	private Button btn_confirmRegister;
	private TextView agreementLabel;
	private TextView agreementText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acvitity_user_register_main);
		Utils.goBack(this);
		agreementText = (TextView)findViewById(R.id.tv_agreementLabel);
		agreementLabel = (TextView)findViewById(R.id.tv_agreementLabel_green);
		agreementText.setOnClickListener(this);
		agreementLabel.setOnClickListener(this);
		phoneNum = (EditText) findViewById(R.id.txt_phonenum);
		txt_verificationCode = (EditText) findViewById(R.id.txt_verificationCode);
		txt_setPassword = (EditText) findViewById(R.id.txt_setPassword);
		txt_confirmPassword = (EditText) findViewById(R.id.txt_confirmPassword);
		getPhoneCode = (Button) findViewById(R.id.btn_getPhoneCode);
		btn_confirmRegister = (Button) findViewById(R.id.btn_confirmRegister);
		getPhoneCode.setOnClickListener(this);
		btn_confirmRegister.setOnClickListener(this);
	}
    
	@Override
	public void onClick(View v) {
		// Every break inside the nested ifs leaves the whole switch, so the first failing check
		// shows its message and no request is sent.
		switch (v.getId()) {
		case R.id.tv_agreementLabel:
		case R.id.tv_agreementLabel_green:
			Intent intent = new Intent(RegisterActivity.this,UserAgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_confirmRegister:
			validCode = txt_verificationCode.getText().toString();
			realPassword = txt_setPassword.getText().toString();
			String confirmPassTxt = txt_confirmPassword.getText().toString();
			phone = phoneNum.getText().toString();
			// All four fields are checked for emptiness before any pattern, so an empty field gets
			// its own prompt rather than a format error.
			if (Utils.isEmpty(phone)) {
				HeadToast.showMsg(this, "用户手机号码不能为空", Toast.LENGTH_SHORT);
				break;
			} else if (Utils.isEmpty(validCode)) {
				HeadToast.showMsg(this, "请输入验证码", Toast.LENGTH_SHORT);
				break;
			} else if (Utils.isEmpty(realPassword)) {
				HeadToast.showMsg(this, "请输入密码(6-16位)", Toast.LENGTH_SHORT);
				break;
			} else if (Utils.isEmpty(confirmPassTxt)) {
				HeadToast.showMsg(this, "请输入确认密码(6-16位)", Toast.LENGTH_SHORT);
				break;
			} else {
				// The phone must be 11 digits: a 1, then a digit from 3 to 9, then nine more
				// digits. For example, 13812345678 passes, while 12812345678 and 1381234567 fail.
				// The code must be 4 to 16 digits, and both passwords must be 6 to 16 letters,
				// digits, spaces, underscores or hyphens.
				if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
					HeadToast.showMsg(this, "请输入正确的手机号码",Toast.LENGTH_SHORT);
					break;
				} else if (!Utils.valid(validCode, "^\\d{4,16}$")) {
					HeadToast.showMsg(this, "请输入正确验证码", Toast.LENGTH_SHORT);
					break;
				} else if (!Utils.valid(realPassword, "^[A-Za-z0-9 _-]{6,16}$")|| !Utils.valid(confirmPassTxt, "^[A-Za-z0-9 _-]{6,16}$")) {
					HeadToast.showMsg(this, "请输入正确密码(6-16位)", Toast.LENGTH_SHORT);
					break;
				}else{
					// The two passwords are compared only after both pass the pattern. The
					// comparison is an exact equals, so case and spaces count.
					if(realPassword.equals(confirmPassTxt)){
						if (!NetworkManager.isConnnected(this)) {
							HeadToast.showMsg(this, "您的网络好像出了问题，请检查",Toast.LENGTH_SHORT);
							break;
						}
						Map<String, String> params = new HashMap<String, String>();
						params.put("mobile", phone);
						params.put("identifycode", validCode);
						// Registration sends the phone as entered and the password through
						// MD5Manager.md5Encrypt. The code request below encrypts the phone
						// instead.
						params.put("pwd", MD5Manager.md5Encrypt(realPassword));
						HttpHelper.postAsync(RequestUrls.URL_REGISTER, null,
								params, new HttpHelper.HttpCallback() {
									@Override
									public void onFailure(Request request,IOException e) {
										// A failed request is only logged; the user sees no
										// message.
										LogManager.d(TAG, "请求失败＝ request : "+ request.toString());
									}
									@Override
									public void onResponse(Response response)
											throws IOException {

										String result = response.body().string();
										try {
											JSONObject jsonObject = new JSONObject(result);
											// getString throws JSONException when data or status
											// is missing. The catch below only prints it, so a
											// malformed reply leaves the screen unchanged.
											String dataResult = jsonObject.getString("data");
											String status =jsonObject.getString("status");
											
											if(status.equals("0")){//注册成功
												JSONObject userJson = new JSONObject(dataResult);
												UserEntity userEntity = new UserEntity();
												userEntity.setUid(userJson.getString("uid"));
												// Stores the same hash that was sent as pwd, not the
												// plain password.
												userEntity.setPassword(MD5Manager.md5Encrypt(realPassword));
												userEntity.setToken(userJson.getString("token"));
												String devicenum = userJson.getString("devicenum");
												userEntity.setDevicenum(devicenum);
												JpushManager jpushManager = new JpushManager(RegisterActivity.this);
									    	    // The JPush tags and alias are keyed on the
									    	    // devicenum returned by the server.
									    	    jpushManager.setTagsAlias(devicenum);
												userEntity.setMobile(userJson.getString("mobile"));
												userEntity.setNickname(userJson.getString("nickname"));
												userEntity.setHeadshoturl(userJson.getString("headshoturl"));
												UserEntityDbHelper.insert(RegisterActivity.this,userEntity);
												// Navigation is posted through mHandler rather than
												// run directly in this callback. RESULT_OK tells a
												// caller that started this screen for a result that
												// registration succeeded.
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														//注册成功后进入主界面并关闭注册界面
														Intent intent = new Intent(RegisterActivity.this,MainActivity.class);
														intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
														startActivity(intent);
														setResult(RESULT_OK);
														finish();
													}
												});
												
											}else{
												// Any status other than "0" shows the server's msg.
												// If the reply also reports a login from another
												// device, the state is updated and the user is sent
												// to the login flow.
												showRedToast(RegisterActivity.this,jsonObject.getString("msg"));
												if(JsonParseUtil.parseIsLoginByOtherDevices(result)){
													updateState(1);//同步更新当前异地登陆的参数 1代表异地登陆
													start2LoginRegister(RegisterActivity.this);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}else{
						HeadToast.showMsg(this, "两次输入的密码不相同", Toast.LENGTH_SHORT);
						break;
					}
				}
			}
			break;
		case R.id.btn_getPhoneCode:
			phone = phoneNum.getText().toString();
			if (Utils.isEmpty(phone)) {
				HeadToast.showMsg(this, "用户手机号码不能为空", Toast.LENGTH_SHORT);
				break;
			} else if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
				HeadToast.showMsg(this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
				break;
			} else {
				if (!NetworkManager.isConnnected(this)) {
					HeadToast.showMsg(this, "您的网络好像出了问题，请检查",Toast.LENGTH_SHORT);
					break;
				}
				Map<String, String> params = new HashMap<String, String>();
				try {
					// If encryption or encoding throws, the exception is only printed and the
					// request is still posted without a mobile entry.
					String encryptPhone = URLEncoder.encode(AESUtil.aesEncrypt(phone),"utf-8");
					params.put("mobile", encryptPhone);
				} catch (Exception e) {
					e.printStackTrace();
				}

				HttpHelper.postAsync(RequestUrls.URL_GETREGISTERICODE, null,params, new HttpHelper.HttpCallback() {
					@Override
					public void onFailure(Request request, IOException e) {
						LogManager.d(TAG, "请求失败＝ request : " + request.toString());
					}
					@Override
					public void onResponse(Response response) throws IOException {

						String result = response.body().string();
						LogManager.d(TAG, "返回实体为＝" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getString("status").equals("0")) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// Runs only after a status "0" reply. 120000 ms in 1000 ms
										// steps is a two-minute countdown of 120 ticks on
										// getPhoneCode.
										MyCountTimer countTimer = new MyCountTimer(120000,1000,getPhoneCode,"获取验证码");
										countTimer.start();
									}
								});
							}else{		
								showRedToast(RegisterActivity.this,jsonObject.getString("msg"));
								if(JsonParseUtil.parseIsLoginByOtherDevices(result)){
									updateState(1);//同步更新当前异地登陆的参数 1代表异地登陆
									start2LoginRegister(RegisterActivity.this);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
