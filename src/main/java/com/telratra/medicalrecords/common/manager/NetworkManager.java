/*
 * Answers connectivity questions from the system's active network, the one Android currently
 * routes traffic through. Both checks share getActiveNetworkInfo, and both treat a missing service
 * or no active network as offline.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态查询
 */
public class NetworkManager {

    /**
     * 当前是否有可用的网络连接（任何类型）
     */
    public static boolean isConnnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前的连接是否为 WiFi。WiFi 打开但没连上、或走移动网络时返回 false
     */
    public static boolean isWiFiEnabled(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The type is checked only after isConnected, so a Wi-Fi network that is still connecting
        // does not count as Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service is passed on as null, which makes both callers return false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
