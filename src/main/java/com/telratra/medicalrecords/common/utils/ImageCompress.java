/*
 * Shrinks an image read from a content Uri before upload. It first reads only the size, then
 * decodes with a power-of-two sample size, then scales so the long side is at most MAX_SIDE, and
 * finally writes a JPEG at QUALITY into cache/compress. The returned CompressOptions always holds
 * a file. It is the compressed file on success and the caller's srcFile on any early return or
 * exception, so callers can use destFile without a null check. The decoded bitmap never leaves the
 * method and is recycled in finally.
 */
package com.telratra.medicalrecords.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.telratra.medicalrecords.common.manager.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传前压缩图片：长边缩到 MAX_SIDE 以内，存成 JPEG
 */
public class ImageCompress {
    private static final String TAG = "ImageCompress";
    /**
     * 压缩后图片长边的最大像素
     */
    private static final int MAX_SIDE = 1600;
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private static final int QUALITY = 80;

    /**
     * Holder for the result file, so the method can hand back either the new file or the original.
     */
    public static class CompressOptions {
        /**
         * 压缩结果文件；压缩失败时就是原文件
         */
        public File destFile;
    }

    /**
     * 把 uri 指向的图片压缩到应用缓存目录下的 compress/<原文件名>.jpg。
     * 例如 4000x3000 的照片先按 2 采样成 2000x1500，再缩放成 1600x1200
     *
     * @param srcFile uri 对应的原文件，用于命名，压缩失败时原样返回
     */
    public CompressOptions compress(Context context, Uri uri, File srcFile) {
        CompressOptions options = new CompressOptions();
        // Starts as the source file so every early return and every exception path hands the
        // original back.
        options.destFile = srcFile;
        ContentResolver resolver = context.getContentResolver();
        InputStream in = null;
        FileOutputStream out = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
            decodeOptions.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, decodeOptions);
            // The bounds pass has consumed the stream, so it is closed here and the Uri is opened
            // again for the real decode.
            IOUtils.closeQuietly(in);
            int longSide = Math.max(decodeOptions.outWidth, decodeOptions.outHeight);
            // When the data cannot be decoded, BitmapFactory leaves the sizes at -1, so a
            // non-image lands here and the original file is returned.
            if (longSide <= 0) {
                LogManager.e(TAG, "not an image : " + uri);
                return options;
            }
            int sampleSize = 1;
            // Doubles the sample size while the sampled long side would still be at least
            // MAX_SIDE. For 4000: 4000/2=2000 passes and 4000/4=1000 fails, so the sample size is
            // 2. Once sampling is used, the decoded long side stays at or above 1600 and the later
            // step only ever shrinks.
            while (longSide / (sampleSize * 2) >= MAX_SIDE) {
                sampleSize *= 2;
            }
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = sampleSize;
            in = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            if (bitmap == null) {
                return options;
            }
            // For 2000x1500 the scale is 1600/2000=0.8, giving 1600x1200. An image whose long side
            // is 1600 or less gets a scale of 1 or more and is not enlarged.
            float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                // createScaledBitmap can return the same instance, so the original is recycled
                // only when a new bitmap came back.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            File dir = new File(context.getCacheDir(), "compress");
            dir.mkdirs();
            // Named after the source file with ".jpg" appended, so "a.jpg" becomes "a.jpg.jpg".
            // Compressing another file with the same name replaces the earlier result.
            File destFile = new File(dir, srcFile.getName() + ".jpg");
            out = new FileOutputStream(destFile);
            // destFile switches to the new file only when compress reports success. Otherwise the
            // caller still gets srcFile.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                out.flush();
                options.destFile = destFile;
            }
        } catch (IOException e) {
            // Covers openInputStream failing as well, and the method then returns the original
            // file.
            LogManager.e(TAG, "compress failed : " + uri, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            // The pixels are released here because only the written file is handed back.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return options;
    }
}
