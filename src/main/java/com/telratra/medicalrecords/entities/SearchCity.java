/*
 * Holds a city id, name, pinyin and two int flags for the scity table. It matches RecentCity field
 * for field, except that the id is named cid.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 城市搜索列表
 */
@Table(name = "scity")
public class SearchCity extends BaseEntity {

    /**
     * Boxed, so it can be null; it is null after the empty constructor.
     */
    @Column(column = "cid")
    public Integer cid;

    @Column(column = "name")
    public String name;

    @Column(column = "pinyin")
    public String pinyin;

    @Column(column = "isCustomer")
    public int isCustomer;

    @Column(column = "isRegHospitalState")
    public int isRegHospitalState;

    public SearchCity() {
    }

    /**
     * Leaves isRegHospitalState at 0, so that flag reads 0 unless the five-argument constructor is
     * used.
     */
    public SearchCity(Integer cid, String name, String pinyin, int isCustomer) {
        this.cid = cid;
        this.name = name;
        this.pinyin = pinyin;
        this.isCustomer = isCustomer;
    }

    public SearchCity(Integer cid, String name, String pinyin, int isCustomer, int isRegHospitalState) {
        this.cid = cid;
        this.name = name;
        this.pinyin = pinyin;
        this.isCustomer = isCustomer;
        this.isRegHospitalState = isRegHospitalState;
    }


}
