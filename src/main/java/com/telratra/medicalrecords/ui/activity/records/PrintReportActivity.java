package com.telratra.medicalrecords.ui.activity.records;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.a.d_2;
import com.b.a.b.c_2;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.image.loader.ImageLoaderHelper;
import com.telratra.medicalrecords.common.log.Logger;
import com.telratra.medicalrecords.ui.base.BaseActivity;

public class PrintReportActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "PrintReportActivity";

    private c_2 displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_print);
        ImageView imgQr = (ImageView) findViewById(R.id.img_qr_url);
        findViewById(R.id.backBtn).setOnClickListener(this);
        // Options are built once and kept in displayOptions.
        displayOptions = buildOptions(true, d_2.NONE_SAFE);
        ImageLoaderHelper.displayImage(getQrUrl(), imgQr,
                displayOptions);
    }

    private String getQrUrl() {
        // Null when the qr_url extra is absent.
        String qrUrl = getIntent().getStringExtra("qr_url");
        Logger.debug(TAG, " qrUrl : " + qrUrl);
        return qrUrl;
    }

    private c_2 buildOptions(
            boolean cacheInMemory, d_2 type) {
        // Also stores the result in displayOptions besides returning it. true selects ARGB_8888
        // and false selects RGB_565.
        displayOptions = new c_2.a_2()
                .d(true).e(true)
                .a(type)
                .a(new com.b.a.b.c.b_2(300))
                .a(cacheInMemory ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565).d();
        return displayOptions;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }
}
