/*
 * Saves a bitmap as a JPEG at quality 90 into an "image" folder under the app cache and returns
 * the file's absolute path, or "" when it fails. The external cache is preferred, and the internal
 * cache is used when getExternalCacheDir returns null. The context comes from MyApplication rather
 * than from the caller.
 */
package com.telratra.medicalrecords.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 把图片存成 JPEG，放在应用的外部缓存目录（不可用时放内部缓存目录）下的 image 目录
     *
     * @return 保存的绝对路径，失败时返回空字符串
     */
    public static String saveBitmap(Bitmap bitmap) {
        Context context = MyApplication.getM_Context();
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, "image");
        // The result of mkdirs is ignored. If the folder is still missing, the FileOutputStream
        // below throws, and the catch block returns "".
        dir.mkdirs();
        // Names are millisecond timestamps, so two saves in the same millisecond write to the same
        // file and the second replaces the first.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                // A failed compress returns "" without logging. The finally block still closes the
                // stream.
                return "";
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogManager.e(TAG, "saveBitmap failed", e);
            return "";
        } finally {
            // Runs on every path, including when out is still null because opening the stream
            // threw.
            IOUtils.closeQuietly(out);
        }
    }
}
