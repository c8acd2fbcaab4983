/*
 * Renders comments in the platform's two-line list item: the superclass supplies the row, then
 * both lines are overwritten from the comment's fields.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telratra.medicalrecords.entities.Comment;

import java.util.List;

/**
 * 医生评价列表：第一行评价人、星级和时间，第二行评价内容
 */
public class CommentAdapter extends ArrayAdapter<Comment> {

    public CommentAdapter(Context context, List<Comment> comments) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, comments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Comment comment = getItem(position);
        StringBuilder stars = new StringBuilder();
        // Adds one ★ per point of star, so star 3 gives ★★★. Zero or a negative value leaves the
        // stars empty, which leaves two spaces between name and time.
        for (int i = 0; i < comment.star; i++) {
            stars.append('★');
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(comment.name + " " + stars + " " + comment.createTime);
        ((TextView) view.findViewById(android.R.id.text2)).setText(comment.remark);
        return view;
    }
}
