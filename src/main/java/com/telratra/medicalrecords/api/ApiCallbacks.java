package com.telratra.medicalrecords.api;

import okhttp3.Callback;

/**
 * 接口请求的回调
 */
public interface ApiCallbacks {

    /**
     * 与 okhttp3.Callback 相同：onFailure(Call, IOException)，onResponse(Call, Response)。
     * 两个方法都在 okhttp 的工作线程上调用，改界面要 post 到主线程。
     */
    interface ResponseCallback extends Callback {
    }
}
