package com.telratra.medicalrecords.api;

import android.content.Context;

import okhttp3.Call;

/**
 * 预约挂号相关接口。都带登录用户的 uid、ticket。
 */
public interface RegistrationApi {

    /** 向医院HIS查询就诊人的就诊卡：hospitalcode、cid、realname -> data 为就诊人信息（含 medicalcardlist） */
    Call queryHisCard(Context context, String hospitalCode, String cardId, String name, ApiCallbacks.ResponseCallback callback);

    /** 医生详情：doctorid */
    Call getDoctorDetail(Context context, String doctorId, ApiCallbacks.ResponseCallback callback);

    /** 关注或取消关注医生：doctorid */
    Call collectDoctor(Context context, String doctorId, ApiCallbacks.ResponseCallback callback);

    /** 医生某天上午或下午的预约时段：doctorid、regdate、type、period -> data 为时段列表 */
    Call getTimeSlots(Context context, String doctorId, String date, String type, String period, ApiCallbacks.ResponseCallback callback);

    /** 医生的全部评价：doctorid -> data 为评价列表 */
    Call getComments(Context context, String doctorId, ApiCallbacks.ResponseCallback callback);

    /** 评价一次就诊：reghistoryid、isanonymity（1 匿名）、star、remark */
    Call addComment(Context context, String recordId, String isAnonymity, String star, String remark, ApiCallbacks.ResponseCallback callback);

    /** 号源时段：hospitalid、regdate、departmentid、doctorid -> data 为时段列表 */
    Call queryOrderTime(Context context, String hospitalId, String date, String departmentId, String doctorId, ApiCallbacks.ResponseCallback callback);

    /** 医院的挂号配置：hospitalcode -> data 为配置 */
    Call queryHospitalConfig(Context context, String hospitalCode, ApiCallbacks.ResponseCallback callback);

    /** 医院的科室：hid，发往调用方给的地址 url -> data 为科室列表 */
    Call getDepartments(Context context, String url, String hospitalId, ApiCallbacks.ResponseCallback callback);

    /** 医院的查报告说明：hospitalcode -> data 为配置 */
    Call getCheckReportIntro(Context context, String hospitalCode, ApiCallbacks.ResponseCallback callback);
}
