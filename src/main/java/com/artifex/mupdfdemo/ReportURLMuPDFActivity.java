/*
 * Shows a cached medical-record PDF, downloading it first when the file is missing and a URL was
 * given. onCreate maps the intent data to a .pdf file and then either starts CommonFileDownloader
 * or calls showDocument directly. Download callbacks arrive off the main thread and are posted
 * through mHandler. Once progress reaches the total, mOpenWhenSaved polls until the .tmp file is
 * gone and then calls showDocument. showDocument decrypts flagged files into a cache copy, checks
 * the PDF header and shows the size. onDestroy stops the download, drops pending posts and deletes
 * the decrypted copy.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telratra.medicalrecords.common.helper.AESHelper;
import com.telratra.medicalrecords.common.helper.PdfAesHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * 病历 PDF 查看。data 是 PDF 缓存目录下的 <mraid>，文件本身存为 <mraid>.pdf；
 * 未缓存时调用方带上 "url" 和 "filename"，先用 CommonFileDownloader 下载（显示进度），完成后再显示。
 * 自动下载的 PDF 加密保存（PdfAesHelper 记为 "1"），显示前解密到临时副本，缓存里的文件保持加密。
 * MuPDF 渲染不在本工程内：文档区只显示文件名和大小。
 */
public class ReportURLMuPDFActivity extends Activity implements OnDownloadProgressListener {

    private static final String TAG = "ReportURLMuPDFActivity";
    private static final String PDF_SUFFIX = ".pdf";
    private static final String AES_KEY = "lsx";

    private TextView mDocNameText;
    private TextView mPageNumber;
    private ProgressBar mProgress;

    private CommonFileDownloader mDownloader;
    /**
     * Created during field initialisation on the main thread, so every post runs there, and
     * onDestroy can clear all of them with one call.
     */
    private Handler mHandler = new Handler();
    /**
     * 缓存目录中的 PDF
     */
    private File mFile;
    /**
     * 解密后的临时副本，退出时删除
     */
    private File mDecryptedFile;

    /**
     * CommonFileDownloader 在最后一次进度回调之后才把 .tmp 改名，所以等 .tmp 消失后再打开
     */
    private final Runnable mOpenWhenSaved = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms with no upper limit; only removeCallbacksAndMessages in onDestroy
            // stops it if the activity closes before the rename.
            if (new File(mFile.getPath() + ".tmp").exists()) {
                mHandler.postDelayed(this, 100);
            } else {
                showDocument();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_main);
        mDocNameText = (TextView) findViewById(R.id.docNameText);
        mPageNumber = (TextView) findViewById(R.id.pageNumber);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        Uri uri = getIntent().getData();
        // Only the path of the data URI is used. For data ending in /cache/123 the file is
        // /cache/123.pdf, and its name 123.pdf is both the shown title and the key passed to
        // PdfAesHelper.
        mFile = new File(uri.getPath() + PDF_SUFFIX);
        mDocNameText.setText(mFile.getName());

        String url = getIntent().getStringExtra("url");
        String fileName = getIntent().getStringExtra("filename");
        // An existing file always wins over the url extra. Without a url, a missing file still
        // goes to showDocument, where isPdf fails to open it and the error text is shown.
        if (url != null && !mFile.exists()) {
            mProgress.setVisibility(View.VISIBLE);
            mDownloader = new CommonFileDownloader();
            // The save name is built from the filename extra, while the later checks use mFile
            // from the data path.
            mDownloader.downloadFile(this, url, fileName + PDF_SUFFIX, this);
        } else {
            showDocument();
        }
    }

    /**
     * 下载线程回调，转到主线程更新进度
     */
    @Override
    public void onDownloadSize(String url, final int downloadSize, final int totalSize) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.VISIBLE);
                // setMax comes before setProgress so the new value is not clamped to an older,
                // smaller maximum.
                mProgress.setMax(totalSize);
                mProgress.setProgress(downloadSize);
                mPageNumber.setText(Formatter.formatFileSize(ReportURLMuPDFActivity.this, downloadSize)
                        + " / " + Formatter.formatFileSize(ReportURLMuPDFActivity.this, totalSize));
                // This can be true on more than one callback, so any queued mOpenWhenSaved is
                // removed first to keep a single poll loop.
                if (downloadSize >= totalSize) {
                    mHandler.removeCallbacks(mOpenWhenSaved);
                    mHandler.post(mOpenWhenSaved);
                }
            }
        });
    }

    /**
     * 下载失败（连不上或出错状态时 CommonFileDownloader 会自动重试一次，重试有进度时进度条重新显示；
     * 读到一半断开时不重试，.tmp 留着下次接着下载）
     */
    @Override
    public void onDownloadError(String url, int index) {
        LogManager.e(TAG, "download error : " + url);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs for each reported error, including one that is followed by a retry; a later
                // progress callback makes the bar visible again.
                showError();
            }
        });
    }

    /**
     * 显示文档：加密的先解密到临时副本；不是 PDF（如下载到的是服务器的错误信息）时提示无法打开
     */
    private void showDocument() {
        mProgress.setVisibility(View.GONE);
        File file = mFile;
        UserEntity user = UserEntityDbHelper.selectLoginUser(this);
        // Decryption happens only when the file exists, a user is logged in and PdfAesHelper
        // returns "1" for this file name and uid; otherwise the cached file is read as plain.
        if (file.exists() && user != null && "1".equals(PdfAesHelper.select(file.getName(), user.getUid()))) {
            // The copy goes in the app cache directory under a fixed view_ prefix, for example
            // view_123.pdf, so every open of the same record uses the same name.
            mDecryptedFile = new File(getCacheDir(), "view_" + file.getName());
            // AESCipher reports failure by returning false; the error text is then shown, and any
            // partial copy is left for onDestroy to delete.
            if (!new AESHelper().AESCipher(Cipher.DECRYPT_MODE, file.getPath(), mDecryptedFile.getPath(), AES_KEY)) {
                showError();
                return;
            }
            file = mDecryptedFile;
        }
        if (!isPdf(file)) {
            // 下载到的不是 PDF（服务器的错误信息）不留在缓存里，下次打开时重新下载
            mFile.delete();
            showError();
            return;
        }
        // mPageNumber doubles as the status line. It shows byte progress during the download, then
        // the size of the file actually checked, which is the decrypted copy when one was made.
        mPageNumber.setText("PDF " + Formatter.formatFileSize(this, file.length()));
    }

    private void showError() {
        mProgress.setVisibility(View.GONE);
        mPageNumber.setText(R.string.cannot_open_document);
    }

    /**
     * PDF 文件以 "%PDF-" 开头
     */
    private boolean isPdf(File file) {
        byte[] head = new byte[5];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A file shorter than 5 bytes, or a short read, fails the length check before the text
            // is compared.
            return in.read(head) == head.length && "%PDF-".equals(new String(head, "US-ASCII"));
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 返回键给调用方 RESULT_OK，和 ImagePagerActivity 一样（RESULT_CANCELED 会让调用方也关闭）
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 未下载完的 .tmp 留着，下次接着下载
        if (mDownloader != null) {
            // mDownloader is set only when onCreate started a download, so an activity that opened
            // a cached file skips this.
            mDownloader.cancel();
            mDownloader.shutdown();
        }
        // Drops pending progress posts and the mOpenWhenSaved loop so that nothing touches views
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mDecryptedFile != null) {
            // Only the decrypted copy is removed; the cached file in its stored form stays for the
            // next open.
            mDecryptedFile.delete();
        }
        super.onDestroy();
    }
}
