/*
 * Thin static wrappers over the shared universal-image-loader instance. Each method forwards to a
 * single library call, so callers never hold the singleton themselves.
 */
package com.telratra.medicalrecords.common.downloader.imageloader;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * universal-image-loader 的统一入口，ImageLoader 由 MyApplication.initImageLoader 初始化
 */
public class ImageloaderHelper {

    /**
     * 用初始化时的默认选项显示图片
     */
    public static void display(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /**
     * The options given here replace the configured defaults for this one display only.
     */
    public static void display(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * 只清内存缓存，磁盘缓存留给离线查看
     */
    public static void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * 停止全部加载任务
     */
    public static void stop() {
        ImageLoader.getInstance().stop();
    }
}
