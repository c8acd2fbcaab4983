package com.telratra.medicalrecords.ui.activity.records;

import android.os.Bundle;

/**
 * 按取报告方式建立采集页的内容
 */
public class ObtainRecordFragmentFactory {

    public static ObtainRecordFragment create(String label, String extra, String from, int hid, int fid, int maxCardNum) {
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("extra", extra);
        args.putString("from", from);
        args.putInt("hid", hid);
        args.putInt("fid", fid);
        args.putInt("max_card_num", maxCardNum);
        ObtainRecordFragment fragment = new ObtainRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
