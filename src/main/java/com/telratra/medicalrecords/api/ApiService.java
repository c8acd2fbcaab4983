package com.telratra.medicalrecords.api;

import android.content.Context;

import okhttp3.Call;

/**
 * 城市与挂号记录接口。
 */
public interface ApiService {

    /** 城市列表，基础数据，不带 uid、ticket -> data 为 {hotcitylist, allcustomercitylist} */
    Call getCityList(Context context, ApiCallbacks.ResponseCallback callback);

    /** 登录用户的挂号记录，分页：pageindex、pagesize -> data 为挂号记录列表 */
    Call queryRegisterRecords(Context context, int pageIndex, String pageSize, ApiCallbacks.ResponseCallback callback);

    /** 确认预约：riid、hospitalid、timeflag、regdate、regtime、medicalnum、cid -> data 为 {status, reserveid, password} */
    Call submitReservation(Context context, String fid, String hospitalId, String timeFlag, String regDate, String regTime,
                           String medicalCardId, String identityId, ApiCallbacks.ResponseCallback callback);

    /** 某用户的全部挂号记录，uid、ticket 由调用方给出 -> data 为挂号记录列表 */
    Call queryMyRegisters(Context context, int uid, String token, ApiCallbacks.ResponseCallback callback);
}
