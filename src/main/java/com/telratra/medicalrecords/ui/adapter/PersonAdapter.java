/*
 * Shows family names in checkable rows, marking at most the one row whose index equals
 * selectedPosition. The selection is kept by index, so it refers to whatever family sits at that
 * index.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.telratra.medicalrecords.entities.Family;

import java.util.List;

/**
 * 就诊人列表，选中的一行打勾
 */
public class PersonAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Family> families;
    private int selectedPosition;

    /**
     * @param selectedPosition 选中的行，-1 为没有
     */
    public PersonAdapter(Context context, List<Family> families, int selectedPosition) {
        this.inflater = LayoutInflater.from(context);
        this.families = families;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Only stores the index; the check mark moves after the caller calls notifyDataSetChanged.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return families.size();
    }

    @Override
    public Object getItem(int position) {
        return families.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        text.setText(families.get(position).name);
        // Set on every bind, which clears the mark on recycled rows; -1 or an index past the end
        // checks nothing.
        text.setChecked(position == selectedPosition);
        return convertView;
    }
}
