/*
 * Shows the about-us screen; tapping either of its two agreement text views opens
 * UserAgreementActivity, with this activity acting as the click listener for both.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AboutUsActivity";

	private TextView agreementText;
	private TextView agreementLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_aboutus);
        Utils.goBack(this);
        agreementText = (TextView) findViewById(R.id.tv_agreementLabel);
        agreementLabel = (TextView) findViewById(R.id.tv_agreementLabel_green);
        agreementText.setOnClickListener(this);
        agreementLabel.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		// Both agreement ids fall through to the same branch, so either view starts the same
		// agreement screen. Any other id does nothing.
		switch (v.getId()) {
	      case (R.id.tv_agreementLabel):
	      case (R.id.tv_agreementLabel_green):
				Intent intent = new Intent(this,
						UserAgreementActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	
}
