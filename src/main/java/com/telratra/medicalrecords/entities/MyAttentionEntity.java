/*
 * Holds one doctor's display details and an attended flag, stored in the MyAttentionEntity table
 * through xUtils column annotations. The empty constructor leaves every field null except
 * attended, and the full constructor fills all seven columns at once.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 查询我关注的状态 关注过true 没关注过false
 */
@Table(name = "MyAttentionEntity")
public class MyAttentionEntity extends BaseEntity {
    @Column(column = "doctorid")
    public String doctorid;
    @Column(column = "doctorphoto")
    public String doctorphoto;
    @Column(column = "hospitalname")
    public String hospitalname;
    @Column(column = "departmentname")
    public String departmentname;
    @Column(column = "doctorrank")
    public String doctorrank;
    @Column(column = "doctorname")
    public String doctorname;
    /**
     * This flag is text rather than a boolean, so checks must compare against the strings "true"
     * and "false". New instances start at "false" unless the full constructor passes another
     * value.
     */
    @Column(column = "attended")
    public String attended = "false";

    public MyAttentionEntity() {

    }

    public MyAttentionEntity(String doctorid, String doctorphoto, String hospitalname, String departmentname, String doctorrank, String doctorname, String attended) {
        this.doctorid = doctorid;
        this.doctorphoto = doctorphoto;
        this.hospitalname = hospitalname;
        this.departmentname = departmentname;
        this.doctorrank = doctorrank;
        this.doctorname = doctorname;
        this.attended = attended;
    }
}
