/*
 * Tracks the selection by fid, not by position, so it survives reordering of the family list;
 * getSelected finds the family by scanning the list. The grid always has one more cell than there
 * are families. That last cell shows the add label, is never activated, and maps to a null item.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.Family;

import java.util.List;

/**
 * 就诊人宫格：每格一个就诊人的姓名，选中的一格高亮；最后一格是"添加就诊人"。
 */
public class PatientGridAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, not copied; changes the caller makes appear after a data-set change
     * notification.
     */
    private final List<Family> families;
    /**
     * 选中的就诊人的 fid，-1 为没有选中
     */
    private int selectedFid = -1;

    /**
     * @param selectFirst 为 true 时先选中第一个就诊人
     */
    public PatientGridAdapter(Context context, List<Family> families, boolean selectFirst) {
        this.context = context;
        this.families = families;
        if (selectFirst && !families.isEmpty()) {
            selectedFid = families.get(0).fid;
        }
    }

    /**
     * 选中的就诊人，没有选中时为 null
     */
    public Family getSelected() {
        for (Family family : families) {
            // If two families share the selected fid, the first one wins. If none has it, null is
            // returned even though selectedFid is not -1.
            if (family.fid == selectedFid) {
                return family;
            }
        }
        return null;
    }

    public void setSelected(int fid) {
        selectedFid = fid;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return families.size() + 1;
    }

    /**
     * 最后一格（添加）为 null
     */
    @Override
    public Object getItem(int position) {
        return position < families.size() ? families.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        if (position < families.size()) {
            Family family = families.get(position);
            text.setText(family.name);
            convertView.setActivated(family.fid == selectedFid);
        } else {
            text.setText(R.string.add_patient);
            // Cleared explicitly because a recycled cell may previously have shown a selected
            // family.
            convertView.setActivated(false);
        }
        return convertView;
    }
}
