package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.MedicalCard;

import java.util.List;

/**
 * 下拉选择框里的就诊卡列表，每项显示卡号。
 */
public class MedicalCardListViewAdpter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mResource;
    private List<MedicalCard> mMedicalCards;

    /**
     * @param resource 列表项布局，卡号显示在 id 为 record_item_text 的 TextView 里
     */
    public MedicalCardListViewAdpter(Context context, int resource, List<MedicalCard> medicalCards) {
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mMedicalCards = medicalCards;
    }

    @Override
    public int getCount() {
        return mMedicalCards.size();
    }

    @Override
    public Object getItem(int position) {
        return mMedicalCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
        TextView cardNum = (TextView) convertView.findViewById(R.id.record_item_text);
        cardNum.setText(mMedicalCards.get(position).cardNum);
        return convertView;
    }
}
