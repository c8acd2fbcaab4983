/*
 * Maps a single blood-type name to a row of the xUtils table "BloodType".
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "BloodType")
public class BloodType extends BaseEntity {
  @Column(column = "name")
  public String name;

  public BloodType() {
  }

  public BloodType(String name) {
    this.name = name;
  }
}
