package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.RegisterTimeSlot;

import java.util.List;

/**
 * 右侧抽屉里的预约时段：第一行"上午/下午 时段"，第二行剩余号数或已约满
 */
public class DrawerListAdapter extends BaseAdapter {
    private final Context context;
    private final List<RegisterTimeSlot> timeSlots;

    public DrawerListAdapter(Context context, List<RegisterTimeSlot> timeSlots) {
        this.context = context;
        this.timeSlots = timeSlots;
    }

    @Override
    public int getCount() {
        return timeSlots.size();
    }

    @Override
    public Object getItem(int position) {
        return timeSlots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RegisterTimeSlot timeSlot = timeSlots.get(position);
        String period = context.getString(timeSlot.period == 1 ? R.string.am : R.string.pm);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(period + " " + timeSlot.timeRange);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(timeSlot.remainCount == 0
                ? context.getString(R.string.toast_order_full) : context.getString(R.string.remain_count, timeSlot.remainCount));
        return convertView;
    }
}
