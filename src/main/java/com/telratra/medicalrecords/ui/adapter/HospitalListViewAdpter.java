package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.Hospital;

import java.util.List;

/**
 * 下拉选择框里的医院列表，每项显示医院名称。
 */
public class HospitalListViewAdpter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mResource;
    private List<Hospital> mHospitals;

    /**
     * @param resource 列表项布局，名称显示在 id 为 record_item_text 的 TextView 里
     */
    public HospitalListViewAdpter(Context context, int resource, List<Hospital> hospitals) {
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHospitals = hospitals;
    }

    @Override
    public int getCount() {
        return mHospitals.size();
    }

    @Override
    public Object getItem(int position) {
        return mHospitals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.record_item_text);
        name.setText(mHospitals.get(position).name);
        return convertView;
    }
}
