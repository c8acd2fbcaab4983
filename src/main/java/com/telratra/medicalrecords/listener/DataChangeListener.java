/*
 * One callback with no arguments, so listeners must re-read the data themselves.
 */
package com.telratra.medicalrecords.listener;

/**
 * 本地保存的挂号记录变化的监听，由 ObserversManager.notifyOnDataChanged 通知
 */
public interface DataChangeListener {
    void onDataChanged();
}
