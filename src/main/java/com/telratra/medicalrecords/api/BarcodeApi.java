package com.telratra.medicalrecords.api;

import android.content.Context;

import okhttp3.Call;

/**
 * 自助打印条形码与签约医院接口。都带登录用户的 uid、ticket。
 */
public interface BarcodeApi {

    /** 自助打印报告的条形码/二维码：params 是现成的 k=v&amp;k=v 参数串 -> data 为 [{type, imagepath}] */
    Call getBarcodeImage(Context context, String params, ApiCallbacks.ResponseCallback callback);

    /** 城市的签约医院：cityid、latitude、longitude -> data 为 {lasthospital, nearhospital} */
    Call getCustomerHospitals(Context context, int cityId, double latitude, double longitude, ApiCallbacks.ResponseCallback callback);
}
