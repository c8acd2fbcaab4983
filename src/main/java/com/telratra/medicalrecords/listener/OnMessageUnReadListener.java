/*
 * Callback signalled when the unread-message work completes, with no result.
 */
package com.telratra.medicalrecords.listener;

public interface OnMessageUnReadListener {
    void onMessageUnReadComplete();
}
