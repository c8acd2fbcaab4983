/*
 * Checks the typed login password against the stored one and, if they match, opens
 * GestureSetUpActivity for a result. The typed text is hashed with MD5Manager.md5Encrypt and
 * compared with the password field of the logged-in user row. Whatever the setup screen returns is
 * passed back as RESULT_OK or RESULT_CANCELED, and this screen then finishes, so the caller sees
 * one outcome for the whole flow. The back button and the back key both report RESULT_CANCELED.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.view.HeadToast;

public class VerdityPassword extends Activity implements View.OnClickListener {

	/**
	 * The value 101 identifies the gesture setup request in onActivityResult.
	 */
	protected static final int REQUEST_CODE_START_FOR_RESULT = 101;
	private static final int REQUEST_CODE_FINISH = 1002;

	private static final String TAG ="VerdityPassword";

	private Button back_btn;
	private Button next_btn;
	private EditText login_edittext;
	private UserEntity userEntity;
	/**
	 * Holds the hash of the most recently submitted text.
	 */
	private String login_edit ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_password);
		initview();
	}

	public void initview(){
		next_btn = (Button) findViewById(R.id.common_next);
		login_edittext = (EditText) findViewById(R.id.verify_password);
		back_btn=(Button)findViewById(R.id.backBtn);

		next_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backBtn:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.common_next:
				// Empty input shows a toast and breaks out before any hashing or database read.
				if(Utils.isEmpty(login_edittext.getText().toString())){
					HeadToast.showMsg(this,"登录密码为空", Toast.LENGTH_SHORT);
					break;
				}

				login_edit  = MD5Manager.md5Encrypt(login_edittext.getText().toString());
				UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
				String pwd = userEntity.password;
 				Log.v("0000","verifying login password");
				// An exact string match between the stored value and the computed hash, so the
				// stored password must be in that same hashed form.
				if(pwd.equals(login_edit)){
					Intent intent = new Intent(this,GestureSetUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// SINGLE_TOP avoids a second setup instance when one is already on top of the
					// stack.
					startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
				}else{
					Log.v("---->>>>222", "====");
					Toast.makeText(VerdityPassword.this, "登录密码错误,请重新输入。", Toast.LENGTH_LONG).show();
					// The field is cleared after a mismatch so the next attempt starts empty.
					login_edittext.setText("");
				}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_START_FOR_RESULT) {
			// Any result other than RESULT_CANCELED, including custom codes, is reported upward as
			// RESULT_OK.
			if (resultCode == Activity.RESULT_CANCELED) {
				setResult(Activity.RESULT_CANCELED);
			} else {
				setResult(Activity.RESULT_OK);
			}
			// Finishes on every result of this request, so both success and cancel close the
			// verification screen.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The isFinishing check stops a back key that arrives after finish from overwriting the
		// result already set.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
			setResult(Activity.RESULT_CANCELED);
		}
		return super.onKeyUp(keyCode, event);
	}

}
