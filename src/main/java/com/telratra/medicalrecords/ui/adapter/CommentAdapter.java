package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.Comment;

import java.util.List;

/**
 * 医生评价列表：第一行评价人、星级和时间，第二行评价内容
 */
public class CommentAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Comment> comments;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.inflater = LayoutInflater.from(context);
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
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
        Comment comment = comments.get(position);
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < comment.star; i++) {
            stars.append('★');
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(comment.name + " " + stars + " " + comment.createTime);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(comment.remark);
        return convertView;
    }
}
