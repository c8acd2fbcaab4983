package com.telratra.medicalrecords.listener;

/**
 * 城市或扫码结果变化的监听，由 ObserversManager.notifyCityChange 通知
 */
public interface CityChangeListener {
    /**
     * 需要按 id 重新加载数据
     */
    void onDataRefresh(int id);

    /**
     * id 为城市id或结果类型，msg 为城市名或结果内容
     */
    void onChange(int id, String msg);
}
