/*
 * Shows fixed instructions for self-service report printing. The title and the body both come from
 * string resources on the shared text-page layout, and no extras are read.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 自助打印报告的使用说明
 */
public class InstructionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the doctor text screens, but nothing here comes from the intent.
        setContentView(R.layout.activity_text_page);
        Utils.goBack(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.print_instructions_title);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.print_instructions);
    }
}
