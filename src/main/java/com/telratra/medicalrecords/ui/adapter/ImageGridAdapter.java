/*
 * Shows a grid of medical record attachments, loading each thumbnail with Universal Image Loader
 * and showing progress in a round bar per cell. On a click it builds parallel arrays of thumbnail
 * and full image addresses for the image entries (attachtype "1"), maps the clicked position into
 * those arrays, and opens either the image pager or the PDF viewer. An attachment whose attachsize
 * parses above 1.0 and is not yet cached goes through a network check first, and may get a
 * data-use dialog. Download addresses carry the logged-in user's uid and token read from the local
 * database. The context must be an Activity, because both viewers are started for a result from
 * it.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.artifex.mupdfdemo.ReportURLMuPDFActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.activity.records.ImagePagerActivity;
import com.telratra.medicalrecords.ui.view.RoundProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = "ImageGridAdapter";

    private LayoutInflater inflater;
    /**
     * Keeps the list reference it is given; refreshData swaps it for another one.
     */
    protected List<MedicalRecordAttach> datas;
    protected DisplayImageOptions options;
    private Context mContext;
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_THUMBNAIL = "iamge_thumbnail";
    /**
     * The same request code is used for the image pager and the PDF viewer.
     */
    protected static final int REQUEST_CODE_START_FOR_RESULT = 101;

    public ImageGridAdapter(Context context, List<MedicalRecordAttach> data) {
        this.datas = data;
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        options = initOption();

    }

    /**
     * Replaces the list and redraws the grid; nothing from the old list is kept.
     */
    public void refreshData(List<MedicalRecordAttach> data) {
        this.datas = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // ViewHolder为内部类,用于缓存列表项子View对象
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_grid_image, viewGroup, false);
            holder = new ViewHolder();
            assert view != null;
            holder.imageView = ((ImageView) view.findViewById(R.id.image));
            holder.bar = (RoundProgressBar) view.findViewById(R.id.progress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The callbacks capture this cell's holder, so progress and hiding go to the bar of the
        // recycled view now showing this position.
        ImageLoader.getInstance().displayImage(datas.get(position).smallimgurl, holder.imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.bar.setProgress(0);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.bar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.bar.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Converts bytes to a percentage, e.g. 300 of 1200 gives round(25.0) = 25.
                holder.bar.setProgress(Math.round(100.0f * current / total));
            }
        });


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        LogManager.d(TAG, "onItemClick : " + position + " data : " + String.valueOf(datas.get(position)));
        MedicalRecordAttach medicalRecordAttach = datas.get(position);
        String attachSize = medicalRecordAttach.attachsize;  //文件大小

        // Both arrays are built fresh from datas on each click with the same image filter, so
        // index k in one matches index k in the other.
        String[] thumbnailImageData = getImageThumbnails();
        String[] urls = getUrls();

        //无数据不做处理
        if (thumbnailImageData == null || urls == null)
            return;

        // The arrays hold only the images, so the position becomes the count of images before
        // this entry. For example, a PDF then two images: the second image (position 2) gives 1.
        int imageIndex = 0;
        for (int i = 0; i < position; i++) {
            if (datas.get(i).attachtype.equals("1")) {
                imageIndex++;
            }
        }
        position = imageIndex;
        // Clamps the index when the clicked entry is a PDF after the last image, e.g. images at 0
        // and 1 and a PDF at 2 give 2, clamped to 1. Only the image viewer uses this index.
        if (urls.length <= position) {
            position = urls.length - 1;
        }

        // Throws NumberFormatException if attachtype is not numeric; any value other than 1 is
        // handled as a PDF.
        int medicalRecordType = Integer.parseInt(medicalRecordAttach.attachtype);
        //是否显示请注意网络流量
        // Keys as the viewers cache them: the image pager's address, or the PDF's <mraid>.pdf file.
        String cacheKey = medicalRecordType == 1 ? RequestUrls.URL_DOWNLOAD_FILE + getContentString(medicalRecordAttach.mid) : medicalRecordAttach.mid + ".pdf";
        // Small or already cached attachments skip every network check below and open at once;
        // attachsize must parse as a float or this throws.
        if (Float.parseFloat(attachSize) > 1.0f && !isExistImage(cacheKey, medicalRecordType)) {
            //不是wifi  且开启了用户设置推送则显示
            if (NetworkManager.isConnnected(mContext) && (!isWifiSwitchEnalble())) {
                // Reached only when connected, not on WiFi and the warning preference is still on;
                // the viewer then opens only if the user confirms.
                showAlertDialog(medicalRecordType, position, thumbnailImageData, urls, medicalRecordAttach.mid);
            } else {
                //查看网络链接及网络用流量问题
                if (!NetworkManager.isConnnected(mContext)) {
                    // With no connection, nothing is opened and only a toast is shown.
                    Toast.makeText(mContext, R.string.toast_check_network, Toast.LENGTH_SHORT).show();
                } else {
                    // Connected on WiFi, or the user has turned the warning off, so the viewer
                    // opens without asking.
                    if (medicalRecordType == 1) {
                        start2ImageDisplay(position, thumbnailImageData, urls);
                    } else {
                        start2PDFDisplayActivity(mContext, medicalRecordAttach.mid);
                    }
                }
            }

        } else {
            if (Integer.parseInt(medicalRecordAttach.attachtype) == 1) {
                start2ImageDisplay(position, thumbnailImageData, urls);
            } else {
                start2PDFDisplayActivity(mContext, medicalRecordAttach.mid);
            }
        }

    }

    /**
     * Caches the cell's child views in the view tag, so a recycled cell skips findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        RoundProgressBar bar;
    }

    /**
     * Shows a placeholder while loading and another image on failure, caches in memory and on
     * disk, subsamples by an integer factor, honours EXIF orientation, and decodes to RGB_565 at 2
     * bytes per pixel instead of 4 for ARGB_8888.
     */
    private DisplayImageOptions initOption() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.img_download_failed)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Delegates to ImageloaderHelper.stop.
     */
    public void stopImageloader() {
        ImageloaderHelper.stop();
    }

    /**
     * 图片或pdf是否已经被缓存过
     *
     * @param fileName 文件名
     * @return 文件是否存在
     */
    private boolean isExistImage(String fileName, int type) {
        // Images are looked up in the application's disk cache under their download address. PDFs
        // are looked up as a file in the cache directory's PDF folder.
        boolean isExist = false;
        if (type == 1) {
            isExist = MyApplication.getM_DisCache().get(fileName) != null;

        } else {
            isExist = isExsistPDF(fileName);
        }
        return isExist;
    }

    private boolean isExsistPDF(String fileName) {
        // Resolves to <cacheDir>/PDF/<fileName>; the caller has already added the .pdf suffix.
        File file = new File(mContext.getCacheDir() + "/PDF", fileName);
        return file.exists();
    }

    /**
     * 手动修改wifi切换设置
     */
    private void saveWifiChoise(boolean isAutoDownload) {
        // Shares the auto_download_pdf key with isWifiSwitchEnalble; commit writes at once, so the
        // next click already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("auto_download_pdf", isAutoDownload).commit();
    }

    /**
     * 手动切换wifi下载网络流量设置是否开启
     *
     * @return boolean
     */
    protected boolean isWifiSwitchEnalble() {
        // Defaults to true, so the data-use warning is on until the user turns it off.
        boolean isDownLoadEnalble = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_download_pdf", true);
        boolean iswifi = NetworkManager.isWiFiEnabled(mContext);
        // True means no warning is needed: NetworkManager reports WiFi, or the user has turned the
        // warning off.
        return (iswifi || (!isDownLoadEnalble));
    }

    /**
     * Builds a cancelable data-use dialog that ignores touches outside it; a confirm opens the
     * same viewer the click would have opened.
     */
    private void showAlertDialog(final int type, final int position, final String[] thumbnailData, final String[] urls, final String fileName) {

        final Dialog dialog = new Dialog(mContext, R.style.upload_dialog);
        //对话框宽度为屏幕宽度的75%
        int popwindWidth = Math.round(Utils.getDeviceWidthInPixels(mContext) * 0.75f);
        // The width is 75% of the device width and the height wraps the content, e.g. 1080 px
        // gives 810 px.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(popwindWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        //按返回键可取消显示
        dialog.setCancelable(true);
        //触摸一边不可取消对话框
        dialog.setCanceledOnTouchOutside(false);
        //设置对话框内容
        View root = View.inflate(mContext, R.layout.dialog_network_traffic, null);
        dialog.addContentView(root, params);
        View confirm = root.findViewById(R.id.btn_confirm);
        View cancel = root.findViewById(R.id.btn_cancel);
        final CheckBox checkBox = (CheckBox) root.findViewById(R.id.check_remeber);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog first; cancel does nothing more.
                dialog.dismiss();
                if (v.getId() == R.id.btn_confirm) {
                    //记住本次设置
                    if (checkBox.isChecked()) {
                        // Storing false makes isWifiSwitchEnalble return true from now on, so this
                        // dialog is skipped for later large downloads.
                        saveWifiChoise(false);
                    }

                    if (type == 1) {
                        start2ImageDisplay(position, thumbnailData, urls);
                    } else {
                        start2PDFDisplayActivity(mContext, fileName);
                    }

                } else if (v.getId() == R.id.btn_cancel) {
                }

            }
        };
        confirm.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        dialog.show();
    }

    /**
     * Keeps only the image entries, in list order, so the result lines up with getUrls.
     */
    private String[] getImageThumbnails() {
        List<String> thumbnailList = new ArrayList<>();
        for (MedicalRecordAttach medicalRecordAttach : datas) {
            if (medicalRecordAttach.attachtype.equals("1")) {
                thumbnailList.add(medicalRecordAttach.smallimgurl);
            }
        }
        return thumbnailList.toArray(new String[thumbnailList.size()]);
    }


    /**
     * Each image entry triggers a separate database read of the logged-in user in
     * getContentString.
     */
    private String[] getUrls() {
        String urlHead = RequestUrls.URL_DOWNLOAD_FILE;

        List<String> urls = new ArrayList<>();
        for (MedicalRecordAttach medicalRecordAttach : datas) {
            if (medicalRecordAttach.attachtype.equals("1")) {
                String data = getContentString(medicalRecordAttach.mid);
                String url = urlHead + data;
                urls.add(url);
            }
        }
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * Passes the clicked image index and both arrays; the cast throws ClassCastException if the
     * adapter was built with a context that is not an Activity.
     */
    private void start2ImageDisplay(int position, String[] thumbnailData, String[] urls) {
        Intent image = new Intent(mContext, ImagePagerActivity.class);
        image.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        image.putExtra(EXTRA_IMAGE_INDEX, position);
        image.putExtra(EXTRA_IMAGE_URLS, urls);
        image.putExtra(EXTRA_IMAGE_THUMBNAIL, thumbnailData);
        ((Activity) mContext).startActivityForResult(image, REQUEST_CODE_START_FOR_RESULT);
    }


    private void start2PDFDisplayActivity(Context context, String fileName) {
        String filePath = context.getCacheDir() + "/PDF/" + fileName;
        Uri uri = Uri.parse(filePath);
        Intent intent = new Intent(context, ReportURLMuPDFActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only when no cached file exists does the viewer get a download address and file name;
        // otherwise it opens the cached path alone.
        if (!isExsistPDF(fileName + ".pdf")) {
            String contentString = RequestUrls.URL_DOWNLOAD_FILE + getContentString(fileName);
            intent.putExtra("url", contentString);
            intent.putExtra("filename", fileName);
        }
        intent.setData(uri);
        ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
    }

    //取得查看pdf图片的信息。
    private String getContentString(String medicalRecordAttachID) {
        // Returns a query string such as "?uid=7&ticket=abc&mraid=42" for uid 7, token abc and id
        // 42; it is appended to RequestUrls.URL_DOWNLOAD_FILE by the callers.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(mContext);
        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        String content = "?uid=" + uid + "&ticket=" + ticket + "&mraid=" + medicalRecordAttachID;
        LogManager.d(TAG, "mraid=" + medicalRecordAttachID);
        return content;
    }


}
