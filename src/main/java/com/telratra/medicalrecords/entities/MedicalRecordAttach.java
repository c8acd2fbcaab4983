/*
 * Describes one attachment of a medical record. mid holds the parent id, while reportId,
 * reportType and uploadType tie the attachment to its report. Size, time and type values are all
 * kept as strings. Unlike MedicalLRecord, it does not implement Serializable.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;

public class MedicalRecordAttach {

    /**
     * No annotation or constructor sets this field, so it stays 0 unless assigned directly.
     */
    public int id;

    /**
     * 父ID
     */
    @Column(column = "mid")
    public String mid;

    /**
     * 检查时间
     */
    @Column(column = "checktime")
    public String checkTime;

    /**
     * 检查医院名称
     */
    @Column(column = "checkhospitalname")
    public String checkhospitalname;

    /**
     * 科室名称
     */
    @Column(column = "departmentname")
    public String departmentname;

    /**
     * 病历附件ID
     */
    @Column(column = "raid")
    public String raid;

    /**
     * 病历附件大小
     */
    @Column(column = "attachsize")
    public String attachsize;
    /**
     * 病历附件地址
     */
    @Column(column = "smallimgurl")
    public String smallimgurl;
    /**
     * 创建时间
     */
    @Column(column = "createtime")
    public String createTime;

    /**
     * 文件的类型
     */
    @Column(column = "attachtype")
    public String attachtype;
    /**
     * 所属报告的id、类型和上传方式，同 MedicalLRecord 的 mid、type、uploadType
     */
    @Column(column = "reportId")
    public String reportId;
    @Column(column = "reportType")
    public String reportType;
    @Column(column = "uploadType")
    public String uploadType;

    /**
     * Leaves every string field null and id at 0, for filling in field by field.
     */
    public MedicalRecordAttach() {

    }

    /**
     * Sets nine descriptive fields. reportId, reportType and uploadType are not parameters, so
     * they stay null until assigned separately.
     */
    public MedicalRecordAttach(String mid, String checkTime, String checkhospitalname, String departmentname, String raid, String attachsize, String smallimgurl, String createTime, String attachtype) {
        this.mid = mid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.raid = raid;
        this.attachsize = attachsize;
        this.smallimgurl = smallimgurl;
        this.createTime = createTime;
        this.attachtype = attachtype;
    }

    @Override
    public String toString() {
        // Shows mid under the label id and leaves out the report fields, so attachments from
        // different reports with the same nine values print alike.
        return "MedicalRecordAttach{" +
                "id='" + mid + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", checkhospitalname='" + checkhospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", raid='" + raid + '\'' +
                ", attachsize='" + attachsize + '\'' +
                ", smallimgurl='" + smallimgurl + '\'' +
                ", createTime='" + createTime + '\'' +
                ", attachtype='" + attachtype + '\'' +
                '}';
    }
}
