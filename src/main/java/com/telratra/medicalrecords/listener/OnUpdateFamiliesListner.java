/*
 * Callback asking a listener to update its families, with no arguments.
 */
package com.telratra.medicalrecords.listener;

public interface OnUpdateFamiliesListner {
    void onUpdateFamilies();
}
