/*
 * Input screen for the real name, using the base class's default check, which rejects only empty
 * input.
 */
package com.telratra.medicalrecords.ui.activity.user;

import com.telratra.medicalrecords.R;

/**
 * 输入就诊人的真实姓名，长度由调用方校验
 */
public class InputNameActivity extends InputTextActivity {

    @Override
    protected int getTitleRes() {
        return R.string.input_real_name;
    }
}
