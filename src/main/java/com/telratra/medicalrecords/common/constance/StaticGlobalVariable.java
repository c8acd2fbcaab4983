/*
 * Holds one process-wide static flag that screens read and write. It lives only as long as the
 * process.
 */
package com.telratra.medicalrecords.common.constance;

public class StaticGlobalVariable {
    /** Set when the user leaves the app from the main screen. */
    public static boolean M_Process_STOP = false;
}
