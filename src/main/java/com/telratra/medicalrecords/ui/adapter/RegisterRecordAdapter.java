package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;

import java.util.List;

/**
 * 挂号记录：第一行医院、科室、医生，第二行就诊日期与时间
 */
public class RegisterRecordAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * 调用方的列表，updateData 往里追加
     */
    private final List<MyRegisterHospitalEntity> records;

    public RegisterRecordAdapter(Context context, List<MyRegisterHospitalEntity> records) {
        this.inflater = LayoutInflater.from(context);
        this.records = records;
    }

    /**
     * 追加一页记录并刷新
     */
    public void updateData(List<MyRegisterHospitalEntity> moreRecords) {
        records.addAll(moreRecords);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        MyRegisterHospitalEntity record = records.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(
                record.hospitalname + " " + record.departmentname + " " + record.doctorname);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(record.regdate + " " + record.regtime);
        return convertView;
    }
}
