/*
 * Shows the user agreement by loading an HTML page bundled in the app's assets into a WebView,
 * after attaching Utils.goBack to this screen.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 用户协议界面
 */
public class UserAgreementActivity extends BaseActivity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		Utils.goBack(this);
		WebView webView = (WebView) findViewById(R.id.wv_agreement);
		webView.loadUrl("file:///android_asset/yiban_agreement.html");
	}
}
