/*
 * Stores download progress in the DownloadFile table. url is the primary key, so the table keeps
 * one row per address, holding its thread number and the length downloaded so far.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 下载文件
 */
@Table(name = "DownloadFile")
public class DownloadFile {

    @Column(column = "url")
    @Id
    public String url;//网络地址

    @Column(column = "threadId")
    public int threadId;//下载线程编号

    @Column(column = "downloadLength")
    public int downloadLength;//已下载的长度

    public DownloadFile() {
    }

    public DownloadFile(String url, int threadId, int downloadLength) {
        this.url = url;
        this.threadId = threadId;
        this.downloadLength = downloadLength;
    }
}
