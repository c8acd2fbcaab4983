/*
 * Report lookup by barcode. The value is sent as "barcode" and is prefilled with the scanned code
 * passed in "extra", which the user can still edit.
 */
package com.telratra.medicalrecords.ui.activity.records;

import com.telratra.medicalrecords.R;

/**
 * 扫码查报告：扫到的报告条码（extra）先填上，也可以手输
 */
public class ScanObtainFragment extends ObtainRecordFragment {

    @Override
    protected String paramName() {
        return "barcode";
    }

    @Override
    protected int hintRes() {
        return R.string.obtain_hint_barcode;
    }

    @Override
    protected String initialValue() {
        // "extra" is null when the screen opens without a scan, and the field then starts empty.
        String code = getArguments().getString("extra");
        return code == null ? "" : code;
    }
}
