/*
 * Shows one registration record as a single block of text. The eleven extras are read as strings
 * and substituted, in order, into the register_detail_content format string inside the shared text
 * page layout.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 一次挂号的详情。各项来自 extras：reserveid, realname, password, hospitalname, departmentname,
 * doctorname, doctorrank, isexpert, regdate, regtime, treatmentnotice。
 */
public class MyRegisterDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        Utils.goBack(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.register_detail);
        // With no extras at all an empty Bundle is used, so every field falls back to an empty
        // string. The argument order below must match the placeholders of register_detail_content.
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        ((TextView) findViewById(R.id.tv_content)).setText(getString(R.string.register_detail_content,
                b.getString("reserveid", ""), b.getString("realname", ""), b.getString("password", ""),
                b.getString("hospitalname", ""), b.getString("departmentname", ""),
                b.getString("doctorname", ""), b.getString("doctorrank", ""), b.getString("isexpert", ""),
                b.getString("regdate", ""), b.getString("regtime", ""), b.getString("treatmentnotice", "")));
    }
}
