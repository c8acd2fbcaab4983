package com.telratra.medicalrecords.entities;

/**
 * 医生某半天的一个预约时段
 */
public class RegisterTimeSlot {
    /**
     * 1 上午，2 下午
     */
    public int period;
    /**
     * 剩余号数，0 表示已约满
     */
    public int remainCount;
    /**
     * 时段，如 "09:00-09:30"
     */
    public String timeRange;
}
