/*
 * Shows one image full size in a zoomable PhotoView, drawing a thumbnail first when its URL
 * differs from the full image URL and then loading the full image with a round progress bar. Both
 * loads are posted on mHandler with a 500 ms delay. The full-image listener retries the load once
 * after any failure, and after out-of-memory failures it reloads with coarser scale types taken
 * from scaleType. Tapping the photo finishes the host activity with RESULT_OK, and onDestroyView
 * cancels the pending display task and queued loads.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.ui.base.BaseFragment;
import com.telratra.medicalrecords.ui.view.RoundProgressBar;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends BaseFragment {

    private final static String TAG = "ImageDetailFragment";

    private String mImageUrl;
    private String mThumbnailUrl;
    /**
     * Scale type for the first options build; replaced by the next scaleType entry on each
     * out-of-memory reload.
     */
    private ImageScaleType imageScaleType = ImageScaleType.NONE_SAFE;
    private PhotoView mImageView;
    private RoundProgressBar progressBar;
    private DisplayImageOptions options;
    private DisplayImageOptions thumbnailOptions;
    /**
     * Allows one extra delayed load after the first failure of any kind; cleared as soon as it is
     * used.
     */
    private boolean retry = true;
    /**
     * Count of out-of-memory failures so far, used as the index into scaleType of the next reload.
     */
    private int count;
    /**
     * Fallback order for out-of-memory reloads. The first load uses NONE_SAFE, the first reload
     * EXACTLY and the second EXACTLY_STRETCHED. A third out-of-memory failure reloads no more.
     */
    private ImageScaleType[] scaleType = {ImageScaleType.NONE_SAFE, ImageScaleType.EXACTLY, ImageScaleType.EXACTLY_STRETCHED};

    /**
     * 建立Fragement
     */
    public static ImageDetailFragment newInstance(String thumbnail, String imageUrl) {
        // Both URLs go into the arguments, so a fragment the pager recreates from saved state
        // still knows what to load.
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("thumbnail", thumbnail);
        args.putString("url", imageUrl);
        f.setArguments(args);
        return f;
    }

    /**
     * 创建方法
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both URLs stay null.
        mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
        mThumbnailUrl = getArguments() != null ? getArguments().getString("thumbnail") : null;
        // Fills the shared options field that both the delayed full load and the thumbnail-chained
        // full load read.
        initOptions(true, imageScaleType);
        initThumbnailOption();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (PhotoView) v.findViewById(R.id.image);
        mImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // getActivity() returns null once the fragment is detached, so the tap does
                // nothing then.
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

            }
        });
        progressBar = (RoundProgressBar) v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //图片加载监听器
        final SimpleImageLoadingListener callback = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // Stays true unless an out-of-memory reload is started, so the progress bar
                // remains visible while that reload runs.
                boolean hideProgress = true;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "下载错误，请检查网络";
                        LogManager.d(TAG, message);
                        break;
                    case NETWORK_DENIED:
                        message = "网络有问题，无法下载";
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case OUT_OF_MEMORY:
                        message = "图片太大无法显示";
                        LogManager.d(TAG, message);
                        // Example: the first OOM makes count 1 and reloads with EXACTLY; the
                        // second makes it 2 and uses EXACTLY_STRETCHED; the third makes it 3,
                        // which is not below 3, so no reload starts.
                        count++;
                        //如果出现OOM 选择合适的缩放大小
                        if (count < scaleType.length) {
                            hideProgress = false;
                            imageScaleType = scaleType[count];
                            //重新获取配置
                            DisplayImageOptions options = initOptions(false, imageScaleType);
                            //重新请求加载图片
                            ImageLoader.getInstance().displayImage(mImageUrl, mImageView, options, this);
                        }
                        break;
                    case UNKNOWN:
                        message = "未知的错误";
                        LogManager.d(TAG, message);
                        break;

                }
                // Runs after every failure type. On the first failure, even an out-of-memory one
                // that already started a reload, one more delayed full load is queued with the
                // options current at that time.
                if (retry) {
                    retry = false;
                    //如果发生错误，500毫秒后再次尝试加载图片
                    displayImage(this);
                }
                    if (hideProgress)
                        progressBar.setVisibility(View.GONE);

            }

            //加载完成，展示图片
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                LogManager.d(TAG, " onLoadingComplete");
                progressBar.setVisibility(View.GONE);
                // Sets the decoded bitmap directly on the PhotoView once the full image is ready.
                mImageView.setImageBitmap(loadedImage);
            }
        };


        //加载预览图
        final SimpleImageLoadingListener thumbnailCallback = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                LogManager.d(TAG, "thumbnailCallback onLoadingComplete");

                // The thumbnail stays in the view until the full image replaces it in the same
                // view.
                mImageView.setImageBitmap(loadedImage);
                //预览图加载完成之后加载原图
                ImageLoader.getInstance().displayImage(mImageUrl, mImageView, options, callback, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(Math.round(100.0f * current / total));
                    }
                });
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Without the thumbnail the full image still loads, and reports its own failure.
                displayImage(callback);
            }
        };
        //加载图片 开启一个非阻塞的延迟，500毫秒之后采取加载图片
        //如果预览图和原图一样，首先加载原图，避免重复加载
        if (!mThumbnailUrl.equals(mImageUrl)) {
            displayThumbnail(thumbnailCallback);
        } else {
            displayImage(callback);
        }
    }


    /**
     * 延迟加载原图
     */
    private void displayImage(final ImageLoadingListener callback) {
        // The load runs 500 ms later and reads the options field when it runs, not when it is
        // posted, so it picks up any scale type changed in between.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(mImageUrl, mImageView, options, callback, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Unlike the thumbnail chain, this listener does not make the bar visible;
                        // it only updates the percentage.
                        progressBar.setProgress(Math.round(100.0f * current / total));
                    }
                });
            }
        }, 500);
    }


    /**
     * 延迟加载预览图
     */
    private void displayThumbnail(final ImageLoadingListener thumbnailCallback) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(mThumbnailUrl, mImageView, thumbnailOptions, thumbnailCallback);
            }
        }, 500);
    }


    @Override
    public void onDestroyView() {
        // Stops the image loader from delivering a bitmap or callback to a view that is being
        // destroyed.
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
        // Posted Runnables carry what 0, so this also drops the delayed loads from displayImage
        // and displayThumbnail that have not yet run.
        mHandler.removeMessages(0, null);
        super.onDestroyView();
    }

    /**
     * 加载原图的设置
     *
     * @param hd             高精度
     * @param imageScaleType 图片适应屏幕的设置
     */
    private DisplayImageOptions initOptions(boolean hd, ImageScaleType imageScaleType) {

        // Full images are cached on disk but not in memory; the built options are stored in the
        // options field and also returned, so callers can use either.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(imageScaleType)
                .displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(hd ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();

        return options;

    }

    /**
     * 加载预览图的设置
     */
    private DisplayImageOptions initThumbnailOption() {
        // Thumbnails are also cached in memory and decoded with IN_SAMPLE_INT down-sampling; these
        // options are built once in onCreate and never changed.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(300))
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return thumbnailOptions;
    }
}
