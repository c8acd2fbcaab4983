/*
 * Holds a uid paired with an isWarn integer flag, mapped to columns through xUtils annotations,
 * with no table name given here.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;

/**
 * 消息提醒
 */
public class MsgRemind extends BaseEntity {

    @Column(column = "uid")
    public String uid;

    @Column(column = "isWarn")
    public int isWarn = 0; // 状态 0
    public MsgRemind() {}

    public MsgRemind(String uid, int isWarn) {
        this.uid = uid;
        this.isWarn = isWarn;
    }
}
