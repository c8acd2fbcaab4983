/* Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics), which no registry serves: an
 * analytics service is outside this app, so this is a plain stand-in that lets the code run. It
 * records and sends nothing; every call is a no-op. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
