/*
 * Callback for an item being removed from or added to a medical detail.
 */
package com.telratra.medicalrecords.listener;

public interface OnMedicalDetailChangedListener {
    void onDetailItemRemove();

    void onDetailItemAdd();
}
