/*
 * Displays a QR code image that Universal Image Loader fetches from the URL in the qr_url extra,
 * and finishes on the back button. onCreate builds the display options once and hands the URL, the
 * ImageView and the options to ImageloaderHelper.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.ui.base.BaseActivity;

public class PrintReportActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "PrintReportActivity";

    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_print);
        ImageView imgQr = (ImageView) findViewById(R.id.img_qr_url);
        findViewById(R.id.backBtn).setOnClickListener(this);
        // Requests ARGB_8888, which keeps more colour precision than RGB_565 at twice the memory
        // per pixel.
        displayOptions = buildOptions(true, ImageScaleType.NONE_SAFE);
        ImageloaderHelper.display(getQrUrl(), imgQr,
                displayOptions);
    }

    private String getQrUrl() {
        // Null when the extra is missing; it is logged before being used.
        String qrUrl = getIntent().getStringExtra("qr_url");
        LogManager.d(TAG, " qrUrl : " + qrUrl);
        return qrUrl;
    }

    private DisplayImageOptions buildOptions(
            boolean useArgb8888, ImageScaleType type) {
        // The options cache on disk, honour EXIF orientation and fade the image in over 300 ms.
        // The result is stored in the field as well as returned.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(type)
                .displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(useArgb8888 ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565).build();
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
