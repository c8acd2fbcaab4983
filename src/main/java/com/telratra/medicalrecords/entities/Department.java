/*
 * xUtils-mapped Department table holding a department id, its name and its hospital id.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 科室信息
 */
@Table(name = "Department")
public class Department {

    public int id;
    /**
     * 科室id
     */
    @Column(column = "did")
    public int did;
    /**
     * 科室名称
     */
    @Column(column = "name")
    public String name;
    @Column(column = "departmentName")
    public String departmentName;
    /**
     * 所属医院id
     */
    @Column(column = "hid")
    public int hid;

    public Department() {
    }

    public Department(int did, String name, int hid) {
        this.did = did;
        this.name = name;
        // Copies name into departmentName as well, so both columns match for objects built here.
        // Changing one field later does not change the other.
        this.departmentName = name;
        this.hid = hid;
    }

    public String getName() {
        return name;
    }
}
