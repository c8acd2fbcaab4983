/*
 * Global settings shared by the screens through plain static fields, with no locking and no
 * persistence. Each new process starts from the initial values written here, and any screen can
 * read or change them at any time.
 */
package com.telratra.medicalrecords.common;

/**
 * App-wide state shared by the screens, and the address of the server.
 */
public class AppConfig {

    /**
     * Base address of the server; every RequestUrls constant builds on it. The setting
     * "medicalrecords.server" overrides the default, this machine.
     */
    public static final String REQUESTURL = System.getProperty("medicalrecords.server", "http://127.0.0.1:8089/");

    /** True from the first entry to the main screen since the app started until the gesture check. */
    public static boolean m_FIRST_TIME_SINCE_APP_START = false;
    /** True while the gesture lock has to be shown on the next check. */
    public static boolean m_NEED_GESTURE_LOCK = false;
    /** When the app last went to the background, in milliseconds. */
    public static long m_TimeRunInBackground = 0;
    /**
     * Starts false. It is changed through setM_AUTO_DOWNLOAD_PDF below.
     */
    public static boolean m_AUTO_DOWNLOAD_PDF = false;
    /**
     * Starts false, and nothing in this class ever sets it.
     */
    public static boolean m_IsAppLimited = false;
    /** 就诊人模式：1 已添加本人，2 只有亲友 */
    public static int patientMode = 0;

    /**
     * Changes only the in-memory flag. Nothing here stores it, so the next process starts with
     * false again.
     */
    public static void setM_AUTO_DOWNLOAD_PDF(boolean autoDownloadPdf) {
        m_AUTO_DOWNLOAD_PDF = autoDownloadPdf;
    }
}
