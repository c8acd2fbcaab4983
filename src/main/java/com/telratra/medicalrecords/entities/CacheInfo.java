/*
 * Caches the user and hospital details a lookup needs, such as user id, person, phone, barcode,
 * medical card, city and hospital, as one row of the xUtils table "CacheInfo". Every value except
 * the key is kept as a String, so a time saved in currentTime stays as text.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CacheInfo")
public class CacheInfo extends BaseEntity {
  /**
   * This int field is the table's primary key, and it is 0 on any instance built by either
   * constructor.
   */
  @Id(column = "id")
  public int id;
  @Column(column = "uid")
  public String uid;// 用户id
  @Column(column = "subjection")
  public String subjection;
  @Column(column = "hospitalName")
  public String hospitalName; // 医院名称
  @Column(column = "personId")
  public String personId;
  @Column(column = "phoneNum")
  public String phoneNum; // 用户手机号
  @Column(column = "barcode")
  public String barcode; // 用户条形码
  @Column(column = "medicalCardNum")
  public String medicalCardNum; // 医院医保卡号

  /**
   * The seven-argument constructor does not set the city, hospital code, department, time,
   * hospital id or report type, so callers assign them afterward.
   */
  @Column(column = "cid")
  public String cid;// 城市id
  @Column(column = "hospitalCode")
  public String hospitalCode;// 医院code值
  @Column(column = "department")
  public String department;
  @Column(column = "currentTime")
  public String currentTime; // 保存当前时间
  @Column(column = "hospitalId")
  public String hospitalId;
  @Column(column = "reportType")
  public String reportType;

  /**
   * The database layer needs this no-argument constructor to create rows before it fills them.
   */
  public CacheInfo() {
  }

  /**
   * This sets only the identity and card fields, and it leaves the others null.
   */
  public CacheInfo(String uid, String subjection, String hospitalName,
      String personId, String phoneNum, String barcode, String medicalCardNum) {
    this.uid = uid;
    this.subjection = subjection;
    this.hospitalName = hospitalName;
    this.personId = personId;
    this.phoneNum = phoneNum;
    this.barcode = barcode;
    this.medicalCardNum = medicalCardNum;

  }

  /**
   * Builds a single-line debug string that puts each String value in single quotes. A null value
   * prints as 'null'.
   */
  @Override
  public String toString() {
    return "CacheInfo{" + "id=" + id + ", uid='" + uid + '\'' + ", subjection='"
        + subjection + '\'' + ", hospitalName='" + hospitalName + '\''
        + ", hospitalCode='" + hospitalCode + '\'' + ", personId='" + personId
        + '\'' + ", phoneNum='" + phoneNum + '\'' + ", barcode='" + barcode
        + '\'' + ", medicalCardNum='" + medicalCardNum + '\''
        + ", department='" + department + '\'' + ", currentTime='" + currentTime
        + '\'' + ", hospitalId='" + hospitalId + '\'' + '}';
  }
}
