package com.telratra.medicalrecords.api;

import okhttp3.Call;

/**
 * 绑定帐号时的手机验证码接口，登录前调用，不带 uid、ticket。
 */
public interface UserService {

    /** 发送验证码：mobile 为 AES 加密并 URL 编码后的手机号 */
    Call sendVerifyCode(String mobile, ApiCallbacks.ResponseCallback callback);

    /** 校验验证码：mobile、identifycode -> data 为 "true"（手机号已注册）或 "false" */
    Call checkVerifyCode(String mobile, String code, ApiCallbacks.ResponseCallback callback);
}
