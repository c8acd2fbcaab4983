/*
 * Fixed relative paths for the app's logs. The crash trace file sits inside the log folder.
 */
package com.telratra.medicalrecords.common.constance;

public class Constant {
    /** Log folder and crash log, under the external storage folder. */
    public static final String SD_LOG_INFO_PATH = "/YiBanEr";
    public static final String SD_LOG_EXIT_ERROR_PATH = "/YiBanEr/yiban_serious_err_info_trace.log";
}
