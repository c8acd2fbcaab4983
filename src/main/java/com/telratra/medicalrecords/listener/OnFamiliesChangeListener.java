/*
 * Callback for a family member being added or removed, given that member.
 */
package com.telratra.medicalrecords.listener;

import com.telratra.medicalrecords.entities.Family;

public interface OnFamiliesChangeListener {
    void onAddFamilies(Family f);

    void onRemoveFamily(Family f);
}
