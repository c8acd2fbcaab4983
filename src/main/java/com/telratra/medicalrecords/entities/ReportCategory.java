/*
 * Each field has both a Gson key and an xUtils column of the same name, so one instance parsed
 * from JSON can be saved as it is.
 */
package com.telratra.medicalrecords.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 报告种类
 */
@Table(name = "ReportCategory")
public class ReportCategory extends BaseEntity {
    @SerializedName("rid")
    @Column(column = "rid")
    public int rid;
    @SerializedName("code")
    @Column(column = "code")
    public String code;
    @SerializedName("name")
    @Column(column = "name")
    public String name;
}
