/*
 * ID-number form: sends the input as "cid" and pre-fills the chosen person's stored ID number.
 */
package com.telratra.medicalrecords.ui.activity.records;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.Family;

/**
 * 身份证查报告：就诊人的身份证号码（先填上存着的），查出本医院为他出具的全部报告
 */
public class IdCardObtainFragment extends ObtainRecordFragment {

    @Override
    protected String paramName() {
        return "cid";
    }

    @Override
    protected int hintRes() {
        return R.string.obtain_hint_sfz;
    }

    @Override
    protected String initialValue() {
        Family person = getPerson();
        // No chosen person and a person without a stored number both give an empty box.
        return person == null || person.cid == null ? "" : person.cid;
    }
}
