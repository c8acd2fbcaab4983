/*
 * Holds a city id, name, pinyin and two int flags for the RecentCity table, mapped through xUtils
 * annotations and filled by one of three constructors.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 最近访问城市
 */
@Table(name = "RecentCity")
public class RecentCity extends BaseEntity {

    /**
     * This id is a boxed Integer, so unlike the int flags it can be null. Null is its value after
     * the empty constructor.
     */
    @Column(column = "rid")
    public Integer rid;

    @Column(column = "name")
    public String name;

    @Column(column = "pinyin")
    public String pinyin;

    @Column(column = "isCustomer")
    public int isCustomer;

    @Column(column = "isRegHospitalState")
    public int isRegHospitalState;

    /**
     * Leaves isRegHospitalState at its default of 0; use the five-argument form when that flag
     * matters.
     */
    public RecentCity(Integer rid, String name, String pinyin, int isCustomer) {
        this.rid = rid;
        this.name = name;
        this.pinyin = pinyin;
        this.isCustomer = isCustomer;
    }

    public RecentCity(Integer rid, String name, String pinyin, int isCustomer, int isRegHospitalState) {
        this.rid = rid;
        this.name = name;
        this.pinyin = pinyin;
        this.isCustomer = isCustomer;
        this.isRegHospitalState = isRegHospitalState;
    }

    public RecentCity() {

    }
}
