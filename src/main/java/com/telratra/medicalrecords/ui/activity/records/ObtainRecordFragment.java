package com.telratra.medicalrecords.ui.activity.records;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 采集页里的一种取报告方式，由 ObtainRecordFragmentFactory 按 label 建立，参数在 arguments 里
 * （label, extra, from, hid, fid, max_card_num）。目前只显示方式名称，还不能取报告。
 */
public class ObtainRecordFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView labelView = new TextView(inflater.getContext());
        labelView.setText(getArguments().getString("label"));
        return labelView;
    }

    /**
     * 返回键先交给本页；返回 true 表示已处理，页面不再关闭
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
