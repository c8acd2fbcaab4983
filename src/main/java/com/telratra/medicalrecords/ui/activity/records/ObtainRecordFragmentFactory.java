/*
 * Builds the input fragment for one way of fetching a report. Every fragment gets the same
 * argument bundle, and the concrete subclass is chosen by comparing the label with localized
 * strings. A label that matches none of them gets the plain base fragment.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Context;
import android.os.Bundle;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.ui.MyApplication;

/**
 * 按查报告页的取报告方式（label）建立采集页的内容：就诊卡、手机号、身份证、检查单号、扫码；
 * 其他的 label（病历报告、报告提醒）只显示方式名称。
 */
public class ObtainRecordFragmentFactory {

    /**
     * The keys stored here are the ones the fragments read back, for example "extra" in
     * ScanObtainFragment. The labels are looked up through the application context, so they follow
     * its current string resources.
     */
    public static ObtainRecordFragment create(String label, String extra, String from, int hid, int fid, int maxCardNum) {
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("extra", extra);
        args.putString("from", from);
        args.putInt("hid", hid);
        args.putInt("fid", fid);
        args.putInt("max_card_num", maxCardNum);
        Context context = MyApplication.getM_Context();
        ObtainRecordFragment fragment;
        // The resource string is the receiver of equals, so a null label matches nothing and falls
        // through to the base fragment.
        if (context.getString(R.string.report_medical_card).equals(label)) {
            fragment = new CardObtainFragment();
        } else if (context.getString(R.string.report_phone_scan).equals(label)) {
            fragment = new PhoneObtainFragment();
        } else if (context.getString(R.string.report_sfz_card).equals(label)) {
            fragment = new IdCardObtainFragment();
        } else if (context.getString(R.string.check_num_report).equals(label)) {
            fragment = new CheckNumObtainFragment();
        } else if (context.getString(R.string.report_scan).equals(label)) {
            fragment = new ScanObtainFragment();
        } else {
            fragment = new ObtainRecordFragment();
        }
        // The arguments are attached here, before the fragment is returned, so every caller gets a
        // fragment with its bundle already set.
        fragment.setArguments(args);
        return fragment;
    }
}
