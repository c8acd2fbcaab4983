/*
 * Lists blood types in the platform's one-line list item. The superclass binds or reuses the row
 * view, and getView then replaces its text with the item's name field instead of its toString.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.BloodType;

import java.util.List;

/**
 * 血型列表，每行一个血型名称
 */
public class BloodTypeAdapter extends ArrayAdapter<BloodType> {

    public BloodTypeAdapter(Context context, List<BloodType> bloodTypes) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, bloodTypes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).name);
        return view;
    }
}
