/*
 * Receives doctor records from JSON through Gson and stores them in the xUtils table "Doctor". The
 * lowercase JSON keys map onto field and column names that differ from them.
 */
package com.telratra.medicalrecords.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 咨询问诊-医生专家实体类
 *
 */
@Table(name = "Doctor")
public class Doctor extends BaseEntity {
  @SerializedName("doctorid")
  @Column(column = "doctorId")
  public long doctorId;

  @SerializedName("doctorname")
  @Column(column = "name")
  public String name;

  /**
   * For example, the JSON key "doctorrank" fills grade, which is stored in the column "grade".
   */
  @SerializedName("doctorrank")
  @Column(column = "grade")
  public String grade;

  @SerializedName("doctorspecialty")
  @Column(column = "specialty")
  public String specialty;

  @SerializedName("doctorphoto")
  @Column(column = "photo")
  public String photo;

  /**
   * The review, collection and registration counts arrive as JSON numbers and are kept as ints.
   */
  @SerializedName("countofreview")
  @Column(column = "commentCount")
  public int commentCount;

  @SerializedName("countofcollection")
  @Column(column = "collectionCount")
  public int collectionCount;

  @SerializedName("countofreghistory")
  @Column(column = "orderCount")
  public int orderCount;

  /**
   * This field has no SerializedName, so Gson matches it only against a JSON key spelled
   * "isExpertSort".
   */
  @Column(column = "isExpertSort")
  public int isExpertSort;

  public Doctor() {
  }

  /**
   * Prints the id inherited from the parent class together with the doctor fields. isExpertSort is
   * left out.
   */
  @Override
  public String toString() {
    return "Doctor{" + "id=" + id + ", doctorId=" + doctorId + ", name='"
        + name + '\'' + ", grade='" + grade + '\'' + ", specialty='" + specialty
        + '\'' + ", photo='" + photo + '\'' + ", commentCount=" + commentCount
        + ", collectionCount=" + collectionCount + ", orderCount=" + orderCount
        + '}';
  }
}
