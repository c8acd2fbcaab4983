/*
 * Describes one medical record or report. It implements Serializable, so a whole record can go
 * through Java serialization. The five-argument constructor sets the record id, the times, the
 * hospital and the department. mid, type and uploadType stay null, and the isRed and isAutoObtain
 * flags stay 0.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;

import java.io.Serializable;

/**
 * 病历信息
 */
public class MedicalLRecord implements Serializable {

    /**
     * Has no column annotation and no constructor sets it. Note that toString prints rid under the
     * label id, not this field.
     */
    public int id;

    /**
     * 病历ID
     */
    @Column(column = "rid")
    public String rid;

    /**
     * 就诊时间
     */
    @Column(column = "checktime")
    public String checkTime;

    /**
     * 检查医院的名称
     */
    @Column(column = "checkhospitalname")
    public String checkhospitalname;

    /**
     * 科室名称
     */
    @Column(column = "departmentname")
    public String departmentname;

    /**
     * 创建时间
     */
    @Column(column = "createtime")
    public String createTime;
    /**
     * 报告id
     */
    @Column(column = "mid")
    public String mid;
    /**
     * 报告类型
     */
    @Column(column = "type")
    public String type;
    /**
     * 上传方式
     */
    @Column(column = "uploadType")
    public String uploadType;
    /**
     * 1 为新取得还没看过的报告
     */
    @Column(column = "isRed")
    public int isRed;
    /**
     * 1 为从医院自动取得的报告
     */
    @Column(column = "isAutoObtain")
    public int isAutoObtain;

    /**
     * @param rid            病历ID
     * @param checkTime      就诊时间
     * @param checkhospitalname 医院
     * @param departmentname 科室名称
     * @param createTime     创建时间
     */
    public MedicalLRecord(String rid, String checkTime, String checkhospitalname,
                          String departmentname, String createTime) {
        this.rid = rid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.createTime = createTime;
    }

    /**
     * Leaves every field at its default: null for strings, 0 for the ints.
     */
    public MedicalLRecord() {

    }

    @Override
    public String toString() {
        // Prints only the five constructor fields. mid, type, uploadType and both flags are left
        // out of the text.
        return "MedicalLRecord{" +
                "id='" + rid + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", checkhospitalname='" + checkhospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
