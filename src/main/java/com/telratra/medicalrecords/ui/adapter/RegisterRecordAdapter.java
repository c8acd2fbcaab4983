/*
 * Lists registration records in the platform's two-line row and grows page by page through
 * updateData. updateData appends via ArrayAdapter.addAll, which refreshes the list while
 * notifyOnChange is left at its default.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;

import java.util.List;

/**
 * 挂号记录：第一行医院、科室、医生，第二行就诊日期与时间
 */
public class RegisterRecordAdapter extends ArrayAdapter<MyRegisterHospitalEntity> {

    public RegisterRecordAdapter(Context context, List<MyRegisterHospitalEntity> records) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, records);
    }

    /**
     * 追加一页记录并刷新
     */
    public void updateData(List<MyRegisterHospitalEntity> moreRecords) {
        addAll(moreRecords);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass picks or reuses the row and sets text1 from toString; both lines are then
        // overwritten, so toString never shows. Null fields print as "null".
        View view = super.getView(position, convertView, parent);
        MyRegisterHospitalEntity record = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                record.hospitalname + " " + record.departmentname + " " + record.doctorname);
        ((TextView) view.findViewById(android.R.id.text2)).setText(record.regdate + " " + record.regtime);
        return view;
    }
}
