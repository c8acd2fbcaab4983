/*
 * Records a PDF entry in the PdfModel table. Its file name, JiaMi and user-flag fields are private
 * and reached through getters and setters.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "PdfModel")
public class PdfModel {

    public int id;

    @Column(column = "fileName")
    private String fileName;

    /**
     * The field is named JiaMi, but its column is jiaMi.
     */
    @Column(column = "jiaMi")
    private String JiaMi;

    @Column(column = "userFlag")
    private String userFlag;

    public PdfModel() {
    }

    public PdfModel(String fileName, String JiaMi, String userFlag) {
        this.fileName = fileName;
        this.JiaMi = JiaMi;
        this.userFlag = userFlag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getJiaMi() {
        return JiaMi;
    }

    /**
     * The parameter name differs in case from the field, so the plain assignment below writes the
     * field without this.
     */
    public void setJiaMi(String jiaMi) {
        JiaMi = jiaMi;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    /**
     * userFlag is not included in the text.
     */
    @Override
    public String toString() {
        return "PdfModel [fileName=" + fileName + ", JiaMi=" + JiaMi + "]";
    }

}
