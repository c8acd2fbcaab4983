/*
 * Keeps the logged-in user's fields in the private SharedPreferences file
 * "medical_current_loginuser". saveLoginUser writes every field, and getLoginUserInfo rebuilds a
 * UserEntity only when a non-empty "id" is stored. deleteLoginUserInfo erases the file's contents.
 * saveLoginUserName keeps only mobile and nickname and sets id to "-1", so a later
 * getLoginUserInfo still returns a user, with uid "-1" and null token.
 */
package com.telratra.medicalrecords.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.entities.UserEntity;

public class UserService {

    private static final String TAG = "Medical";
    private Context context;


    public UserService(Context context) {
        super();
        this.context = context;
    }

    /**
     * 保存用户登录信息
     */
    public boolean saveLoginUser(Context context, UserEntity user) {
        boolean isSucc = false;
        // Returns false without writing anything when the user, its uid or the context is null.
        if (user == null || user.getUid() == null || context == null) {
            return isSucc;
        }
        SharedPreferences currUserPreference = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = currUserPreference.edit();
        edit.putString("id", user.getUid());
        edit.putString("password", user.getPassword());
        edit.putString("token", user.getToken());
        edit.putString("devicenum", user.getDevicenum());
        edit.putString("mobile", user.getMobile());
        edit.putString("nickname", user.getNickname());
        edit.putString("headshoturl", user.getHeadshoturl());
        LogManager.i(TAG, "保存用户信息" + user.toString());
        // commit writes synchronously and returns true only when the values reached storage.
        isSucc = edit.commit();
        return isSucc;
    }

    /**
     * 获取登录用户信息
     */
    public static UserEntity getLoginUserInfo(Context context) {
        UserEntity fullUser = null;
        SharedPreferences currentUser = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
        String id = null;
        // The default is null, so a missing "id" counts as empty and the method returns null.
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getString("id", id))) {
            fullUser = new UserEntity();
            // The "-1" default is not reached here, because the check above already found a
            // non-empty id.
            fullUser.setUid(currentUser.getString("id", "-1"));
            // Password is set through the field directly; the other values use setters.
            fullUser.password = currentUser.getString("password", null);
            fullUser.setToken(currentUser.getString("token", null));
            fullUser.setDevicenum(currentUser.getString("devicenum", null));
            fullUser.setMobile(currentUser.getString("mobile", null));
            fullUser.setNickname(currentUser.getString("nickname", null));
            fullUser.setHeadshoturl(currentUser.getString("headshoturl", null));
        }

        return fullUser;
    }

    /**
     * 删除用户登录信息
     */
    public static boolean deleteLoginUserInfo(Context context) {
        boolean isSuc = false;
        SharedPreferences currentUser = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = currentUser.edit();
        // Clearing every key makes the next getLoginUserInfo call return null.
        edit.clear();
        isSuc = edit.commit();
        return isSuc;
    }

    /**
     * 保存用户登录名
     */
    public static boolean saveLoginUserName(Context context, UserEntity user) {
        boolean isSucc = false;
        // When the user, its uid or the context is null, nothing is written and false is returned.
        if (user != null && user.getUid() != null && context != null) {
            SharedPreferences currentUser = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = currentUser.edit();
            edit.putString("id", "-1");
            // On SharedPreferences, putString with null removes that key, so these fields read
            // back as their defaults.
            edit.putString("password", null);
            edit.putString("token", null);
            edit.putString("devicenum", null);
            edit.putString("mobile", user.getMobile());
            edit.putString("nickname", user.getNickname());
            edit.putString("headshoturl", null);
            LogManager.i(TAG, "退出账号后保存用户信息＝" + user.toString());
            isSucc = edit.commit();
        }
        return isSucc;
    }

}
