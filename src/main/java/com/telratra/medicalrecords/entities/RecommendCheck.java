/*
 * Holds a uid with a count, register day and register number for the RecommendCheck table, mapped
 * through xUtils annotations. uid starts as the empty string rather than null, and a toString
 * prints all four fields.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 推荐检查信息
 */

@Table(name = "RecommendCheck")
public class RecommendCheck extends BaseEntity {

    /**
     * The empty constructor keeps this starting value, but the four-argument one overwrites it.
     * Passing null there leaves uid null.
     */
    @Column(column = "uid")
    public String uid = "";

    @Column(column = "count")
    public int count;

    @Column(column = "registerDay")
    public String registerDay;

    @Column(column = "registerNum")
    public String registerNum;

    public RecommendCheck() {

    }

    public RecommendCheck(String uid, int count, String registerDay, String registerNum) {
        this.uid = uid;
        this.count = count;
        this.registerDay = registerDay;
        this.registerNum = registerNum;
    }


    /**
     * These getters and setters are private, so only this class can call them. Other code reads
     * and writes the public fields directly.
     */
    private String getUid() {
        return uid;
    }

    private void setUid(String uid) {
        this.uid = uid;
    }

    private int getCount() {
        return count;
    }

    private void setCount(int count) {
        this.count = count;
    }

    private String getRegisterDay() {
        return registerDay;
    }

    private void setRegisterDay(String registerDay) {
        this.registerDay = registerDay;
    }

    private String getRegisterNum() {
        return registerNum;
    }

    private void setRegisterNum(String registerNum) {
        this.registerNum = registerNum;
    }

    @Override
    public String toString() {
        return "RecommendCheck{" +
                "uid='" + uid + '\'' +
                ", count=" + count +
                ", registerDay='" + registerDay + '\'' +
                ", registerNum='" + registerNum + '\'' +
                '}';
    }
}
