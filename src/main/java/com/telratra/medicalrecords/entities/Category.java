/*
 * Serves as both the Gson target for category JSON and a row of the xUtils table "category". Many
 * fields use a JSON key that differs from the column name.
 */
package com.telratra.medicalrecords.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "category")
public class Category extends BaseEntity {
  @SerializedName(value = "cid")
  @Column(column = "cid")
  public Integer cid;
  /**
   * For example, the JSON key "bsName" lands in the field name, which is stored in the column
   * "name".
   */
  @SerializedName(value = "bsName")
  @Column(column = "name")
  public String name;
  @SerializedName(value = "bsCode")
  @Column(column = "code")
  public String code;
  @SerializedName(value = "bsLevel")
  @Column(column = "level")
  public Integer level;
  @SerializedName(value = "state")
  @Column(column = "state")
  public Integer state;
  @SerializedName(value = "bsPicUrl")
  @Column(column = "iconUrl")
  public String iconUrl;
  @SerializedName(value = "title")
  @Column(column = "title")
  public String title;
  /**
   * The date is kept as a long, unlike the String dates in the other entities.
   */
  @SerializedName(value = "date")
  @Column(column = "date")
  public long date;
  @SerializedName(value = "bsNumber")
  @Column(column = "number")
  public Integer number;
  /**
   * The JSON key "children" goes into a String field, so any sub-category array has to be read as
   * text by whoever uses it.
   */
  @SerializedName(value = "children")
  @Column(column = "subcategoryArray")
  public String subcategoryArray;
  /**
   * These object-typed fields sit next to String fields. infoMessageJson takes "msgContent", and
   * remindMessageJson takes "remindContent".
   */
  @SerializedName(value = "subCategory")
  @Column(column = "subCategory")
  public SubCategory subCategory;
  @SerializedName(value = "infoMessage")
  @Column(column = "infoMessage")
  public InfoMessage infoMessage;
  @SerializedName(value = "msgContent")
  @Column(column = "infoMessageJson")
  public String infoMessageJson;
  @SerializedName(value = "remindMessage")
  @Column(column = "remindMessage")
  public InfoMessage remindMessage;
  @SerializedName(value = "remindContent")
  @Column(column = "remindMessageJson")
  public String remindMessageJson;
}
