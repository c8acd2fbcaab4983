/*
 * Input screen for an ID card number. It accepts only text that Utils.isValidIdCard approves.
 */
package com.telratra.medicalrecords.ui.activity.user;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;

/**
 * 输入身份证号，只接受合格的号码
 */
public class InputSFZNumActivity extends InputTextActivity {

    @Override
    protected int getTitleRes() {
        return R.string.input_sfz_num;
    }

    @Override
    protected int check(String text) {
        // 0 accepts the input. Otherwise toast_ID_error is shown and the screen stays open.
        return Utils.isValidIdCard(text) ? 0 : R.string.toast_ID_error;
    }
}
