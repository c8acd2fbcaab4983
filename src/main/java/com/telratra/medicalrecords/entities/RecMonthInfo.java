/*
 * Holds one month's entry with its mid, ranking, a range value and a count. Each is a String in
 * the recmonthinfo table via xUtils annotations, with a constructor that sets all five and a
 * toString that prints them.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 每月接收医技回访信息日志
 */
@Table(name = "recmonthinfo")
public class RecMonthInfo extends BaseEntity {

    @Column(column = "mid")
    public String mid;

    @Column(column = "month")
    public String month;

    @Column(column = "ranking")
    public String ranking;

    @Column(column = "rangeNum")
    public String rangeNum;

    /**
     * Because count is a String, adding counts across months needs a parse first. Integer.parseInt
     * throws on a null or non-numeric value.
     */
    @Column(column = "count")
    public String count;

    public RecMonthInfo() {

    }

    public RecMonthInfo(String mid, String month, String ranking, String rangeNum, String count) {
        this.mid = mid;
        this.month = month;
        this.ranking = ranking;
        this.rangeNum = rangeNum;
        this.count = count;
    }

    @Override
    public String toString() {
        return "RecMonthInfo{" +
                "mid='" + mid + '\'' +
                ", month='" + month + '\'' +
                ", ranking='" + ranking + '\'' +
                ", rangeNum='" + rangeNum + '\'' +
                ", count='" + count + '\'' +
                '}';
    }
}
