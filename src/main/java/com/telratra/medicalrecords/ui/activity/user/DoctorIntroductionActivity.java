/*
 * Shows a doctor's full introduction, passed as the "intro" extra, under a fixed title on the
 * shared text-page layout. If the extra is missing, the text area stays empty.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 医生简介全文，内容来自 "intro"
 */
public class DoctorIntroductionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the specialty and instructions screens; only the title and the
        // body differ.
        setContentView(R.layout.activity_text_page);
        Utils.goBack(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.doctor_intro);
        ((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("intro"));
    }
}
