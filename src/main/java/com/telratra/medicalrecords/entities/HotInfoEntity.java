/*
 * Stores a title and content pair in the xUtils table "HotInfoEntity".
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HotInfoEntity")
public class HotInfoEntity extends BaseEntity {
  @Column(column = "title")
  public String title;
  @Column(column = "content")
  public String content;

  public HotInfoEntity() {
  }

  public HotInfoEntity(String title, String content) {
    this.title = title;
    this.content = content;
  }

  /**
   * Prints both values in single quotes. A null prints as 'null'.
   */
  @Override
  public String toString() {
    return "HotInfoEntity{" + "title='" + title + '\'' + ", content='" + content
        + '\'' + '}';
  }
}
