/* Stand-in for Android-PullToRefresh's PullToRefreshScrollView (com.handmark.pulltorefresh.library),
 * which no registry serves: PullToRefreshBase around a ScrollView. The views given inside it in a
 * layout go into the ScrollView. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    /** Set once the header, ScrollView and footer are in place. */
    private boolean built;

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        built = true;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (built) {
            getRefreshableView().addView(child, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView sv = getRefreshableView();
        View child = sv.getChildAt(0);
        // With no child this stub reports the bottom as reached, so a pull up can start, unlike
        // the library, which returns false there.
        return child == null || sv.getScrollY() >= child.getHeight() - sv.getHeight();
    }
}
