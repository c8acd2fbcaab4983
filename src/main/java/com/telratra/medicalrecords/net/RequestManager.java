/*
 * Builds form parameters for the family-member request and sends them. getParam reads the
 * logged-in user from the database and seeds uid and ticket. reuqestAddFimilies adds relation,
 * realname and cid, then posts asynchronously with no extra headers.
 */
package com.telratra.medicalrecords.net;

import android.content.Context;

import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class RequestManager {
    public static void reuqestAddFimilies(Context context, String url, String patientName, String relation, String idCard,
                                          HttpHelper.HttpCallback callback) {
        Map<String, String> param = getParam(context);
        param.put("relation", relation);
        param.put("realname", patientName);
        param.put("cid", idCard);
        HttpHelper.postAsync(url, null, param, callback);
    }


    public static Map<String, String> getParam(Context context) {
        Map<String, String> param = new HashMap<>();
        // Assumes a logged-in user: getUid is called on the result with no null check.
        UserEntity user = UserEntityDbHelper.selectLoginUser(context);
        String uid = user.getUid();
        String ticket = user.getToken();
        param.put("uid", uid);
        param.put("ticket", ticket);
        return param;
    }
}
