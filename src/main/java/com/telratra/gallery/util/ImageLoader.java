/*
 * Process-wide thumbnail loader for local files. loadImage checks an in-memory LRU cache;
 * otherwise it shows a placeholder and decodes on a pool of three threads. It caches the result
 * and posts it to the main thread only if the view's tag still names the same path. The static
 * decode helpers pick a sample rate from the view's measured or layout size, falling back to a
 * screen-based default.
 */
package com.telratra.gallery.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telratra.gallery.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载：按控件大小采样解码，缩略图在线程池中解码并放入内存缓存
 */
public class ImageLoader
{
    private static ImageLoader mInstance;

    /**
     * 最多占用可用内存的 1/8
     */
    private final LruCache<String, Bitmap> mLruCache;
    /**
     * At most three decodes run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so results reach views on the main thread whichever pool thread
     * posts them.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private ImageLoader()
    {
        // maxMemory is in bytes and sizeOf returns bytes, so the limit and the entries share one
        // unit; a 256 MB heap allows 32 MB of bitmaps.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mLruCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                // Row bytes times height is the pixel buffer size; a 500x400 ARGB_8888 bitmap
                // counts 2000 * 400 = 800,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ImageLoader getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ImageLoader();
        }
        return mInstance;
    }

    /**
     * 异步加载缩略图。ImageView 的 tag 记下路径，解码完成时 tag 已换成别的路径（列表复用）就不再显示
     */
    public void loadImage(final String path, final ImageView imageView)
    {
        // The tag is set before the cache check, so even a cache hit makes any older pending
        // result for this view fail the tag test.
        imageView.setTag(path);
        Bitmap bitmap = mLruCache.get(path);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The placeholder replaces whatever the recycled view showed before, while the decode
        // runs.
        imageView.setImageResource(R.drawable.empty_photo);
        // 控件还没测量时按屏幕宽的 1/3 解码（网格为三列）
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        // The size is read on the calling thread. With a 1080-pixel-wide screen and an unmeasured
        // view, the request is at least 360x360.
        final int[] size = getImageViewSize(imageView, metrics.widthPixels / 3, metrics.widthPixels / 3);
        mThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bm = decodeSampledBitmap(path, size[0], size[1]);
                // A file that cannot be decoded leaves the placeholder and is not cached, so the
                // next request tries again.
                if (bm == null)
                {
                    return;
                }
                // Cached even if the view has since moved on to another path, so scrolling back
                // finds it in memory.
                mLruCache.put(path, bm);
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (path.equals(imageView.getTag()))
                        {
                            imageView.setImageBitmap(bm);
                        }
                    }
                });
            }
        });
    }

    /**
     * 同步解码一张本地图片。compress 为 true 时按控件大小（未测量时按屏幕大小）采样，否则解码原图
     */
    public static Bitmap decodeBitmap(String path, ImageView imageView, boolean compress)
    {
        if (!compress)
        {
            return BitmapFactory.decodeFile(path);
        }
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        // Falls back to the full screen size here, unlike loadImage's one third of the width.
        int[] size = getImageViewSize(imageView, metrics.widthPixels, metrics.heightPixels);
        return decodeSampledBitmap(path, size[0], size[1]);
    }

    /**
     * 以 2 的幂次采样解码，结果的宽高不小于 reqWidth x reqHeight（原图更小时按原图）。
     * 例如 4000x3000 的图要 1000x1000 时采样率为 2，得到 2000x1500
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds this call only fills outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while one more doubling still meets both requested sizes. For
        // 800x600 at 360x360, 2 would give 400x300, which misses the height, so the sample size
        // stays 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight)
        {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 控件的实际宽高，没有时取布局参数里的固定值，再没有时用给定的默认值
     */
    private static int[] getImageViewSize(ImageView imageView, int defWidth, int defHeight)
    {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // getWidth is 0 before layout. Layout sizes such as MATCH_PARENT or WRAP_CONTENT are not
        // positive, so they also fall through to the default.
        if (width <= 0 && lp != null)
        {
            width = lp.width;
        }
        if (height <= 0 && lp != null)
        {
            height = lp.height;
        }
        return new int[]{width > 0 ? width : defWidth, height > 0 ? height : defHeight};
    }
}
