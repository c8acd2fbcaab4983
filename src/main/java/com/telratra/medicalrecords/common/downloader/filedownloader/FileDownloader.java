/*
 * Downloads one URL into a folder on a thread of its own. A partial .tmp file left by an earlier
 * attempt is resumed with an HTTP Range header. The order of calls is newInstance, then
 * setDownloadErrorListener, then startDownload, because download calls the listener with no null
 * check. exit() may run on any thread: it sets a volatile flag and cancels the current call. The
 * download thread notices either the flag or the cancellation and ends with ERROR_IO. All
 * instances share one OkHttpClient and its timeouts.
 */
package com.telratra.medicalrecords.common.downloader.filedownloader;

import android.content.Context;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 单个文件的下载器：在后台线程把 url 下载到 目录/<url 最后一个'/'之后的文件名>。
 * 下载中写 <文件名>.tmp，完成后改名；已有 .tmp 时用 Range 从断点继续（服务器不支持时从头下载）。
 * 回调都在下载线程里进行，第一个参数是下载地址 url
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";
    /**
     * 网络、文件读写出错或被 exit() 停止时的错误码；HTTP 出错时错误码为状态码
     */
    public static final int ERROR_IO = 0;

    /**
     * Shared by every downloader, so the timeouts set in the static block apply to all downloads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    static {
        CLIENT.setConnectTimeout(15, TimeUnit.SECONDS);
        CLIENT.setReadTimeout(20, TimeUnit.SECONDS);
    }

    private final String mDownloadUrl;
    private OnDownloadListener mListener;
    /**
     * mExit and mCall are volatile because exit() writes and reads them from another thread while
     * the download thread is using them.
     */
    private volatile boolean mExit = false;
    private volatile Call mCall;

    public interface OnDownloadListener {
        void onDownloadError(String url, int errorCode);

        void onDownloadComplete(String url);

        /**
         * @param count  文件总长度，未知时为 -1
         * @param curPos 已下载的长度（含断点之前的部分）
         */
        void onDownloadProgress(String url, int count, int curPos);
    }

    private FileDownloader(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public static FileDownloader newInstance(Context context, String downloadUrl) {
        return new FileDownloader(downloadUrl);
    }

    public void setDownloadErrorListener(OnDownloadListener listener) {
        mListener = listener;
    }

    /**
     * 开始下载。只用一个连接，threadNum 不起作用（PDFfileDownloader 传 1）
     */
    public void startDownload(final File saveDir, int threadNum) {
        // A new thread is started for every call, so calling startDownload twice on one instance
        // would run two downloads into the same .tmp file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(saveDir);
            }
        }, TAG).start();
    }

    /**
     * 停止下载，.tmp 文件留着下次续传；下载线程随后以 ERROR_IO 回调 onDownloadError
     */
    public void exit() {
        mExit = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    private void download(File saveDir) {
        // The file name is everything after the last '/'. For example, ".../report/a.pdf" is saved
        // as a.pdf, with a.pdf.tmp while it downloads.
        String fileName = mDownloadUrl.substring(mDownloadUrl.lastIndexOf('/') + 1);
        File file = new File(saveDir, fileName);
        File tmpFile = new File(saveDir, fileName + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            saveDir.mkdirs();
            // The resume point is the length of any leftover .tmp file. For example, 300000 bytes
            // sends "Range: bytes=300000-".
            long downloadSize = tmpFile.exists() ? tmpFile.length() : 0;
            Request.Builder builder = new Request.Builder().url(mDownloadUrl);
            if (downloadSize > 0) {
                builder.header("Range", "bytes=" + downloadSize + "-");
            }
            // mCall is published before the mExit check. If exit() runs first, the check below
            // throws. If exit() runs later, it finds mCall and cancels it, which makes execute or
            // read throw IOException. Both paths end in onDownloadError with ERROR_IO.
            mCall = CLIENT.newCall(builder.build());
            if (mExit) {
                throw new IOException("exit before start");
            }
            Response response = mCall.execute();
            if (!response.isSuccessful()) {
                // The body is closed right away because nothing is read from a failed reply. The
                // status code is still available after closing.
                response.body().close();
                if (response.code() == 416) {
                    // 断点超出了文件长度，.tmp 不可用，下次从头下载
                    tmpFile.delete();
                }
                LogManager.e(TAG, " download failed : " + mDownloadUrl + " code : " + response.code());
                mListener.onDownloadError(mDownloadUrl, response.code());
                return;
            }
            // 206 才是从断点继续的内容，否则从头写
            boolean append = response.code() == 206;
            if (!append) {
                // A 200 reply means the server ignored Range and is sending the whole file. So
                // counting restarts from zero, and .tmp is overwritten instead of appended to.
                downloadSize = 0;
            }
            long contentLength = response.body().contentLength();
            // The total is the resume offset plus this body's length. For example, 300000 + 700000
            // = 1000000. An unknown body length gives -1.
            int totalSize = contentLength < 0 ? -1 : (int) (downloadSize + contentLength);
            in = response.body().byteStream();
            out = new FileOutputStream(tmpFile, append);
            byte[] buffer = new byte[8192];
            int len;
            // mExit is checked before every read, so exit() takes effect between 8 KB chunks.
            // Progress is reported after each chunk, on this thread.
            while (!mExit && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                downloadSize += len;
                mListener.onDownloadProgress(mDownloadUrl, totalSize, (int) downloadSize);
            }
            // Closing here makes sure every byte is written before the rename. Setting out to null
            // keeps the finally block from closing it a second time.
            out.close();
            out = null;
            // After exit() the partial .tmp stays on disk for the next resume, and the catch below
            // reports ERROR_IO.
            if (mExit) {
                throw new IOException("exit");
            }
            // Any older finished file is removed first, so renameTo does not run into an existing
            // target.
            file.delete();
            if (!tmpFile.renameTo(file)) {
                throw new IOException("rename failed : " + tmpFile);
            }
            LogManager.i(TAG, " download complete : " + file);
            mListener.onDownloadComplete(mDownloadUrl);
        } catch (IOException e) {
            LogManager.e(TAG, " download failed : " + mDownloadUrl, e);
            mListener.onDownloadError(mDownloadUrl, ERROR_IO);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
