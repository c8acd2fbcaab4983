/*
 * Shows the web page whose URL arrives in the "bsFileName" extra, in a WebView with JavaScript on
 * and no caching.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

public class BottomAdInfoActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bottomadinfo);
		Utils.goBack(this);

		WebView wv_agreement = (WebView) findViewById(R.id.wv_agreement);

		Intent intent =getIntent();
		final String link =intent.getStringExtra("bsFileName");
		WebSettings webSettings = wv_agreement.getSettings();
		//设置WebView属性，能够执行JavaScript脚本  
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  
		webSettings.setJavaScriptEnabled(true);  
		
		wv_agreement.loadUrl(link);
		// Links tapped in the page load in this same WebView: the handler loads the URL itself and
		// returns true, so no other app is asked to open it.
		wv_agreement.setWebViewClient(new WebViewClient(){
			
		    @Override  
		        public boolean shouldOverrideUrlLoading(WebView webView, String url) {  
		        	webView.loadUrl(url);  
		        return true;  
		    }
		
		});       

		
	}
	
	
}
