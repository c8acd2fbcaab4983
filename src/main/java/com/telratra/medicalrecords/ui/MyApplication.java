/*
 * Starts the app's shared services once per process. It creates a folder under external storage
 * for logs, starts crash capture, logging, JPush and Umeng analytics, then configures the global
 * ImageLoader with a 50 MB LRU disk cache and an OkHttp-based downloader. The application context,
 * a Handler and that disk cache are kept in static fields so other classes can reach them through
 * the static getters. Those getters return null until onCreate has reached the line that sets each
 * field.
 */
package com.telratra.medicalrecords.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.telratra.medicalrecords.common.downloader.imageloader.cache.ImageLruDiskCache;
import com.telratra.medicalrecords.common.downloader.imageloader.loader.OkHttpImageDownloader;
import com.telratra.medicalrecords.common.helper.AppTypeHelper;
import com.telratra.medicalrecords.common.manager.CrashManager;
import com.telratra.medicalrecords.common.manager.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {

    private static Context m_Context;
    private static Handler m_Handler;
    private static DiskCache m_DisCache;
    List<Activity> activities = new ArrayList<Activity>();
    public static Map<String, Long> map;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before init() so getM_Context() already returns the context while the libraries
        // below start up.
        setM_Context(getApplicationContext());
        init();
        // onCreate runs on the main thread, so this Handler is bound to the main looper;
        // getM_Handler() returns null until this line has run.
        setM_Handler(new Handler());
        getAppTypeLimit();
    }

    public void init() {
        // The folder is created only if missing, and the result of mkdirs is ignored; the same
        // path is handed to LogManager.logInit below.
        File saveDir = Environment.getExternalStorageDirectory();
        String imagesPath = saveDir.getPath() + "/YiBanEr";
        File fileDir = new File(imagesPath);
        if (!fileDir.exists()) fileDir.mkdirs();
        // 启动异常捕获信息
        CrashManager manager = CrashManager.getInstance();
        manager.init(getApplicationContext());
        LogManager.logInit(false, getApplicationContext(), imagesPath);
        // 启动推送
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //umeng
        MobclickAgent.setDebugMode(true);
        // Automatic per-activity tracking is off, so screens report themselves, as FamilyFragment
        // does with onPageStart/onPageEnd.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        initImageLoader(getApplicationContext());
    }

    /**
     * 根据app类型更新相关限制
     */
    private void getAppTypeLimit() {
        AppTypeHelper.updateAppTypeLimit();
    }

    public static void initImageLoader(Context context) {
        try {
            // 50 * 1024 * 1024 = 52,428,800 bytes. If this constructor throws IOException, the
            // catch only prints it: m_DisCache keeps its old value and ImageLoader.init is never
            // called.
            m_DisCache =  new ImageLruDiskCache(createReserveDiskCacheDir(context), new Md5FileNameGenerator(), 50 * 1024 * 1024);
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
            config.threadPriority(Thread.NORM_PRIORITY);
            //缓存于内存中时，不允许同一个Uri多个大小
            config.denyCacheImageMultipleSizesInMemory();
            config.diskCache(m_DisCache);
            config.imageDownloader(new OkHttpImageDownloader(context));
            // LIFO serves the most recently queued image request first, so images just scrolled
            // into view load before older queued ones.
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            config.writeDebugLogs();
            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //获取图片磁盘缓存目录
    private static File createReserveDiskCacheDir(Context context) {
        // Passing false asks for the app's internal cache directory rather than external storage.
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        File individualCacheDir = new File(cacheDir, "Image");
        // Uses the "Image" subfolder when it exists or can be created; otherwise the cache falls
        // back to the cache directory itself.
        if (individualCacheDir.exists() || individualCacheDir.mkdir()) {
            cacheDir = individualCacheDir;
        }
        return cacheDir;
    }

    public static Context getM_Context() {
        return m_Context;
    }

    public static void setM_Context(Context m_Context) {
        MyApplication.m_Context = m_Context;
    }

    public static Handler getM_Handler() {
        return m_Handler;
    }

    public static void setM_Handler(Handler m_Handler) {
        MyApplication.m_Handler = m_Handler;
    }

    public static void setM_DisCache(DiskCache m_DisCache) {
        MyApplication.m_DisCache = m_DisCache;
    }

    public static DiskCache getM_DisCache() {
        return m_DisCache;
    }


}
