/*
 * Maps a message to the Message table. The body is JSON text and every time and state value is
 * held as a string. state takes one of the documented codes and is stored unchanged.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 信息
 */
@Table(name = "Message")
public class Message {
    /**
     * 消息ID
     */
    private int id;

    /**
     * 消息ID
     */
    @Column(column = "mid")
    public int mid;

    /**
     * 用户ID
     */
    @Column(column = "uid")
    public int uid;
    /**
     * 设备标记
     */
    @Column(column = "devicenum")
    public String devicenum;

    /**
     * 消息体（json）
     */
    @Column(column = "msgcontent")
    public String msgcontent;
    /**
     * 0.已读
     * 1.未读
     * 2.全部
     */
    @Column(column = "state")
    public String state;
    @Column(column = "sendtime")
    public String sendtime;
    @Column(column = "sendstate")
    public String sendstate;
    @Column(column = "createtime")
    public String createtime;

    /**
     * Leaves every field at null or 0.
     */
    public Message() {
    }

    /**
     * Sets every public column field. The private id has no setter here and is left at 0.
     */
    public Message(int mid, int uid, String devicenum, String msgcontent, String state, String sendtime, String sendstate, String createtime) {
        this.mid = mid;
        this.uid = uid;
        this.devicenum = devicenum;
        this.msgcontent = msgcontent;
        this.state = state;
        this.sendtime = sendtime;
        this.sendstate = sendstate;
        this.createtime = createtime;
    }
}
