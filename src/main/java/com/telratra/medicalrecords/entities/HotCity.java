/*
 * A City subtype for homepage hot cities. It adds no fields, and its constructors simply delegate
 * to City's.
 */
package com.telratra.medicalrecords.entities;

/**
 * 主页热门城市
 *
 */

public class HotCity extends City {
  public HotCity(Integer cid, String name, String pinyin, int isCustomer) {
    super(cid, name, pinyin, isCustomer);
  }

  public HotCity(Integer cid, String name, String pinyin, int isCustomer, int isRegHospitalState) {
    super(cid, name, pinyin, isCustomer, isRegHospitalState);
  }

  public HotCity() {
  }
}
