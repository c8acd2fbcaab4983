/*
 * Check-number form: sends the input as "checknum" with its own hint and starts empty through the
 * inherited initialValue.
 */
package com.telratra.medicalrecords.ui.activity.records;

import com.telratra.medicalrecords.R;

/**
 * 检查单号查报告：填检查单上的单号
 */
public class CheckNumObtainFragment extends ObtainRecordFragment {

    @Override
    protected String paramName() {
        return "checknum";
    }

    @Override
    protected int hintRes() {
        return R.string.obtain_hint_check_num;
    }
}
