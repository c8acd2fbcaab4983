/*
 * Holds one health-news item as a row of the xUtils table "ADInfo2", with every column kept as a
 * String. The title, picture, author, source and counter fields start as empty strings, so a
 * default-built item never yields null for them. Only the agreed and collected flags start as
 * null.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 健康资讯
 */
@Table(name = "ADInfo2")
public class ADInfo2 extends BaseEntity {
  @Column(column = "uid")
  public String uid = "";
  @Column(column = "pkCatalog")
  public String pkCatalog = "";

  /**
   * The title and subtitle columns are filled only by the full constructor, or by direct field
   * writes.
   */
  @Column(column = "bsTitle")
  public String bsTitle = "";
  @Column(column = "bsSubTitle")
  public String bsSubTitle = "";

  @Column(column = "bsPicUrl")
  public String bsPicUrl = "";
  @Column(column = "bsAuthor")
  public String bsAuthor = "";
  @Column(column = "bsSource")
  public String bsSource = "";            //资讯来源

  @Column(column = "bsDescription")
  public String bsDescription = "";       //描述
  @Column(column = "bsOrderNo")
  public String bsOrderNo = "";         //排序
  @Column(column = "bsFileName")
  public String bsFileName = "";

  /**
   * The four counters are text, not numbers, so callers must parse them before doing any
   * arithmetic or sorting.
   */
  @Column(column = "bsCountOfAgree")
  public String bsCountOfAgree = "";      //点赞数
  @Column(column = "bsCountOfCollection")
  public String bsCountOfCollection = ""; //收藏数
  @Column(column = "bsCountOfShare")
  public String bsCountOfShare = "";      //分享数
  @Column(column = "bsCountOfRead")
  public String bsCountOfRead = "";       //阅读数

  /**
   * The full constructor never sets type, so it stays the empty string unless it is assigned
   * later.
   */
  @Column(column = "type")
  public String type = "";
  /**
   * Unlike the fields above, these two have no initializer and stay null until they are assigned.
   */
  @Column(column = "bsIsAgreed")
  public String bsIsAgreed;
  @Column(column = "bsIsCollected")
  public String bsIsCollected;

  /**
   * The no-argument constructor lets the database layer build an instance before it fills the
   * fields by reflection.
   */
  public ADInfo2() {
  }

  /**
   * The parameters follow field order with type left out, so a caller who swaps two adjacent
   * Strings gets no compile error.
   */
  public ADInfo2(String uid, String pkCatalog, String bsTitle, String bsSubTitle,
      String bsPicUrl, String bsAuthor, String bsSource, String bsDescription,
      String bsOrderNo, String bsFileName, String bsCountOfAgree,
      String bsCountOfCollection, String bsCountOfShare, String bsCountOfRead,
      String bsIsAgreed, String bsIsCollected) {

    this.uid= uid;
    this.pkCatalog = pkCatalog;

    this.bsTitle = bsTitle;
    this. bsSubTitle = bsSubTitle;

    this.bsPicUrl = bsPicUrl;
    this.bsAuthor = bsAuthor;
    this.bsSource = bsSource;

    this.bsDescription = bsDescription;
    this.bsOrderNo = bsOrderNo;
    this.bsFileName = bsFileName;

    this.bsCountOfAgree = bsCountOfAgree;
    this.bsCountOfCollection = bsCountOfCollection;
    this.bsCountOfShare = bsCountOfShare;
    this.bsCountOfRead = bsCountOfRead;

    this.bsIsAgreed = bsIsAgreed;
    this.bsIsCollected = bsIsCollected;
  }
}
