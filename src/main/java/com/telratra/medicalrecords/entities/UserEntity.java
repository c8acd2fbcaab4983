/*
 * xUtils-mapped UserEntity table with one row per account, holding the uid, password, token,
 * device number, mobile, nickname, avatar URL and login state. Every field is public and also has
 * a getter and setter that read or write it directly, with no checks.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户信息; state 0 is the logged-in user, 1 a logged-out one.
 */
@Table(name = "UserEntity")
public class UserEntity {

    public int id;
    @Column(column = "uid")
    public String uid;
    @Column(column = "password")
    public String password;
    @Column(column = "token")
    public String token;
    @Column(column = "devicenum")
    public String devicenum;
    @Column(column = "mobile")
    public String mobile;
    @Column(column = "nickname")
    public String nickname;
    @Column(column = "headshoturl")
    public String headshoturl;
    /**
     * Plain int with no range check in setState, so any value can be stored.
     */
    @Column(column = "state")
    public int state;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDevicenum() {
        return devicenum;
    }

    public void setDevicenum(String devicenum) {
        this.devicenum = devicenum;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadshoturl() {
        return headshoturl;
    }

    public void setHeadshoturl(String headshoturl) {
        this.headshoturl = headshoturl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Leaves out the password, token and headshoturl, so printing the object shows only the
        // uid, contact, nickname, device and state.
        return "UserEntity{uid=" + uid + ", mobile=" + mobile + ", nickname=" + nickname
                + ", devicenum=" + devicenum + ", state=" + state + "}";
    }
}
