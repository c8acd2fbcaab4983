/*
 * Returns the single ApiClient created when the class loads, cast unchecked to T; the ApiType
 * argument is never read, so T alone decides which interface the caller sees.
 */
package com.telratra.medicalrecords.api;

/**
 * 取得接口对象：new ApiFactory&lt;RegistrationApi&gt;().create(ApiType.REGISTRATION)。
 * 所有接口由同一个 ApiClient 实现，ApiType 只标明调用方用的是哪一组接口
 * （MEDICAL：MedicalApi、BarcodeApi；USER：UserService、BindAccountApi；FAMILY：FamilyService；
 * REGISTRATION：RegistrationApi；NONE：ApiService）。
 */
public class ApiFactory<T> {

    public enum ApiType {
        MEDICAL, NONE, FAMILY, REGISTRATION, USER
    }

    private static final ApiClient CLIENT = new ApiClient();

    @SuppressWarnings("unchecked")
    public T create(ApiType type) {
        return (T) CLIENT;
    }
}
