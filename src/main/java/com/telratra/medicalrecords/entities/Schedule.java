package com.telratra.medicalrecords.entities;

/**
 * 医生的一次出诊（某天的上午或下午）
 */
public class Schedule {
    /**
     * 出诊日期，如 "2016/05/20"
     */
    public String date;
    /**
     * 1 上午，2 下午
     */
    public int period;
}
