/*
 * Downloads a replacement APK while showing an ongoing notification, and opens the package
 * installer on the downloaded file only when its package name and signing certificates match the
 * installed app. One lazily created instance holds the download flags, the notification and the
 * downloader, so startDownload and cancelDownload act on the same state. startDownload resets
 * progress, posts the notification, hands the URL to the downloader with a callback built on this
 * instance, and raises the global updating flag. cancelDownload clears the flags, stops the
 * downloader, drops pending handler work and removes the notification.
 */
package com.telratra.medicalrecords.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.config.GlobalState;
import com.telratra.medicalrecords.common.net.download.HttpDownloader;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateHelper {
    public static String APK_URL = "http://download.medrecords.example/app/MedicalRecords_release.apk";
    private static final String TAG = "UpdateHelper";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UpdateHelper instance;
    private static final String DOWNLOAD_DIR = "/sdcard/yiBan/";
    private static final String APK_PATH = "/sdcard/yiBan/YiBan.apk";

    private static final int NOTIFICATION_ID = 0;
    int downloadState = 0;
    int progress;
    boolean downloading=false;
    Notification notification;
    NotificationManager notificationManager;
    Handler handler=MyApplication.getHandler();
    Context context=MyApplication.getContext();
    private HttpDownloader downloader=new HttpDownloader();

    public UpdateHelper(){
        // Field initializers run before this body, so context is already set when the service is
        // looked up.
        notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static  UpdateHelper getInstance(){
        if(instance==null){
            instance=new UpdateHelper();
        }
        return instance;
    }

    public void startDownload(){
        downloading=true;
        downloadState=0;
        progress=0;
        showDownloadNotification();
        downloadApk();
        GlobalState.updating=true;
    }

    public void cancelDownload(){
        downloading=false;
        downloadState=0;
        progress=0;
        GlobalState.updating=false;
        downloader.cancel();
        // A null token removes every pending callback and message on this handler, not only those
        // posted by the helper.
        handler.removeCallbacksAndMessages(null);
        notificationManager.cancel(NOTIFICATION_ID);

    }

    private void showDownloadNotification() {
        long when = System.currentTimeMillis();
        notification = new Notification (R.mipmap.logo,
                "开始下载", when);
        // An ongoing notification can't be swiped away; it goes away only through cancel with
        // NOTIFICATION_ID.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new  RemoteViews(context.getPackageName(),
                R.layout.download_notification_layout);
        contentView.setTextViewText(R.id.name, "依伴正在下载...");
        notification.contentView = contentView;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    private void downloadApk() {
        downloader.download(context, APK_URL, new DownloadCallback(this));
    }


    final void installApk() {
        File apkFile = new File(APK_PATH);
        // If the file is missing or the signature check fails, nothing happens and no error is
        // reported.
        if (apkFile.exists() && hasSameSignature(apkFile)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Needed because the start comes from a context that isn't an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(
                    Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
            context.startActivity(i);
        }
    }

    /**
     * Returns false if the archive can't be read, has no signatures, has another package name, or
     * the installed package can't be found or reports no signatures. Signatures are compared as
     * sets, so order and repeats don't matter: installed {A, B} and archive {B, A} match, but an
     * archive with only {A} does not.
     */
    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public boolean isDownloading() {
        return downloading;
    }
}
