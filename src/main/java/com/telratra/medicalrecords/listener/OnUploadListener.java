package com.telratra.medicalrecords.listener;

/**
 * 上传监听
 */
public interface OnUploadListener {
    /**
     * 开始上传
     * @param uploadByteLenght 上传的大小
     * @param totalByteLenght  总共的大小
     * @param result           文件类型
     */
    void onUploadBegin(int uploadByteLenght, int totalByteLenght, boolean result);

    /**
     * 修改进度
     * @param percent  上传的比例
     */
    void onUploading(int percent);

    /**
     * 上传结束
     * @param uploadByteLenght 上传的大小
     * @param fileType         文件的类型
     * @param path             文件路径
     * @param errorInfo        错误的信息
     * @param errorNo          错误的编号
     * @param totalByteLenght  文件总共的大小
     * @param result           是否上传成功
     */
    void onUploadEnd(int uploadByteLenght, String fileType, String path, String errorInfo, int errorNo, int totalByteLenght, boolean result);
}
