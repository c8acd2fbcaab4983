/*
 * Hosts a fragment that ObtainRecordFragmentFactory picks using the launching intent's label,
 * extra, from, hid, fid and max_card_num extras, and shows the label as the screen title. The back
 * button finishes the activity, and the back key is offered to the fragment first.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;

/**
 * 采集页面
 */
public class ObtainRecordActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private ObtainRecordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_obtain);
        findViewById(R.id.btn_back).setOnClickListener(this);
        initFragment();
    }

    private String getLabel() {
        return getIntent().getStringExtra("label");
    }

    private String getExtra() {
        return getIntent().getStringExtra("extra");
    }

    private String getFrom() {
        return getIntent().getStringExtra("from");
    }

    /**
     * A missing hid or fid extra comes through as -1, a missing max_card_num as 0, and missing
     * string extras as null.
     */
    private int getHospitalId() {
        return getIntent().getIntExtra("hid", -1);
    }

    private int getFolderId() {
        return getIntent().getIntExtra("fid", -1);
    }

    private int getMaxCardNum() {
        return getIntent().getIntExtra("max_card_num", 0);
    }


    /**
     * Called from onCreate after setContentView, because it needs the layout_fragment container
     * and the title view from that layout.
     */
    private void initFragment() {
        String label = getLabel();
        fragment = ObtainRecordFragmentFactory.create(label, getExtra(),
                getFrom(), getHospitalId(), getFolderId(), getMaxCardNum());
        getSupportFragmentManager().beginTransaction().add(
                R.id.layout_fragment, fragment).commit();
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(label);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true result from the fragment consumes the key; otherwise the superclass handling
            // runs.
            if (fragment.handleKeyUp(keyCode, event)) {
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
