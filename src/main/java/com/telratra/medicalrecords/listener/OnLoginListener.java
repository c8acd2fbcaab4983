/*
 * Callback pair for login and logout events, without arguments.
 */
package com.telratra.medicalrecords.listener;

public interface OnLoginListener {
    void onLogin();

    void onLogout();
}
