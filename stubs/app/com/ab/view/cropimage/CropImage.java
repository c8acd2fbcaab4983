/* Stand-in for AndBase's CropImage (com.ab.view.cropimage), which no registry serves: puts a
 * square crop frame over a bitmap shown in a CropImageView (centred, 4/5 of the bitmap's shorter
 * side), rotates the bitmap by whole degrees, cuts out the framed part and saves it as a JPEG file
 * in the app's cache folder. */
package com.ab.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage {

    private final Context mContext;
    private final CropImageView mImageView;
    private Bitmap mBitmap;

    /** handler is not needed: every step here runs on the caller's (UI) thread. */
    public CropImage(Context context, CropImageView imageView, Handler handler) {
        mContext = context;
        mImageView = imageView;
    }

    /** Starts cropping bitmap (already shown in the view) with a centred square frame. */
    public void crop(Bitmap bitmap) {
        mBitmap = bitmap;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 4 / 5f;
        float left = (bitmap.getWidth() - side) / 2;
        float top = (bitmap.getHeight() - side) / 2;
        mImageView.setCropRect(new RectF(left, top, left + side, top + side));
    }

    /** Turns the bitmap clockwise by degrees, shows it and starts a new frame on it. */
    public void startRotate(float degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
        mImageView.setImageBitmapResetBase(rotated, true);
        crop(rotated);
    }

    /** The part of the bitmap inside the frame (whole pixels), or the whole bitmap without a frame. */
    public Bitmap cropAndSave() {
        RectF frame = mImageView.getCropRect();
        if (frame == null) {
            return mBitmap;
        }
        Rect r = new Rect();
        frame.round(r);
        r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return Bitmap.createBitmap(mBitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
    }

    /** Writes bitmap as a JPEG into the cache folder and returns its path, or null if it fails. */
    public String saveToLocal(Bitmap bitmap) {
        File file = new File(mContext.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
