/*
 * Callback whose result is one of the four constants below, 0 to 3.
 */
package com.telratra.medicalrecords.listener;

public interface OnObtainRecordResultListner {
    int NOT_EXSIST_HISTORY = 0;
    int EXSIST_HISTORY = 1;
    int GET_SUCCESS = 2;
    int GET_ERROR = 3;

    void onObtainRecordResult(int result);
}
