/*
 * Callback that reports a selected item as a string.
 */
package com.telratra.medicalrecords.listener;

public interface OnFragmentItemSelectedListner {
    void onItemSeleted(String item);
}
