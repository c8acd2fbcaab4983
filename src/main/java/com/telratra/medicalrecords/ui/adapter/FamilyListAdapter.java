/*
 * Backs a patient-picking list whose rows themselves finish the hosting Activity: each row's click
 * listener returns the chosen family's fid and row index as the result. The Activity reference is
 * held only until release(); after that, clicks do nothing and the list reads as empty.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.telratra.medicalrecords.entities.Family;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择就诊人：每行姓名和关系，上次选的一行打勾。点一行时把它的 "fid"（int）和
 * "position"（行号文字）作为 RESULT_OK 返回给打开本页的页面，并关闭本页。
 */
public class FamilyListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Family> families;
    /**
     * Final, so the check mark can only move by building a new adapter.
     */
    private final int selectedPosition;

    /**
     * @param selectedPosition 上次选的行，-1 为没有
     */
    public FamilyListAdapter(Activity activity, List<Family> families, int selectedPosition) {
        this.activity = activity;
        this.families = families;
        this.selectedPosition = selectedPosition;
    }

    /**
     * 页面销毁时调用，不再持有页面和列表
     */
    public void release() {
        activity = null;
        // An empty list instead of null keeps getCount and getView from failing if the list view
        // is still drawn after release.
        families = new ArrayList<Family>();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        final Family family = families.get(position);
        CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        text.setText(family.name + "（" + family.relation + "）");
        text.setChecked(position == selectedPosition);
        // A fresh listener is attached on each bind, so a recycled row always reports the family
        // and position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers a click that arrives after release.
                if (activity == null) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("fid", family.fid);
                data.putExtra("position", String.valueOf(position));
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        return convertView;
    }
}
