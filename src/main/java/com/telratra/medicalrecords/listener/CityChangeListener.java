package com.telratra.medicalrecords.listener;

/**
 * 城市改变与取得结果（如扫码）的监听
 */
public interface CityChangeListener {
    /**
     * 选了新的城市，id 为城市id；由 ObserversManager.notifyCityChange 通知
     */
    void onDataRefresh(int id);

    /**
     * 取得了结果，id 为结果类型，msg 为内容；由 ObserversManager.notifyChange 通知
     */
    void onChange(int id, String msg);
}
