/*
 * Keeps the card list, the highlighted position and an edit flag as separate state, and getView
 * reads all three on every bind. Setters for cards and selection refresh the grid. Deletions are
 * only reported by position through CardSelectListener, so the owner must change the list and call
 * setCards.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.entities.MedicalCard;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择就诊卡的宫格：每格一张卡的卡号，选中的一格高亮。编辑模式下每格显示删除，
 * 点删除交给 CardSelectListener。
 */
public class MedicalCardGridAdapter extends BaseAdapter {

    public interface CardSelectListener {
        void onDeleteCard(int position);
    }

    private final Context context;
    private List<MedicalCard> cards = new ArrayList<MedicalCard>();
    private CardSelectListener listener;
    /**
     * -1 matches no row, so no cell is activated.
     */
    private int selectedPosition = -1;
    private boolean editMode;

    public MedicalCardGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * null 当作没有卡
     */
    public void setCards(List<MedicalCard> cards) {
        this.cards = cards == null ? new ArrayList<MedicalCard>() : cards;
        notifyDataSetChanged();
    }

    public void setCardSelectListener(CardSelectListener listener) {
        this.listener = listener;
    }

    /**
     * -1 为不选
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        // Doesn't call notifyDataSetChanged, so the delete buttons only appear or vanish once the
        // caller refreshes the grid, e.g. via setCards or setSelectedPosition.
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_medical_card_grid, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_card_num)).setText(cards.get(position).cardNum);
        // Activation drives the highlight, so it is reset on every bind; otherwise a recycled cell
        // would keep another card's state.
        convertView.setActivated(position == selectedPosition);
        View deleteView = convertView.findViewById(R.id.tv_delete);
        deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Rebound on each getView so a recycled cell reports its current position. The listener is
        // read at click time, so one set later still takes effect.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteCard(position);
                }
            }
        });
        return convertView;
    }
}
