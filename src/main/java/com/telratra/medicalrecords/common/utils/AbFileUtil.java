/*
 * Loads a bitmap from a file, either at full size or fitted inside a box. The fitted path decodes
 * a subsampled bitmap through the gallery ImageLoader and then scales it down exactly, recycling
 * the intermediate so only one bitmap stays in memory.
 */
package com.telratra.medicalrecords.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telratra.gallery.util.ImageLoader;

import java.io.File;

/**
 * SD 卡上的图片读取
 */
public class AbFileUtil {

    /**
     * 从 SD 卡读取图片。type 为 1 时缩放到 newWidth x newHeight 以内（保持宽高比，先采样解码），
     * 其它值读原图。文件不存在或不是图片时返回 null。
     * 例如 2000x1000 的图按 500x500 读取得到 500x250
     */
    public static Bitmap getBitmapFromSD(File file, int type, int newWidth, int newHeight) {
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        if (type != 1) {
            // Any type other than 1 decodes the full image, whatever newWidth and newHeight are.
            return BitmapFactory.decodeFile(path);
        }
        Bitmap bitmap = ImageLoader.decodeSampledBitmap(path, newWidth, newHeight);
        if (bitmap == null) {
            return null;
        }
        // The smaller of the two ratios makes both sides fit. For example, a decoded 1000x500
        // bitmap in a 500x500 box gives min(0.5, 1.0) = 0.5, so the result is 500x250.
        float scale = Math.min((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        // An image that already fits is returned as decoded and never enlarged.
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is at least 1 px, because createScaledBitmap rejects a size of zero.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same object when the size is unchanged, and recycling
        // it then would destroy the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
