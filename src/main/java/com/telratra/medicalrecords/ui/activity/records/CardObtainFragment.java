/*
 * Card-number form: sends the input as "medicalnum" and pre-fills a stored card for the chosen
 * person and the chosen hospital.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.database.DatabaseUtils;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;

/**
 * 就诊卡查报告：填就诊人在本医院的就诊卡号，有存过的卡时先填上
 */
public class CardObtainFragment extends ObtainRecordFragment {

    @Override
    protected String paramName() {
        return "medicalnum";
    }

    @Override
    protected int hintRes() {
        return R.string.obtain_hint_card;
    }

    @Override
    protected String initialValue() {
        Hospital hospital = getHospital();
        // The hospital code is a string, so it is escaped with sqlEscapeString, while fid is an
        // int and is appended directly. With no hospital or no matching card, the box starts
        // empty.
        MedicalCard card = hospital == null ? null : MedicalCardDbHelper.selecte(getActivity(), "subjection="
                + getArguments().getInt("fid") + " AND hospitalCode=" + DatabaseUtils.sqlEscapeString(hospital.code), null, false);
        return card == null ? "" : card.cardNum;
    }
}
