/*
 * Pairs one medical record with its attachment list. The constructor keeps both references as
 * passed, so the list is shared with the caller.
 */
package com.telratra.medicalrecords.entities;

import java.util.List;

public class Medical {

    public MedicalLRecord medicalLRecord;

    public List<MedicalRecordAttach> medicalRecordAttaches;


    public Medical(MedicalLRecord medicalLRecord, List<MedicalRecordAttach> medicalRecordAttaches) {
        this.medicalLRecord = medicalLRecord;
        this.medicalRecordAttaches = medicalRecordAttaches;

    }
}
