package com.telratra.medicalrecords.listener;

/**
 * 保单收藏类
 */
public interface OnCollectionListener {
    /**
     * isSucess gives the outcome; msg carries the accompanying message text.
     */
    void onCollected(boolean isSucess, String msg);
}
