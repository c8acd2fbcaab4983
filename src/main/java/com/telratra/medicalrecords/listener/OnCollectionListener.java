package com.telratra.medicalrecords.listener;

/**
 * 保单收藏类
 */
public interface OnCollectionListener {
    /**
     * isCollected: followed or unfollowed; pid: the id of what was followed (a doctor's id).
     */
    void onCollected(boolean isCollected, String pid);
}
