/*
 * Turns server response text and org.json objects into the app's entity classes and lists, and
 * checks the status field of responses. Fields are read with optString and optInt, so a missing
 * key gives an empty string or 0 instead of an exception. Only text parsing throws JSONException;
 * these methods print it and return false, null or an empty list. parse2Json is the shared entry
 * for string responses, and the list parsers either take a JSONArray directly or unwrap a
 * top-level data array. parseJsonObject2Family also reads the logged-in user stored locally,
 * through UserEntityDbHelper and the application context.
 */
package com.telratra.medicalrecords.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.Comment;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.MedicalLRecord;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;
import com.telratra.medicalrecords.entities.RegisterTimeSlot;
import com.telratra.medicalrecords.entities.Schedule;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseUtil {
    /**
     * Returns null, after printing the stack trace, when str is not a JSON object text, so callers
     * that use the result must expect null.
     */
    public static JSONObject parse2Json(String str) {
        JSONObject jb = null;
        try {
            jb = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb;
    }

    /**
     * <p>
     * 判断Json对象是否成功
     *
     * @param response json字符串
     * @return true 成功 else 失败.
     */
    public static boolean parseIsSuccessful(String response) {
        // Success is the only true case; a different status, a missing status (optString gives an
        // empty string) or unparsable text all give false.
        boolean isSuccess = false;
        JSONObject jObj;
        try {
            jObj = new JSONObject(response);
            LogManager.d("JsonparseUtil", "status ＝" + jObj.optString("status"));
            // optString also turns a numeric status into text, so both 0 and "0" count as success.
            if (jObj.optString("status").equals("0")) {
                isSuccess = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     *<p> 判断是否为异地登录了
     * true 状态不正确 false 成功获取
     */
    public static boolean parseIsLoginByOtherDevices(String response){
        // True only for status 10001 or 10003; success, any other error status and unparsable text
        // all give false alike.
        boolean isLogout = false;
        JSONObject jobj ;
        try {
            jobj = new JSONObject(response);
            LogManager.d("JsonparseUtil", "status ＝" + jobj.optString("status"));
            if (jobj.optString("status").equals("10003")||jobj.optString("status").equals("10001")) {
                isLogout = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            isLogout = false;
        }
        return isLogout;
    }

    /**
     * <p>
     * 解析Json科室对象
     *
     * @param deparmentObject 解析对象
     */
    public static Department parseJsonObject2Department(JSONObject deparmentObject) {
        // Only the department name is read; the id and the third constructor argument are fixed at
        // 0.
        String department = deparmentObject.optString("department");
        return new Department(0, department, 0);
    }

    /**
     * <p>解析Json医院对象
     *
     * @param hospital 解析对象
     * @return 返回医院对象实例.
     */
    public static Hospital parseJsonObject2Hospital(JSONObject hospital) {
        // Missing keys become empty strings; the local id is 0 and the last three constructor
        // arguments are null.
        String hospitalcode = hospital.optString("hospitalcode");
        String hospitalname = hospital.optString("hospitalname");
        String ismedicalcard = hospital.optString("ismedicalcard");
        return new Hospital(0, hospitalcode, hospitalname, ismedicalcard, null, null, null);
    }

    /**
     * <p>解析Json家庭成员
     *
     * @param familyObject 解析对象
     * @return 返回Family
     */
    public static Family parseJsonObject2Family(JSONObject familyObject) {
        // optInt gives 0 when riid or isregself is missing or not numeric.
        int riid = familyObject.optInt("riid");
        String realname = familyObject.optString("realname");
        String relation = familyObject.optString("relation");
        String gender = familyObject.optString("gender");
        String birthday = familyObject.optString("birthday");
        String cid = familyObject.optString("cid");
        String mobile = familyObject.optString("mobile");
        int isregself = familyObject.optInt("isregself");
        String insuranceid = familyObject.optString("insuranceid");
        String medicalcardlist = familyObject.optString("medicalcardlist");


        //登陆用户的ID
        UserEntity userEntity = UserEntityDbHelper.selecte(MyApplication.getM_Context(),"state=0",null,false);
        String uid = userEntity.getUid();

        // relationType is "0" only when relation equals the localized family_self text; any other
        // relation, including an empty one, gives "1".
        String relationType = "1";
        if (relation.equals(MyApplication.getM_Context().getString(R.string.family_self))) {
            relationType = "0";
        }
        String headshoturl = familyObject.optString("headshoturl");
        LogManager.d("JsonParseUtil", " parseJsonObject2Family headshoturl : " + headshoturl);
        String infoCompletion = familyObject.optString("perfect");
        String age = familyObject.optString("age");
        // Utils.isEmpty trims, so a blank or whitespace-only age also becomes "0".
        if (Utils.isEmpty(age)) {
            age = "0";
        }

        if (Utils.isEmpty(mobile)) {
            mobile = "";
        }

        LogManager.d("JsonParseUtil", " parseJsonObject2Family medicalcardlist : " + medicalcardlist);
        String createtime = familyObject.optString("createtime");
        // A missing completion value defaults to "0%".
        if (Utils.isEmpty(infoCompletion)) {
            infoCompletion = "0%";
        }
        // optString yields the text "null" when the JSON value is null, so that literal is mapped
        // to an empty string here.
        if (insuranceid.equals("null")) {
            insuranceid = "";
        }
        return new Family(Integer.parseInt(uid), riid, realname, null,
                mobile, cid, isregself, relation, relationType, insuranceid, medicalcardlist, gender, birthday, headshoturl, infoCompletion, createtime, age);
    }

    /**
     * <p>根据JSONObject得到MedicalLRecord对象
     *
     * @param jsonObject 解析对象
     * @param familyId   上报的字段
     * @return 医疗就诊信息实例.
     */
    public static MedicalLRecord parseJson2MedicalRecord(JSONObject jsonObject, String familyId) {

        // The department comes from the "departmentname" key; familyId is passed through
        // unchanged.
        String checktime = jsonObject.optString("checktime");
        String hospitalname = jsonObject.optString("hospitalname");
        String department = jsonObject.optString("departmentname");
        String createTime = jsonObject.optString("createtime");

        return new MedicalLRecord(familyId, checktime, hospitalname, department, createTime);
    }

    /**
     * <p>根据JSONObject得到MedicalRecordAttach对象
     * <p>创建子项信息
     *
     * @param attachObject    JSONObject对象
     * @param checktime        检查时间
     * @param checkhospital    检查医院
     * @param deparment        检查科室
     * @param medicalRecordsId 医疗报告ID
     * @return 子项实例
     */
    public static MedicalRecordAttach parseJson2MedicalRecordAttach(JSONObject attachObject, String checktime,
                                                                    String checkhospital, String deparment,
                                                                    String medicalRecordsId) {
        // The check time, hospital, department and record id come from the parent record and are
        // copied onto each attachment; only id, size, type, thumbnail url and creation time are
        // read from attachObject.
        LogManager.d("JsonParseUtil", "parseJson2MedicalRecordAttach : attachObject  --  " + attachObject);
        String id = attachObject.optString("id");
        String size = attachObject.optString("attachsize");
        String type = attachObject.optString("attachtype");
        String smallimgurl = attachObject.optString("smallimgurl");
        String createTime = attachObject.optString("createtime");

        LogManager.d("JsonParseUtil", "parseJson2MedicalRecordAttach :  id : " + id + " size " + size
                + " smallimgurl " + smallimgurl + " createTime " + createTime);
        // type is the last constructor argument, although it is read before the image url.
        return new MedicalRecordAttach(id, checktime, checkhospital, deparment, medicalRecordsId,
                size, smallimgurl, createTime, type);
    }

    /**
     * Parses JSON array text, such as the medicalcardlist string kept by parseJsonObject2Family,
     * into cards owned by familyId. Text that is not an array is printed and gives an empty list.
     */
    public static List<MedicalCard> parseJsonObject2MedicalList(String response, int familyId) {
        LogManager.d("JsonParseUtil", "parseJsonObject2MedicalList : " + response);
        String cardNum, hospitalname, hospitalcode, cid;
        List<MedicalCard> medicalCards = new ArrayList<>();
        JSONArray arrays;
        try {
            arrays = new JSONArray(response);
            LogManager.d("JsonParseUtil", " arrays size : " + arrays.length());
            for (int i = 0; i < arrays.length(); i++) {
                // Each element is turned back into text and parsed again, so every element must be
                // a JSON object; otherwise parse2Json returns null.
                JSONObject jsonObject = parse2Json(arrays.optString(i));
                cardNum = jsonObject.optString("medicalnum");
                hospitalname = jsonObject.optString("hospitalname");
                hospitalcode = jsonObject.optString("hospitalcode");
                cid = jsonObject.optString("mcid");

                // mcid must be an integer string, because Integer.parseInt throws
                // NumberFormatException otherwise, and only JSONException is caught below.
                MedicalCard card = new MedicalCard(Integer.parseInt(cid), hospitalcode, hospitalname, cardNum, familyId);
                // medicalcardlist holds the member's hospital visit cards (cardtype 1)
                card.cardType = "1";
                medicalCards.add(card);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return medicalCards;
    }


    /**
     * <p>根据Family对象,返回字符串信息用以SharedPreference
     * <p> Json的话不好存
     *
     * @param family       Family
     * @param defaultValue 默认值
     * @return 字符串信息
     */
    public static String parse2String(Family family, String defaultValue) {
        // Builds headshoturl,name,fid,infoCompletion,age in that order. For a null family and
        // defaultValue "Guest" it gives "null,Guest,-1,-1,0".
        return family != null ? family.headshoturl + "," + family.name + "," + family.fid + ","
                + family.infoCompletion + "," + family.age : "null," + defaultValue + "," + -1 + "," + -1 + "," + 0;
    }

    /**
     * <p>解析登录用户，字段同登录、注册的应答：uid, token, devicenum, mobile, nickname, headshoturl。
     * 密码由调用方填，state 为 0（已登录）。
     */
    public static UserEntity parseUser(JSONObject userObject) {
        // Each field is read with optString, so an absent key gives an empty string rather than an
        // exception.
        UserEntity user = new UserEntity();
        user.setUid(userObject.optString("uid"));
        user.setToken(userObject.optString("token"));
        user.setDevicenum(userObject.optString("devicenum"));
        user.setMobile(userObject.optString("mobile"));
        user.setNickname(userObject.optString("nickname"));
        user.setHeadshoturl(userObject.optString("headshoturl"));
        // State 0 is what parseJsonObject2Family's "state=0" lookup selects, so a user saved from
        // this result is found there.
        user.setState(0);
        return user;
    }

    /**
     * <p>解析预约时段：[{period, remaincount, timerange}]，array 为 null 时得到空列表
     */
    public static List<RegisterTimeSlot> parseTimeSlots(JSONArray array) {
        List<RegisterTimeSlot> timeSlots = new ArrayList<>();
        // The null check sits in the loop condition, so a null array runs zero times. Each element
        // must be a JSON object, because optJSONObject gives null otherwise and object is used
        // unchecked.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            RegisterTimeSlot timeSlot = new RegisterTimeSlot();
            // period and remaincount fall back to 0 when missing or not numeric.
            timeSlot.period = object.optInt("period");
            timeSlot.remainCount = object.optInt("remaincount");
            timeSlot.timeRange = object.optString("timerange");
            timeSlots.add(timeSlot);
        }
        return timeSlots;
    }

    /**
     * <p>解析医生评价：[{realname, star, remark, createtime}]，array 为 null 时得到空列表
     */
    public static List<Comment> parseComments(JSONArray array) {
        List<Comment> comments = new ArrayList<>();
        // The null-array and per-element rules are the same as in parseTimeSlots; a missing star
        // becomes 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Comment comment = new Comment();
            comment.name = object.optString("realname");
            comment.star = object.optInt("star");
            comment.remark = object.optString("remark");
            comment.createTime = object.optString("createtime");
            comments.add(comment);
        }
        return comments;
    }

    /**
     * <p>解析医生出诊安排：[{regdate, period}]，array 为 null 时得到空列表
     */
    public static List<Schedule> parseSchedules(JSONArray array) {
        List<Schedule> schedules = new ArrayList<>();
        // The same null-array and per-element rules apply; a missing period becomes 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Schedule schedule = new Schedule();
            schedule.date = object.optString("regdate");
            schedule.period = object.optInt("period");
            schedules.add(schedule);
        }
        return schedules;
    }

    /**
     * <p>解析城市：{id, name, iscustomer, isreghospitalstate}，拼音由名称算出。
     * 缺 iscustomer 时为 -1，缺 isreghospitalstate 时为 0。
     */
    public static City parseCity(JSONObject cityObject) {
        // The pinyin is computed locally from the name and is not read from the response.
        String name = cityObject.optString("name");
        return new City(cityObject.optInt("id"), name, PinYinUtil.getPinyin(name),
                cityObject.optInt("iscustomer", -1), cityObject.optInt("isreghospitalstate", 0));
    }

    /**
     * <p>解析挂号记录列表：应答的 data 数组，每项的键同 MyRegisterHospitalEntity 的字段名。
     * 应答不对或没有 data 时得到空列表。本地 id 置 0，由数据库分配。
     */
    public static ArrayList<MyRegisterHospitalEntity> parseMyRegisters(String response) {
        ArrayList<MyRegisterHospitalEntity> records = new ArrayList<>();
        // A response that is not a JSON object gives a null root and therefore an empty list, not
        // an exception.
        JSONObject root = parse2Json(response);
        JSONArray array = root == null ? null : root.optJSONArray("data");
        if (array != null) {
            // The org.json array is written back to text so Gson can map each element by field
            // name. The anonymous TypeToken subclass keeps the List element type at runtime.
            List<MyRegisterHospitalEntity> list = new Gson().fromJson(array.toString(),
                    new TypeToken<List<MyRegisterHospitalEntity>>() {
                    }.getType());
            for (MyRegisterHospitalEntity record : list) {
                record.id = 0;
                records.add(record);
            }
        }
        return records;
    }

    /**
     * <p>解析科室列表：应答的 data 数组，每项同 parseJsonObject2Department。
     * 应答不对或没有 data 时得到空列表。
     */
    public static List<Department> parseDepartments(String response) {
        List<Department> departments = new ArrayList<>();
        JSONObject root = parse2Json(response);
        JSONArray array = root == null ? null : root.optJSONArray("data");
        // Each data element goes through parseJsonObject2Department, so only its "department" name
        // is kept, and each element must be an object.
        for (int i = 0; array != null && i < array.length(); i++) {
            departments.add(parseJsonObject2Department(array.optJSONObject(i)));
        }
        return departments;
    }

}
