/*
 * Lays every adapter item out as a child in one left-to-right row and scrolls that row sideways
 * with scrollTo, so children keep their unscrolled positions and only the view's scrollX moves. A
 * data change sets mDataChanged, and the next measure consumes it by rebuilding the children in
 * fillChildren; measure also records mContentWidth, which bounds every scroll through getMaxScroll
 * and clampScroll. All touch events pass through dispatchTouchEvent into one GestureDetector. A
 * mostly horizontal drag sets mIsDragging, which makes onInterceptTouchEvent take the rest of the
 * gesture from the children, and a fling runs on the OverScroller that computeScroll steps each
 * frame.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * 横向列表：把适配器的每一项从左到右排成一行，内容比控件宽时可左右拖动和快速滑动。
 * Every item of the adapter is kept as a child (attachment rows hold only a few thumbnails), so
 * the first visible position is always 0 and a child's index is its adapter position. A tap on an
 * item goes to the OnItemClickListener through performItemClick.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by the observer and cleared only by fillChildren. Both onMeasure and onLayout check it,
     * so a change that lands between the two passes is still picked up before the children are
     * placed.
     */
    private boolean mDataChanged;
    /** Total width of the laid-out children, without padding. */
    private int mContentWidth;
    /**
     * True from the first scroll step that is more horizontal than vertical until the gesture's UP
     * or CANCEL; while it is true, onInterceptTouchEvent takes the gesture from the children.
     */
    private boolean mIsDragging;
    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;

    /**
     * Registered on the current adapter by setAdapter. A change or an invalidation only marks the
     * children stale and asks for a new layout; the rebuild itself happens on the next measure.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is, and returning true keeps the
                // detector tracking the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A vertical drag never starts dragging, so an enclosing vertical list can still
                // scroll. Once dragging has started, it stays on for the rest of the gesture even
                // if the finger turns vertical.
                if (!mIsDragging && Math.abs(distanceX) > Math.abs(distanceY)) {
                    mIsDragging = true;
                    // 横向拖动时不让外层列表抢走触摸事件
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mIsDragging) {
                    // distanceX is the old position minus the new one. Moving the finger 30 px
                    // left gives 30, so scrollX goes from 100 to 130, and clampScroll then keeps
                    // it within 0 to getMaxScroll.
                    scrollTo(clampScroll(getScrollX() + Math.round(distanceX)), 0);
                }
                return mIsDragging;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling, which has a negative
                // velocityX, must raise scrollX. The fling is bounded to 0 through getMaxScroll,
                // and postInvalidate starts the computeScroll loop.
                mScroller.fling(getScrollX(), 0, -Math.round(velocityX), 0, 0, getMaxScroll(), 0, 0);
                postInvalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit at unscrolled coordinates, so the touch x is shifted by scrollX: a
                // tap at x 50 with scrollX 200 hits content x 250. y needs no shift because the
                // vertical scroll is always 0.
                int x = Math.round(e.getX()) + getScrollX();
                int y = Math.round(e.getY());
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        // The child index is passed as the adapter position.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
        // With long press turned off, holding a finger still before moving does not stop the
        // gesture's scroll events.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaching the observer stops the old adapter's notifications from reaching this
            // view.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // The old children are removed here so that fillChildren cannot hand the old adapter's
        // views to the new adapter as convertView.
        removeAllViewsInLayout();
        scrollTo(0, 0);
        // Goes through the observer path to mark the data changed and request a layout, which is
        // where the new children get built.
        mDataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at the position starts at the left edge.
     */
    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored. The child's left edge minus the padding is the
        // scrollX that brings it to the left edge; that value is clamped, so the last items may
        // stop short of the edge.
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clampScroll(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Re-creates the children from the adapter, handing each old child back as convertView.
     */
    private void fillChildren() {
        // Keeps the current children by index, so item i is offered its previous view as
        // convertView.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            // A null view is skipped, and no child is left for that position.
            if (child == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            // addViewInLayout adds the child without requesting another layout, which matters
            // because this runs inside onMeasure.
            addViewInLayout(child, -1, params, true);
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            fillChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // A child without a fixed width gets an UNSPECIFIED spec and takes its natural width,
            // since the row scrolls rather than squeezing its items. Heights follow the parent's
            // spec minus the vertical padding.
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        mContentWidth = contentWidth;
        // Example: three 120 px children with 8 px of padding on each side in an exact 300 px spec
        // give mContentWidth 360 and a width of 300, so getMaxScroll is 360 + 16 - 300 = 76.
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDataChanged) {
            // Data changed after the last measure: measure again before laying out.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        // Children are placed edge to edge from the left padding, with no gap, each at its
        // measured size.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // 数据变少后不能停在内容之外
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int getMaxScroll() {
        // Zero whenever the content plus padding fits in the view's width, which pins the scroll
        // at 0.
        return Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, getMaxScroll()));
    }

    @Override
    public void computeScroll() {
        // Runs while the view draws. While the fling lasts, each frame moves scrollX to the
        // scroller's position and posts another invalidate; the loop stops once
        // computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(clampScroll(mScroller.getCurrX()), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is seen once here, whether a child or this view ends up handling it.
        mGestureDetector.onTouchEvent(ev);
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        // mIsDragging is cleared only after the event has been dispatched, so
        // onInterceptTouchEvent still sees it during the final UP.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsDragging = false;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a child has received the DOWN, returning true here sends that child a CANCEL and
        // routes the rest of the gesture to this view.
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event, DOWN included, keeps this view the target of the gesture even when
        // no child takes it. That way MOVE events keep reaching dispatchTouchEvent and the
        // detector.
        return true;
    }
}
