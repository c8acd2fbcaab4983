/*
 * Holds a file path with its hospital, department and check time, plus numeric ids and a uuid,
 * stored in the UploadCacheInfo table via xUtils annotations. No constructor is declared, so Java
 * supplies the empty one and every field is set directly.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 报告缓存信息
 */
@Table(name = "UploadCacheInfo")
public class UploadCacheInfo extends BaseEntity {

    @Column(column = "fid")
    public int fid;

    @Column(column = "uid")
    public int uid;
    @Column(column = "uuid")
    public String uuid;

    @Column(column = "hospitalName")
    public String hospitalName;

    @Column(column = "department")
    public String department;

    @Column(column = "checkTime")
    public String checkTime;

    @Column(column = "filePath")
    public String filePath;

    /**
     * Prints fid and the four text fields. uid and uuid are not included.
     */
    @Override
    public String toString() {
        return "UploadCacheInfo{" +
                "fid=" + fid +
                ", hospitalName='" + hospitalName + '\'' +
                ", department='" + department + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
