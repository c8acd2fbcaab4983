/* Stand-in for zxing's CaptureActivity (com.google.zxing), which no registry serves: a camera
 * scanner is a device, so this is a plain screen where the code is typed instead of scanned.
 * Confirm returns RESULT_OK with the extras "result" (the typed code) and "CODE_TYPE" ("1" a
 * check-report code, "2" a visit-record code, as QueryTypeActivity reads them); Back returns
 * RESULT_CANCELED. Started with extra register="1" it reads a referral code and hides the type. */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.telratra.medicalrecords.R;

public class CaptureActivity extends Activity implements View.OnClickListener {

    private EditText mCodeEdit;
    private RadioGroup mTypeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standin_capture);
        mCodeEdit = (EditText) findViewById(R.id.standin_capture_code);
        mTypeGroup = (RadioGroup) findViewById(R.id.standin_capture_type);
        if ("1".equals(getIntent().getStringExtra("register"))) {
            mCodeEdit.setHint("请输入推荐码");
            mTypeGroup.setVisibility(View.GONE);
        }
        findViewById(R.id.standin_capture_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String code = mCodeEdit.getText().toString().trim();
        // A scanner only returns once it has read something.
        if (TextUtils.isEmpty(code)) {
            mCodeEdit.setError(mCodeEdit.getHint());
            return;
        }
        Intent data = new Intent();
        data.putExtra("result", code);
        data.putExtra("CODE_TYPE",
                mTypeGroup.getCheckedRadioButtonId() == R.id.standin_capture_type_record ? "2" : "1");
        setResult(RESULT_OK, data);
        finish();
    }
}
