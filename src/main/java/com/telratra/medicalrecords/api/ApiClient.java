/*
 * Single implementation of every API interface. Each method builds a map of form fields, usually
 * starting from RequestManager.getParam so the login uid and ticket are included, adds its own
 * fields and passes them to post. post turns the map into a body with HttpHelper.parseParams,
 * builds a form-encoded POST and queues it on one shared OkHttpClient. It returns the Call and
 * leaves both outcomes to the callback. Field names recur across calls, for example riid for the
 * family member and hospitalcode for the hospital.
 */
package com.telratra.medicalrecords.api;

import android.content.Context;

import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 所有接口的实现：把参数异步 POST 到 RequestUrls 的地址，应答交给调用方的回调。
 * 表单与 HttpHelper.postAsync 相同：k=v 以 &amp; 连接，不再编码。
 * 需要登录的接口先放登录用户的 uid、ticket（RequestManager.getParam），再放本接口的参数。
 */
class ApiClient implements RegistrationApi, MedicalApi, BarcodeApi, ApiService, BindAccountApi, FamilyService, UserService {
    private static final String TAG = "ApiClient";
    /**
     * Declared on every request body; the body text itself comes from HttpHelper.parseParams.
     */
    private static final MediaType MEDIATYPE
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * ApiFactory holds a single ApiClient, so every call shares this client's connection pool and
     * its timeouts of 15 s connect, 20 s read and 30 s write.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    @Override
    public Call queryHisCard(Context context, String hospitalCode, String cardId, String name, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("hospitalcode", hospitalCode);
        params.put("cid", cardId);
        params.put("realname", name);
        // Here cid carries the card id, while addFamily and submitReservation use cid for an
        // identity number.
        return post(RequestUrls.URL_SEARCH_CARD, params, callback);
    }

    @Override
    public Call getDoctorDetail(Context context, String doctorId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("doctorid", doctorId);
        return post(RequestUrls.URL_DOCTOR_DETAIL, params, callback);
    }

    @Override
    public Call collectDoctor(Context context, String doctorId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("doctorid", doctorId);
        // Sends the same single field as getDoctorDetail; only the URL tells the server to follow
        // the doctor.
        return post(RequestUrls.URL_DOCTOR_ATTENTION, params, callback);
    }

    @Override
    public Call getTimeSlots(Context context, String doctorId, String date, String type, String period, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("doctorid", doctorId);
        // The date is sent as given; no format is applied here.
        params.put("regdate", date);
        params.put("type", type);
        params.put("period", period);
        return post(RequestUrls.URL_DOCTOR_TIME_SLOT, params, callback);
    }

    @Override
    public Call getComments(Context context, String doctorId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("doctorid", doctorId);
        return post(RequestUrls.URL_DOCTOR_COMMENTS, params, callback);
    }

    @Override
    public Call addComment(Context context, String recordId, String isAnonymity, String star, String remark, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        // recordId is the registration record being rated and goes out as reghistoryid.
        params.put("reghistoryid", recordId);
        params.put("isanonymity", isAnonymity);
        params.put("star", star);
        params.put("remark", remark);
        return post(RequestUrls.URL_ADD_COMMENT, params, callback);
    }

    @Override
    public Call queryOrderTime(Context context, String hospitalId, String date, String departmentId, String doctorId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("hospitalid", hospitalId);
        params.put("regdate", date);
        params.put("departmentid", departmentId);
        params.put("doctorid", doctorId);
        return post(RequestUrls.URL_ORDER_TIME, params, callback);
    }

    @Override
    public Call queryHospitalConfig(Context context, String hospitalCode, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("hospitalcode", hospitalCode);
        return post(RequestUrls.URL_HOSPITAL_CONFIG, params, callback);
    }

    @Override
    public Call getDepartments(Context context, String url, String hospitalId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("hid", hospitalId);
        // Unlike the other calls, the URL comes from the caller, so different department lists
        // share this body of login fields plus hid.
        return post(url, params, callback);
    }

    @Override
    public Call getCheckReportIntro(Context context, String hospitalCode, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("hospitalcode", hospitalCode);
        return post(RequestUrls.URL_CHECK_REPORT_INTRO, params, callback);
    }

    @Override
    public Call getMedicalRecords(Context context, int familyId, String hospitalCode, int pageIndex, int pageSize, ApiCallbacks.ResponseCallback callback) {
        // Shares its fields with getHistoryReports through pageParams; only the URL differs.
        return post(RequestUrls.URL_MEDICAL_RECORDS, pageParams(context, familyId, hospitalCode, pageIndex, pageSize), callback);
    }

    @Override
    public Call getHistoryReports(Context context, int familyId, String hospitalCode, int pageIndex, int pageSize, ApiCallbacks.ResponseCallback callback) {
        return post(RequestUrls.URL_HISTORY_RECORDS, pageParams(context, familyId, hospitalCode, pageIndex, pageSize), callback);
    }

    /**
     * familyId 3, page 1 and size 20 give riid=3, pageindex=1 and pagesize=20 after the login
     * fields.
     */
    private static Map<String, String> pageParams(Context context, int familyId, String hospitalCode, int pageIndex, int pageSize) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("riid", String.valueOf(familyId));
        params.put("hospitalcode", hospitalCode);
        params.put("pageindex", String.valueOf(pageIndex));
        params.put("pagesize", String.valueOf(pageSize));
        return params;
    }

    @Override
    public Call getBarcodeImage(Context context, String params, ApiCallbacks.ResponseCallback callback) {
        // params is raw, pre-joined text added after an & to the login fields and sent as is, so
        // the caller must already have it in k=v&k=v form.
        String body = HttpHelper.parseParams(RequestManager.getParam(context));
        // null or empty params sends only the login fields, with no trailing &.
        if (params != null && params.length() > 0) {
            body = body + "&" + params;
        }
        return post(RequestUrls.URL_BARCODE_IMAGE, body, callback);
    }

    @Override
    public Call getCustomerHospitals(Context context, int cityId, double latitude, double longitude, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("cityid", String.valueOf(cityId));
        // String.valueOf writes the coordinates as Java's default double text, for example 116.4.
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        return post(RequestUrls.URL_CUSTOMER_HOSPITALS, params, callback);
    }

    @Override
    public Call getCityList(Context context, ApiCallbacks.ResponseCallback callback) {
        // The context goes unused, because no login fields are added to this empty map.
        return post(RequestUrls.URL_CITY_LIST, new HashMap<String, String>(), callback);
    }

    @Override
    public Call queryRegisterRecords(Context context, int pageIndex, String pageSize, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("pageindex", String.valueOf(pageIndex));
        // pageSize is already a String here, unlike the int page sizes of the record calls.
        params.put("pagesize", pageSize);
        // Same URL as queryMyRegisters, which takes the uid and ticket from the caller instead of
        // the stored login.
        return post(RequestUrls.URL_MY_REGISTER, params, callback);
    }

    @Override
    public Call submitReservation(Context context, String fid, String hospitalId, String timeFlag, String regDate, String regTime,
                                  String medicalCardId, String identityId, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        // fid goes out as riid, the same field that the card and record calls use for the family
        // member.
        params.put("riid", fid);
        params.put("hospitalid", hospitalId);
        params.put("timeflag", timeFlag);
        params.put("regdate", regDate);
        params.put("regtime", regTime);
        params.put("medicalnum", medicalCardId);
        params.put("cid", identityId);
        return post(RequestUrls.URL_CONFIRM_RESERVE, params, callback);
    }

    @Override
    public Call queryMyRegisters(Context context, int uid, String token, ApiCallbacks.ResponseCallback callback) {
        // Built from scratch instead of getParam, so the uid and ticket may belong to a user other
        // than the stored login.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        params.put("ticket", token);
        return post(RequestUrls.URL_MY_REGISTER, params, callback);
    }

    @Override
    public Call bindAccount(String openId, String phone, String md5Password, String recommendCode, ApiCallbacks.ResponseCallback callback) {
        // No login fields are added, and pwd is sent exactly as passed in.
        Map<String, String> params = new HashMap<String, String>();
        params.put("openid", openId);
        params.put("mobile", phone);
        params.put("pwd", md5Password);
        params.put("recommendcode", recommendCode);
        return post(RequestUrls.URL_BIND_ACCOUNT, params, callback);
    }

    @Override
    public Call addFamily(Context context, String name, String relation, String idCard, ApiCallbacks.ResponseCallback callback) {
        // 参数同 RequestManager.reuqestAddFimilies
        Map<String, String> params = RequestManager.getParam(context);
        params.put("relation", relation);
        params.put("realname", name);
        params.put("cid", idCard);
        return post(RequestUrls.URL_ADD_FAMILIES, params, callback);
    }

    @Override
    public Call addMedicalCard(Context context, String fid, String pkCard, String type, String cardNum, String hospitalCode,
                               String hospitalName, String area, ApiCallbacks.ResponseCallback callback) {
        // Adding and changing a card send the same fields through cardParams and differ only in
        // URL.
        return post(RequestUrls.URL_INSERTMEDICALCARD,
                cardParams(context, fid, pkCard, type, cardNum, hospitalCode, hospitalName, area), callback);
    }

    @Override
    public Call changeMedicalCard(Context context, String fid, String pkCard, String type, String cardNum, String hospitalCode,
                                  String hospitalName, String area, ApiCallbacks.ResponseCallback callback) {
        return post(RequestUrls.URL_UPDATEMEDICALCARD,
                cardParams(context, fid, pkCard, type, cardNum, hospitalCode, hospitalName, area), callback);
    }

    private static Map<String, String> cardParams(Context context, String fid, String pkCard, String type, String cardNum,
                                                  String hospitalCode, String hospitalName, String area) {
        Map<String, String> params = RequestManager.getParam(context);
        // mcid is the card's key, passed in as pkCard; the hospital name and area travel alongside
        // the code.
        params.put("riid", fid);
        params.put("mcid", pkCard);
        params.put("cardtype", type);
        params.put("medicalnum", cardNum);
        params.put("hospitalcode", hospitalCode);
        params.put("hospitalname", hospitalName);
        params.put("area", area);
        return params;
    }

    @Override
    public Call deleteMedicalCard(Context context, String fid, String mid, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = RequestManager.getParam(context);
        params.put("riid", fid);
        // mid is sent as mcid, the same key that cardParams uses.
        params.put("mcid", mid);
        return post(RequestUrls.URL_DELETEMEDICALCARD, params, callback);
    }

    @Override
    public Call sendVerifyCode(String mobile, ApiCallbacks.ResponseCallback callback) {
        // No login fields; the body holds only the mobile number.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        return post(RequestUrls.URL_SEND_VERIFY_CODE, params, callback);
    }

    @Override
    public Call checkVerifyCode(String mobile, String code, ApiCallbacks.ResponseCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        // The code the user typed goes out as identifycode.
        params.put("identifycode", code);
        return post(RequestUrls.URL_CHECK_VERIFY_CODE, params, callback);
    }

    private Call post(String url, Map<String, String> params, ApiCallbacks.ResponseCallback callback) {
        // Map-based calls are joined into text here and then share the string path with
        // getBarcodeImage.
        return post(url, HttpHelper.parseParams(params), callback);
    }

    /**
     * 异步发送，返回的 Call 可用来取消；应答与失败都交给 callback。
     */
    private Call post(String url, String body, ApiCallbacks.ResponseCallback callback) {
        // 只记地址，参数里有 ticket
        LogManager.d(TAG, "post : " + url);
        // RequestBody.create with a MediaType encodes the string in that type's charset, utf-8
        // here.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIATYPE, body))
                .build();
        Call call = client.newCall(request);
        // enqueue returns at once. Cancelling the returned Call makes OkHttp report onFailure to
        // the callback.
        call.enqueue(callback);
        return call;
    }
}
