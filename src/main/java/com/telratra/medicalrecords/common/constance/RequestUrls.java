/*
 * Fixed server addresses, each built by appending a request path to the base from AppConfig.
 * AppConfig.REQUESTURL comes from System.getProperty, so it is not a compile-time constant. That
 * means every string here is computed once, when this class is initialised. Changing the system
 * property after that point leaves these addresses unchanged. The paths are grouped by area:
 * account, family and cards, records, and the registration, doctor and report requests.
 */
package com.telratra.medicalrecords.common.constance;

import com.telratra.medicalrecords.common.AppConfig;

/**
 * Addresses of the server's requests, all under AppConfig.REQUESTURL.
 */
public class RequestUrls {
    /**
     * No separator is added between the base and a path, so the base must end with '/'. A base
     * without the trailing slash would glue "user/login" straight onto the port number and give a
     * broken address.
     */
    private static final String BASE = AppConfig.REQUESTURL;

    /**
     * Account requests: verification codes, register, login, password recovery and reset, logout,
     * and changes to nickname, password, phone number and avatar. Feedback and the two message
     * requests follow.
     */
    public static final String URL_GETREGISTERICODE = BASE + "user/getregistericode";
    public static final String URL_REGISTER = BASE + "user/register";
    public static final String URL_LOGIN = BASE + "user/login";
    public static final String URL_GETFINDPWDICODE = BASE + "user/getfindpwdicode";
    public static final String URL_VALIDATEMOBILEINFO = BASE + "user/validatemobileinfo";
    public static final String URL_VALIDATERELATIVEINFO = BASE + "user/validaterelativeinfo";
    public static final String URL_RESETPWD = BASE + "user/resetpwd";
    public static final String URL_MODIFY_OUTUSER = BASE + "user/logout";
    public static final String URL_MODIFY_NICKNAME = BASE + "user/modifynickname";
    public static final String URL_MODIFY_PASSWORD = BASE + "user/modifypassword";
    public static final String URL_MODIFY_PHONE_NUM_IDENTIFYCODE = BASE + "user/getmodifymobileicode";
    public static final String URL_MODIFY_PHONE_NUM = BASE + "user/modifymobile";
    public static final String URL_UPLOAD_HEAD_SHOTCUT = BASE + "user/uploadheadshot";
    public static final String URL_USERFEEDBACK = BASE + "user/feedback";
    public static final String URL_GETNEWMESSAGE = BASE + "message/getnewmessage";
    public static final String URL_UPDATEMESSAGEREAD = BASE + "message/updatemessageread";

    /**
     * Family member ("relative") requests come first. The medical card insert, update and delete
     * requests follow them.
     */
    public static final String URL_ADD_FAMILIES = BASE + "relative/add";
    public static final String URL_DELETERELATIVEINFO = BASE + "relative/delete";
    public static final String URL_UPDATEREALNAME = BASE + "relative/updaterealname";
    public static final String URL_UPDATEIDCARD = BASE + "relative/updateidcard";
    public static final String URL_UPDATEMOBILENUMBER = BASE + "relative/updatemobile";
    public static final String URL_UPDATEINSURANCEID = BASE + "relative/updateinsuranceid";
    public static final String URL_UPLOADRELATIVEHEADSHOT = BASE + "relative/uploadheadshot";
    public static final String URL_INSERTMEDICALCARD = BASE + "medicalcard/insert";
    public static final String URL_UPDATEMEDICALCARD = BASE + "medicalcard/update";
    public static final String URL_DELETEMEDICALCARD = BASE + "medicalcard/delete";

    /**
     * Record requests: configuration, a verification code, reading and updating records, deleting
     * an attachment, and uploading and downloading files.
     */
    public static final String URL_CONFIGURATION = BASE + "record/configuration";
    public static final String URL_GET_VERIFICATION_CODE = BASE + "record/getverificationcode";
    public static final String URL_GET_RECORD = BASE + "record/getrecord";
    public static final String URL_UPDATE_FAMILY_MEDICAL_RECORD = BASE + "record/updatefamilyrecord";
    public static final String URL_GET_FAMILY_MEDICAL_RECORD = BASE + "record/getfamilyrecord";
    public static final String URL_DELETE_RECORD_DETAIL_INFO_ITEM = BASE + "record/deleteattach";
    public static final String URL_UPLOAD_FILE = BASE + "record/upload";
    public static final String URL_DOWNLOAD_FILE = BASE + "record/download";

    // 其他版本页面的接口
    public static final String URL_CITY_LIST = BASE + "city/list";
    /**
     * Every constant below still builds on the same BASE, so overriding the server address moves
     * all of them together with the ones above.
     */
    public static final String URL_CUSTOMER_HOSPITALS = BASE + "hospital/customerhospitals";
    public static final String URL_DEPARTMENTS = BASE + "hospital/departments";
    public static final String URL_CITY_HOSPITALS = BASE + "hospital/cityhospitals";
    public static final String URL_SEND_VERIFY_CODE = BASE + "user/sendverifycode";
    public static final String URL_CHECK_VERIFY_CODE = BASE + "user/checkverifycode";
    public static final String URL_BIND_ACCOUNT = BASE + "user/bindaccount";
    public static final String URL_DOCTOR_DETAIL = BASE + "doctor/detail";
    public static final String URL_DOCTOR_ATTENTION = BASE + "doctor/collect";
    public static final String URL_DOCTOR_TIME_SLOT = BASE + "doctor/timeslot";
    public static final String URL_DOCTOR_COMMENTS = BASE + "doctor/comments";
    public static final String URL_HOSPITAL_CONFIG = BASE + "registration/hospitalconfig";
    public static final String URL_ORDER_TIME = BASE + "registration/ordertime";
    public static final String URL_SEARCH_CARD = BASE + "registration/searchcard";
    public static final String URL_CONFIRM_RESERVE = BASE + "registration/confirmreserve";
    public static final String URL_MY_REGISTER = BASE + "registration/myregister";
    public static final String URL_ADD_COMMENT = BASE + "registration/addcomment";
    public static final String URL_CHECK_REPORT_INTRO = BASE + "report/checkreportintro";
    public static final String URL_MEDICAL_RECORDS = BASE + "report/medicalrecords";
    public static final String URL_HISTORY_RECORDS = BASE + "report/historyrecords";
    public static final String URL_QUERY_RECORDS = BASE + "report/queryrecords";
    public static final String URL_BARCODE_IMAGE = BASE + "report/getbarcodeimage";
}
