/*
 * Feeds hospitals to a dropdown using a caller-supplied row layout, which must contain a TextView
 * with id record_item_text. The superclass fills that view, and getView replaces the text with the
 * hospital's name.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.Hospital;

import java.util.List;

/**
 * 下拉选择框里的医院列表，每项显示医院名称。
 */
public class HospitalListViewAdpter extends ArrayAdapter<Hospital> {

    public HospitalListViewAdpter(Context context, int resource, List<Hospital> hospitals) {
        super(context, resource, R.id.record_item_text, hospitals);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.record_item_text)).setText(getItem(position).name);
        return view;
    }
}
