/* Stand-in for Android-PullToRefresh's ILoadingLayout (com.handmark.pulltorefresh.library), which
 * no registry serves: the texts of the header or footer shown while pulling, as returned by
 * PullToRefreshBase.getLoadingLayoutProxy. */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** Shown while pulling, before the pull is far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while the refresh runs. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once the pull is far enough that letting go starts a refresh. */
    void setReleaseLabel(CharSequence releaseLabel);
}
