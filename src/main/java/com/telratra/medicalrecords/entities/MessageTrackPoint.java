/*
 * Stores per-user message statistics in the xUtils table "MessageTrackPoint": a message id, a
 * time, a count and a read flag.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MessageTrackPoint")
public class MessageTrackPoint extends BaseEntity {
  @Column(column = "uid")
  public String uid;
  @Column(column = "mid")
  public long mid;
  @Column(column = "time")
  public long time;
  /**
   * The count is a long, and isRead is an int flag that defaults to 0.
   */
  @Column(column = "count")
  public long count;
  @Column(column = "isRead")
  public int isRead;

  public MessageTrackPoint() {
  }
}
