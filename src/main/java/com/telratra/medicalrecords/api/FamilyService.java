package com.telratra.medicalrecords.api;

import android.content.Context;

import okhttp3.Call;

/**
 * 就诊人与就诊卡接口。都带登录用户的 uid、ticket。
 */
public interface FamilyService {

    /** 添加就诊人：realname、relation、cid -> data 为就诊人信息 */
    Call addFamily(Context context, String name, String relation, String idCard, ApiCallbacks.ResponseCallback callback);

    /** 添加就诊卡：riid、mcid、cardtype、medicalnum、hospitalcode、hospitalname、area -> data 为就诊人信息 */
    Call addMedicalCard(Context context, String fid, String pkCard, String type, String cardNum, String hospitalCode,
                        String hospitalName, String area, ApiCallbacks.ResponseCallback callback);

    /** 修改就诊卡，参数同添加，mcid 为要改的卡 */
    Call changeMedicalCard(Context context, String fid, String pkCard, String type, String cardNum, String hospitalCode,
                           String hospitalName, String area, ApiCallbacks.ResponseCallback callback);

    /** 删除就诊卡：riid、mcid */
    Call deleteMedicalCard(Context context, String fid, String mid, ApiCallbacks.ResponseCallback callback);
}
