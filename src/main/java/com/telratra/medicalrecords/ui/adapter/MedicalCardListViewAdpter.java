/*
 * Feeds medical cards to a dropdown with a caller-supplied row layout that must hold a TextView
 * with id record_item_text. After the superclass fills it, getView overwrites the text with the
 * card's cardNum.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.MedicalCard;

import java.util.List;

/**
 * 下拉选择框里的就诊卡列表，每项显示卡号。
 */
public class MedicalCardListViewAdpter extends ArrayAdapter<MedicalCard> {

    public MedicalCardListViewAdpter(Context context, int resource, List<MedicalCard> medicalCards) {
        super(context, resource, R.id.record_item_text, medicalCards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.record_item_text)).setText(getItem(position).cardNum);
        return view;
    }
}
