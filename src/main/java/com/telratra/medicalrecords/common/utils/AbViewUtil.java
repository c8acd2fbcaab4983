/*
 * Fixes a list or grid to the full height of its content, so every item shows inside a scrolling
 * parent. It asks the adapter for every item, measures each one, adds up the tallest item of each
 * row, then adds the row spacing and the vertical padding.
 */
package com.telratra.medicalrecords.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * View 尺寸工具。
 */
public class AbViewUtil {

    /**
     * 按内容把列表或网格的高度设成能放下全部项，用于嵌在可滚动布局里的 GridView/ListView。
     * 每行高度取该行最高的一项，行间加 verticalSpacing，再加上下内边距。
     *
     * @param absListView     列表或网格，需已设置适配器
     * @param numColumns      列数，ListView 传 1
     * @param verticalSpacing 行间距（像素）
     */
    public static void setAbsListViewHeight(AbsListView absListView, int numColumns, int verticalSpacing) {
        ListAdapter adapter = absListView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Rounds up when dividing. For example, 7 items in 3 columns give (7 + 2) / 3 = 3 rows. An
        // empty adapter gives 0 rows, so the height is just the padding.
        int rows = (count + numColumns - 1) / numColumns;
        // 已知宽度时按列宽量子项，否则不限宽
        int columnWidth = (absListView.getWidth() - absListView.getPaddingLeft() - absListView.getPaddingRight()) / numColumns;
        int widthSpec = columnWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        for (int row = 0; row < rows; row++) {
            int rowHeight = 0;
            for (int i = row * numColumns; i < Math.min(count, (row + 1) * numColumns); i++) {
                // A new view is built for every item on each call, because convertView is null.
                View item = adapter.getView(i, null, absListView);
                if (item == null) {
                    continue;
                }
                item.measure(widthSpec, heightSpec);
                rowHeight = Math.max(rowHeight, item.getMeasuredHeight());
            }
            totalHeight += rowHeight;
        }
        // Spacing goes only between rows. For example, rows of 100, 120 and 80 px with 10 px
        // spacing and 8 px padding top and bottom give 300 + 20 + 16 = 336.
        if (rows > 1) {
            totalHeight += verticalSpacing * (rows - 1);
        }
        totalHeight += absListView.getPaddingTop() + absListView.getPaddingBottom();

        // The view must already have LayoutParams, from a parent or set directly. setLayoutParams
        // then asks for a new layout with the new height.
        ViewGroup.LayoutParams params = absListView.getLayoutParams();
        params.height = totalHeight;
        absListView.setLayoutParams(params);
    }
}
