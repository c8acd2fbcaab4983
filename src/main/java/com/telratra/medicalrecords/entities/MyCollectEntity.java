/*
 * Carries one collected article's catalog key, text fields and counters, mapped to the
 * MyCollectEntity table by xUtils column annotations. Every column is a String, including the
 * counts and the collected and agreed flags, so any numeric or boolean use needs parsing by the
 * caller. The eight-argument constructor fills only uid and the descriptive fields.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 我的 咨询 收藏
 */
@Table(name = "MyCollectEntity")
public class MyCollectEntity extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "pkCmsCatalog")
    public String pkCmsCatalog;
    @Column(column = "bsTitle")
    public String bsTitle;
    @Column(column = "bsSubTitle")
    public String bsSubTitle;
    @Column(column = "bsPicUrl")
    public String bsPicUrl;
    @Column(column = "bsAuthor")
    public String bsAuthor;
    @Column(column = "bsSource")
    public String bsSource;
    @Column(column = "bsDescription")
    public String bsDescription;
    @Column(column = "bsFileName")
    public String bsFileName;

    /**
     * Neither constructor sets these counters and flags, or bsFileName and sid above. They stay
     * null unless they are assigned directly or loaded from a stored row.
     */
    @Column(column = "bsCountOfCollection")
    public String bsCountOfCollection;
    @Column(column = "bsIsCollected")
    public String bsIsCollected;
    @Column(column = "bsCountOfRead")
    public String bsCountOfRead;
    @Column(column = "bsCountOfShare")
    public String bsCountOfShare;
    @Column(column = "bsCountOfAgree")
    public String bsCountOfAgree;
    @Column(column = "bsIsAgreed")
    public String bsIsAgreed;
    @Column(column = "sid")
    public String sid;

    public MyCollectEntity() {

    }


    public MyCollectEntity(String uid, String pkCmsCatalog, String bsTitle, String bsSubTitle, String bsPicUrl, String bsAuthor, String bsSource, String bsDescription) {
        this.uid = uid;
        this.pkCmsCatalog = pkCmsCatalog;
        this.bsTitle = bsTitle;
        this.bsSubTitle = bsSubTitle;
        this.bsPicUrl = bsPicUrl;
        this.bsAuthor = bsAuthor;
        this.bsSource = bsSource;
        this.bsDescription = bsDescription;
    }

    /**
     * Builds a debug string from uid through bsDescription only. The counters, flags, bsFileName
     * and sid never appear in it.
     */
    @Override
    public String toString() {
        return "MyCollectEntity{" +
                "uid='" + uid + '\'' +
                ", pkCmsCatalog='" + pkCmsCatalog + '\'' +
                ", bsTitle='" + bsTitle + '\'' +
                ", bsSubTitle='" + bsSubTitle + '\'' +
                ", bsPicUrl='" + bsPicUrl + '\'' +
                ", bsAuthor='" + bsAuthor + '\'' +
                ", bsSource='" + bsSource + '\'' +
                ", bsDescription='" + bsDescription + '\'' +
                '}';
    }
}
