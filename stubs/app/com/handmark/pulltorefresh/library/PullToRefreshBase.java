/* Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library),
 * which no registry serves: a vertical LinearLayout holding a header text, the refreshable view
 * and a footer text. When the refreshable view is at its top (or bottom) and the Mode allows it,
 * a drag down (or up) is taken over: the header (or footer) grows with the pull and shows the pull
 * label, then the release label once the pull reaches 64dp; letting go there starts a refresh
 * (refreshing label, listener called), letting go earlier hides it again. onRefreshComplete ends
 * the refresh; the header or footer stays shown until the next turn of the UI thread's queue. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode also has DISABLED and MANUAL_REFRESH_ONLY, which this stub does not
     * offer, so pulling cannot be switched off through setMode here.
     */
    public enum Mode {
        /** Pull down at the top only (the default). */
        PULL_FROM_START,
        /** Pull up at the bottom only. */
        PULL_FROM_END,
        BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The header or footer grows by half the finger's travel. */
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mScrollingWhileRefreshingEnabled;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    /** The header or footer being pulled, null when no pull is going on. */
    private LoadingLayout mPulling;
    private float mInitialY;

    /**
     * Layout attributes such as ptrMode are not read here, unlike the library, which takes the
     * mode and the header and footer styling from the XML attributes; in this stub the mode only
     * changes through setMode.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        mHeaderLayout = new LoadingLayout(context, "下拉刷新", "松开刷新", "正在刷新...");
        mFooterLayout = new LoadingLayout(context, "上拉加载更多", "松开加载更多", "正在加载...");
        mRefreshableView = createRefreshableView(context);
        addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Makes the view that is scrolled and refreshed. */
    protected abstract T createRefreshableView(Context context);

    /** Whether the refreshable view shows its very top, so a drag down may start a pull. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its very bottom, so a drag up may start a pull. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    /** Whether the refreshable view may be scrolled while a refresh runs (default false). */
    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    /** Replaces any OnRefreshListener2. */
    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    /** Replaces any OnRefreshListener. */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** The texts of the header (includeStart) and/or the footer (includeEnd). */
    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                if (includeStart) mHeaderLayout.setLabels(pullLabel, null, null);
                if (includeEnd) mFooterLayout.setLabels(pullLabel, null, null);
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                if (includeStart) mHeaderLayout.setLabels(null, null, refreshingLabel);
                if (includeEnd) mFooterLayout.setLabels(null, null, refreshingLabel);
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                if (includeStart) mHeaderLayout.setLabels(null, releaseLabel, null);
                if (includeEnd) mFooterLayout.setLabels(null, releaseLabel, null);
            }
        };
    }

    /** Whether the header (pull from the top) is on screen. */
    public final boolean isHeaderShown() {
        return mHeaderLayout.getVisibility() == View.VISIBLE;
    }

    /** Whether the footer (pull from the bottom) is on screen. */
    public final boolean isFooterShown() {
        return mFooterLayout.getVisibility() == View.VISIBLE;
    }

    /** Ends the running refresh; the header or footer is hidden on the next turn of the UI queue. */
    public final void onRefreshComplete() {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        post(new Runnable() {
            @Override
            public void run() {
                // A new pull or refresh may have started meanwhile.
                if (!mRefreshing && mPulling == null) {
                    mHeaderLayout.hide();
                    mFooterLayout.hide();
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return !mScrollingWhileRefreshingEnabled;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mPulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                return startPull(ev.getY() - mInitialY);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return !mScrollingWhileRefreshingEnabled;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached here when the refreshable view did not take the touch, e.g. an empty list.
                mInitialY = ev.getY();
                mPulling = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                if (mPulling == null && !startPull(dy)) {
                    return true;
                }
                float distance = Math.max(0f, (mPulling == mHeaderLayout ? dy : -dy) / FRICTION);
                mPulling.showPull((int) distance, distance >= mRefreshDistance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling != null) {
                    LoadingLayout pulled = mPulling;
                    mPulling = null;
                    if (pulled.isReleaseReady()) {
                        startRefresh(pulled);
                    } else {
                        pulled.hide();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Starts a pull for a drag of dy from the touch-down point if the Mode and the view allow it. */
    private boolean startPull(float dy) {
        if (dy > mTouchSlop && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
            mPulling = mHeaderLayout;
        } else if (dy < -mTouchSlop && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
            mPulling = mFooterLayout;
        }
        return mPulling != null;
    }

    private void startRefresh(LoadingLayout layout) {
        mRefreshing = true;
        layout.showRefreshing();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (layout == mHeaderLayout) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** The header or footer: one line of text whose height follows the pull. */
    private static class LoadingLayout extends TextView {

        private CharSequence mPullLabel;
        private CharSequence mReleaseLabel;
        private CharSequence mRefreshingLabel;
        private boolean mReleaseReady;
        private boolean mShowingRefreshing;

        LoadingLayout(Context context, CharSequence pull, CharSequence release, CharSequence refreshing) {
            super(context);
            mPullLabel = pull;
            mReleaseLabel = release;
            mRefreshingLabel = refreshing;
            setGravity(Gravity.CENTER);
            setVisibility(View.GONE);
        }

        /** Sets the labels that are not null. */
        void setLabels(CharSequence pull, CharSequence release, CharSequence refreshing) {
            if (pull != null) mPullLabel = pull;
            if (release != null) mReleaseLabel = release;
            if (refreshing != null) mRefreshingLabel = refreshing;
            updateText();
        }

        void showPull(int height, boolean releaseReady) {
            mReleaseReady = releaseReady;
            mShowingRefreshing = false;
            setHeight(height, View.VISIBLE);
            updateText();
        }

        void showRefreshing() {
            mShowingRefreshing = true;
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT, View.VISIBLE);
            updateText();
        }

        void hide() {
            mReleaseReady = false;
            mShowingRefreshing = false;
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT, View.GONE);
            updateText();
        }

        boolean isReleaseReady() {
            return mReleaseReady;
        }

        private void setHeight(int height, int visibility) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && lp.height != height) {
                lp.height = height;
                setLayoutParams(lp);
            }
            setVisibility(visibility);
        }

        private void updateText() {
            setText(mShowingRefreshing ? mRefreshingLabel : mReleaseReady ? mReleaseLabel : mPullLabel);
        }
    }
}
