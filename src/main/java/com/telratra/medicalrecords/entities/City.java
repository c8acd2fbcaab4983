/*
 * Stores a city row in the xUtils table "City", with a name, a pinyin spelling, a customer flag
 * and a registration-hospital state. The same table also holds hospital entries through cityId.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "City")
public class City extends BaseEntity {
  @Column(column = "cid")
  public Integer cid;
  @Column(column = "name")
  public String name;
  @Column(column = "pinyin")
  public String pinyin;
  /**
   * These int flags default to 0 whenever a constructor does not set them.
   */
  @Column(column = "isCustomer")
  public int isCustomer;

  @Column(column = "isRegHospitalState")
  public int isRegHospitalState;
  /**
   * ChooseHospital 存入的医院所在城市的 cid；城市本身为 null
   */
  @Column(column = "cityId")
  public Integer cityId;

  /**
   * This constructor leaves isRegHospitalState at 0 and cityId null.
   */
  public City(Integer cid, String name, String pinyin, int isCustomer) {
    this.cid = cid;
    this.name = name;
    this.pinyin = pinyin;
    this.isCustomer = isCustomer;
  }

  /**
   * Same as the four-argument form, but it also sets isRegHospitalState. It still leaves cityId
   * null.
   */
  public City(Integer cid, String name, String pinyin, int isCustomer, int isRegHospitalState) {
    this.cid = cid;
    this.name = name;
    this.pinyin = pinyin;
    this.isCustomer = isCustomer;
    this.isRegHospitalState = isRegHospitalState;
  }

  /**
   * The database layer needs this no-argument constructor to build instances before it fills them.
   */
  public City() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPinyin() {
    return pinyin;
  }

  public void setPinyin(String pinyin) {
    this.pinyin = pinyin;
  }
}
