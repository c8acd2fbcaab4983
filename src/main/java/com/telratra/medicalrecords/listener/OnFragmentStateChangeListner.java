/*
 * Callback fired on a fragment's creation and destruction, with its IncreaseFragment type and its
 * position.
 */
package com.telratra.medicalrecords.listener;

import android.support.v4.app.Fragment;

import com.telratra.medicalrecords.ui.view.IncreaseFragment;

public interface OnFragmentStateChangeListner {
    void onCreate(Fragment fragment, IncreaseFragment.Type type, int position);

    void onDestroy(Fragment fragment, IncreaseFragment.Type type, int position);
}
