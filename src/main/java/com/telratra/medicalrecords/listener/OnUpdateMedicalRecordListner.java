/*
 * Callback that hands over the medical record that was updated.
 */
package com.telratra.medicalrecords.listener;

import com.telratra.medicalrecords.entities.MedicalLRecord;

public interface OnUpdateMedicalRecordListner {
    void onUpdateMedicalRecords(MedicalLRecord medicalRecord);
}
