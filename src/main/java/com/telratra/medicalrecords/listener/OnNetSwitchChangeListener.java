/*
 * Callback that reports whether a network switch is now enabled.
 */
package com.telratra.medicalrecords.listener;

public interface OnNetSwitchChangeListener {
    void onSwitchChange(boolean enable);
}
