/*
 * Binds each RegisterTimeSlot to the platform two-line row, overwriting the text the superclass
 * set with the period label, the time range and an availability string.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.RegisterTimeSlot;

import java.util.List;

/**
 * 右侧抽屉里的预约时段：第一行"上午/下午 时段"，第二行剩余号数或已约满
 */
public class DrawerListAdapter extends ArrayAdapter<RegisterTimeSlot> {

    public DrawerListAdapter(Context context, List<RegisterTimeSlot> timeSlots) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, timeSlots);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A remainCount of exactly zero shows the order-full message; any other count, e.g. 3, is
        // formatted into remain_count.
        RegisterTimeSlot timeSlot = getItem(position);
        // Only period 1 maps to the morning label; any other value, including 0, shows the
        // afternoon label.
        String period = getContext().getString(timeSlot.period == 1 ? R.string.am : R.string.pm);
        ((TextView) view.findViewById(android.R.id.text1)).setText(period + " " + timeSlot.timeRange);
        ((TextView) view.findViewById(android.R.id.text2)).setText(timeSlot.remainCount == 0
                ? getContext().getString(R.string.toast_order_full) : getContext().getString(R.string.remain_count, timeSlot.remainCount));
        return view;
    }
}
