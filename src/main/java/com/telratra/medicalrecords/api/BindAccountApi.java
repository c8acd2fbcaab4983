package com.telratra.medicalrecords.api;

import okhttp3.Call;

/**
 * 第三方帐号绑定接口，登录前调用，不带 uid、ticket。
 */
public interface BindAccountApi {

    /** 把 openId 绑定到手机号：openid、mobile、pwd（MD5）、recommendcode -> data 为用户信息，同登录 */
    Call bindAccount(String openId, String phone, String md5Password, String recommendCode, ApiCallbacks.ResponseCallback callback);
}
