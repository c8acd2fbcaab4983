/*
 * Receives a download's errors and its progress in bytes, keyed by URL.
 */
package com.artifex.mupdfdemo;

public interface OnDownloadProgressListener {

    void onDownloadError(String url, int index);

    void onDownloadSize(String url, int downloadSize, int totalSize);
}
