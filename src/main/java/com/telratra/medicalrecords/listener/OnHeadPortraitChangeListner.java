/*
 * Callback that passes the new head portrait value as a string.
 */
package com.telratra.medicalrecords.listener;

public interface OnHeadPortraitChangeListner {
    void onChanged(String headPortrait);
}
