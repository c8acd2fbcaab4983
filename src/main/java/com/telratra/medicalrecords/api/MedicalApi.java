package com.telratra.medicalrecords.api;

import android.content.Context;

import okhttp3.Call;

/**
 * 检查报告查询接口，分页。都带登录用户的 uid、ticket。
 */
public interface MedicalApi {

    /** 就诊人在某医院的报告：riid、hospitalcode、pageindex、pagesize -> data 为报告列表 */
    Call getMedicalRecords(Context context, int familyId, String hospitalCode, int pageIndex, int pageSize, ApiCallbacks.ResponseCallback callback);

    /** 就诊人在某医院HIS里的历史报告，参数同上 */
    Call getHistoryReports(Context context, int familyId, String hospitalCode, int pageIndex, int pageSize, ApiCallbacks.ResponseCallback callback);
}
