package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.BloodType;

import java.util.List;

/**
 * 血型列表，每行一个血型名称
 */
public class BloodTypeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<BloodType> bloodTypes;

    public BloodTypeAdapter(Context context, List<BloodType> bloodTypes) {
        this.inflater = LayoutInflater.from(context);
        this.bloodTypes = bloodTypes;
    }

    @Override
    public int getCount() {
        return bloodTypes == null ? 0 : bloodTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return bloodTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(bloodTypes.get(position).name);
        return convertView;
    }
}
