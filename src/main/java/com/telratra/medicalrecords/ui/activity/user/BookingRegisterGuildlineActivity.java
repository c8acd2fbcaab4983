/*
 * Shows a hospital's booking notice that arrives as HTML in the "hospitalnotice" extra. onCreate
 * binds the TextView before showNotice renders into it.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 预约挂号须知
 */
public class BookingRegisterGuildlineActivity extends BaseActivity implements View.OnClickListener {

	private TextView noticeText;
	private static final String TAG = BookingRegisterGuildlineActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookingregister_guildlines_autoobtain);
		Utils.goBack(this);

		bindViews();
		showNotice();

	}

	public void bindViews() {
		noticeText = (TextView) findViewById(R.id.treatment_txt);
	}

	/**
	 * 显示预约挂号须知
	 */
	public void showNotice() {

		Intent intent = getIntent();
		String notice = intent.getStringExtra("hospitalnotice");
		
		// The notice is skipped when it is absent or equals the literal text "null", so the
		// layout's own text stays.
		if(notice != null && !notice.equals("null")){
			Spanned html = Html.fromHtml(notice);
			noticeText.setText(html);
		}
	}
	
	
	@Override
	public void onClick(View pView) {

	}

}
