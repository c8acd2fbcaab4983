package com.telratra.medicalrecords.listener;

/**
 * 上传文件的进度监听
 */
public interface OnUploadProcessListener {

    /**
     * 开始上传
     * @param totalBytes     字节总数
     * @param remoteFileName 要上传的文件名
     */
    void UploadBegin(int totalBytes, String remoteFileName);
    /**
     * 上传进度回调
     * @param uploadSize     已上传大小
     * @param totalSize      文件总大小
     * @param remoteFileName 要上传的文件名
     */
    void onUploadProcess(int uploadSize, int totalSize, String remoteFileName);

    /**
     * 上传完成
     * @param totalSize  文件总大小
     * @param remoteFile 服务器上新文件名
     * @param localFile  本地文件名
     */
    void onUploadDone(int totalSize, String remoteFile, String localFile);

}
