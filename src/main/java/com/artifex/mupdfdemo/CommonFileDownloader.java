/*
 * Downloads a URL into a ".tmp" file under a "PDF" folder in the app cache on one background
 * thread. It resumes from the temp file's size with a Range header and renames the file to its
 * final name once the bytes on disk reach the full length. downloadFile submits a task that calls
 * getConnected, which opens the response and records the length in default shared preferences
 * keyed by the URL, then saveFile, which appends the body while reporting progress. The fields
 * fileName and future are shared with deleteTmpFile, cancel and isCancel, which act on the most
 * recent task. After shutdown, downloadFile submits nothing.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommonFileDownloader {
    /**
     * 文件保存路径
     */
    private final String SD_PATH = MyApplication.getM_Context().getCacheDir() + "/PDF";

    private static final String TAG = "CommonFileDownloader";

    /**
     * A single thread runs tasks one at a time in submit order, so a retry submitted from inside a
     * task runs only after that task ends.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    private Future<?> future = null;

    private String fileName = "";

    /**
     * Retries left after an IOException, one at first; the value is shared by all calls and is not
     * reset per download.
     */
    private int count = 1;

    /**
     * 下载文件
     */
    public void downloadFile(final Context context, final String url, final String fileName,
            final OnDownloadProgressListener listener) {
        Log.d(TAG, "downloadFile");
        if (!service.isShutdown()) {
            future = service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stored so deleteTmpFile can find this task's temp file later.
                        CommonFileDownloader.this.fileName = fileName;
                        InputStream stream = getConnected(context, url, fileName);
                        saveFile(context, url, getTmpName(fileName), stream, listener);
                    } catch (IOException e) {
                        listener.onDownloadError(url, 0);
                        deleteTmpFile();
                        // The partial file has just been deleted, so the retry finds no temp file
                        // and downloads from byte zero.
                        if (count > 0) {
                            downloadFile(context, url, fileName, listener);
                            count = count - 1;
                        }
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel");
        // Only a pending or running task is cancelled; cancel(true) interrupts the thread, and
        // saveFile's loop also stops on isCancelled.
        if (future != null && !future.isDone() && !future.isCancelled()) {
            boolean cancelled = future.cancel(true);
            Log.e(TAG, cancelled + "");
        }
    }

    public boolean isCancel() {
        // With no task submitted yet, this reports true.
        return future != null ? future.isCancelled() : true;
    }

    public void deleteTmpFile() {
        File file = new File(SD_PATH, getTmpName(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    public void shutdown() {
        if (!service.isShutdown()) {
            service.shutdown();
        }
    }

    private InputStream getConnected(Context context, String imageUri, String fileName) throws IOException {
        String tmpName = getTmpName(fileName);

        File file = new File(SD_PATH, tmpName);
        long downloadSize = 0;
        Request request;
        OkHttpClient client = new OkHttpClient();
        if (file.exists()) {
            // 已有临时文件时从已下载的位置继续下载
            downloadSize = file.length();
            // A 2000-byte temp file, for example, sends "bytes=2000-".
            request = new Request.Builder().url(imageUri).addHeader("Range", "bytes=" + downloadSize + "-").build();
        } else {
            // mkdirs creates the PDF folder on first use.
            file.getParentFile().mkdirs();
            file.createNewFile();
            request = new Request.Builder().url(imageUri).build();
        }
        Call call = client.newCall(request);
        Response response = call.execute();
        // An error page is not the document; a full answer (200) to a resume request starts the
        // temp file again.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("download failed : " + response.code());
        }
        if (downloadSize > 0 && response.code() != 206) {
            // Opening without append truncates the temp file to zero bytes before the full body is
            // written.
            new FileOutputStream(file).close();
        }
        InputStream inputStream = response.body().byteStream();
        Log.d(TAG, " input stream length : " + response.body().contentLength());
        // Only the first answer's length is kept (see saveFileLength), so a later 206 carrying
        // just the remaining bytes does not replace the full size; a missing length stays -1.
        saveFileLength(context, imageUri, (int) response.body().contentLength());
        return inputStream;
    }

    private void saveFile(Context context, String url, String fileName, InputStream stream,
            OnDownloadProgressListener listener) {
        int totalSize = getFileLength(context, url);

        File file = new File(SD_PATH, fileName);
        // Counting starts from the bytes already in the temp file, so progress includes resumed
        // data.
        long downloadSize = file.length();
        byte[] buffer = new byte[1024];

        InputStream inputStream = stream;
        OutputStream outStream = null;
        try {
            // Append mode keeps the previously downloaded bytes.
            outStream = new FileOutputStream(file, true);
            // The field refers to the most recently submitted task.
            while (!future.isCancelled()) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                downloadSize += bytesRead;
                outStream.write(buffer, 0, bytesRead);
                listener.onDownloadSize(url, (int) downloadSize, totalSize);
            }
            outStream.flush();
            // Bytes on disk are compared with the stored full length, e.g. 2000 resumed plus 3000
            // read reaches 5000. Short of that, the temp file stays. Without a length (-1) only
            // the end of the body, not a cancel, completes the file.
            if (totalSize == -1 ? !future.isCancelled() : downloadSize >= totalSize) {
                renameFile(fileName);
                removeFileLength(context, url);
            }
        } catch (IOException e) {
            Log.e(TAG, " file download finish and rename success ");
            e.printStackTrace();
            listener.onDownloadError(url, 0);
        } finally {
            try {
                Log.e(TAG, " file download finish and rename success close ");
                inputStream.close();
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getTmpName(String name) {
        String tmpName = name + ".tmp";
        Log.d(TAG, " name : " + name + " tmpName : " + tmpName);
        return tmpName;
    }

    /**
     * 去掉临时文件的 .tmp 后缀
     */
    private boolean renameFile(String tmpName) {
        File file = new File(SD_PATH, tmpName);
        // Everything from the last dot is dropped, so "a.pdf.tmp" becomes "a.pdf".
        String name = tmpName.substring(0, tmpName.lastIndexOf("."));
        Log.d(TAG, name);
        boolean flag = file.renameTo(new File(SD_PATH, name));
        if (flag) {
            new File(SD_PATH, tmpName).delete();
            file.getParentFile().delete();
        }
        return flag;
    }

    private void saveFileLength(Context context, String url, int lenght) {
        int savedLength = getFileLength(context, url);
        // The length is written only when none is stored, with -1 meaning none.
        if (savedLength == -1) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(url, lenght).commit();
        }
    }

    private int getFileLength(Context context, String url) {
        // Returns -1 when the URL has no stored length.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(url, -1);
    }

    private void removeFileLength(Context context, String url) {
        // Cleared after a completed download so that a later download of the same URL stores a
        // fresh length.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(url).commit();
    }
}
