/*
 * Reuses the InputTextActivity text-entry screen under the medical card number title, and copies
 * the two hospital extras it was opened with into the Intent it returns as its result.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;

import com.telratra.medicalrecords.R;

/**
 * 输入就诊卡号。打开时给的 "hospitalname"、"hospitalcode" 原样随结果返回。
 */
public class MedicalCardNumActivity extends InputTextActivity {

    @Override
    protected int getTitleRes() {
        return R.string.medical_card_num;
    }

    @Override
    protected void putResult(Intent data) {
        data.putExtra("hospitalname", getIntent().getStringExtra("hospitalname"));
        data.putExtra("hospitalcode", getIntent().getStringExtra("hospitalcode"));
    }
}
