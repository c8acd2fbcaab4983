/*
 * Lists a doctor's schedule entries and forwards row clicks straight to the listener given at
 * construction, passing the clicked view, the row index as the id and the Schedule itself.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.Schedule;

import java.util.List;

/**
 * 医生出诊安排，每行"日期 上午/下午"；点击一行交给 OnScheduleClickListener
 */
public class ScheduleAdapter extends BaseAdapter {

    public interface OnScheduleClickListener {
        /**
         * @param id 行号
         */
        void onScheduleClick(View view, long id, Schedule schedule);
    }

    private final Context context;
    private final List<Schedule> schedules;
    /**
     * Must not be null: onClick calls it without a check.
     */
    private final OnScheduleClickListener listener;

    public ScheduleAdapter(Context context, List<Schedule> schedules, OnScheduleClickListener listener) {
        this.context = context;
        this.schedules = schedules;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final Schedule schedule = schedules.get(position);
        // Period 1 gets the morning label; every other value gets the afternoon label.
        String period = context.getString(schedule.period == 1 ? R.string.am : R.string.pm);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(schedule.date + " " + period);
        // Replacing the listener on each bind keeps a recycled row pointing at its current
        // position and schedule.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position widens from int to the long id parameter, so the id here is the same
                // value getItemId returns.
                listener.onScheduleClick(v, position, schedule);
            }
        });
        return convertView;
    }
}
