/*
 * Stores the user and person chosen for a booking in the xUtils table "CacheInfo2BookingRegister",
 * keyed by an int id.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CacheInfo2BookingRegister")
public class CacheInfo2BookingRegister extends BaseEntity {

  /**
   * The primary key column. No constructor is declared, so the implicit one leaves it 0.
   */
  @Id(column = "id")
  public int id;
  @Column(column = "uid")
  public String uid;// 用户id
  @Column(column = "subjection")
  public String subjection;
  @Column(column = "personId")
  public String personId;
  @Column(column = "personName")
  public String personName; // 用户名称
}
