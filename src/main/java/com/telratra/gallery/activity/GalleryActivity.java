/*
 * Lets the user pick up to nine images from device storage, or one image as a head portrait, and
 * returns the chosen paths to the caller. onCreate reads the launch mode and any preselected
 * paths. A background thread then queries MediaStore for JPEG and PNG images, fills mImgs and the
 * folder list, and posts to mHandler, which builds the grid adapter and the folder popup on the UI
 * thread. Selection state lives in static fields here and in MyAdapter, so every instance shares
 * it until onDestroy clears it. Camera captures and preview-screen results come back through
 * onActivityResult and update that shared selection.
 */
package com.telratra.gallery.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.gallery.R;
import com.telratra.gallery.bean.ImageFolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GalleryActivity extends Activity implements
        View.OnClickListener, ListImageDirPopupWindow.OnImageDirSelected,
        MyAdapter.OnItemSelectedListner, MyAdapter.OnItemClickListner
{
    private static final String TAG = "GalleryActivity";
    /**
     * Request code MyAdapter uses to start the preview screen; onActivityResult matches it to read
     * back the edited selection.
     */
    public static final int ACTIVITY_REQUEST_CODE = 1;

    /**
     * Sum of matching files found in each scanned folder, added to by the scan thread.
     */
    int totalCount = 0;
    /**
     * Read from the "head_portrait" extra; when true, a single tap returns one path and the
     * confirm button and ticks are hidden.
     */
    private boolean isSeleteHeadPortrait = false;
    /**
     * Request code for the camera intent started in doTakePhoto, matched in onActivityResult.
     */
    private static final int CAMERA_WITH_DATA = 3023;

    /**
     * 最大允许选择图片数量
     */
    private static final int MAX_SELECTED_COUNT = 9;
    /**
     * Static, so the count outlives this instance; onDestroy zeroes it through reset so the next
     * launch starts at 0.
     */
    private static int m_SelectedCount = 0;
    private static String mFileName = "";

    private int mPicsSize;
    /**
     * 当前显示的文件夹
     */
    private File mImgDir;
    /**
     * 所有的图片
     */
    private List<String> mImgs = new ArrayList<String>();

    private GridView mGirdView;
    private MyAdapter mAdapter;
    /**
     * 临时的辅助类，用于防止同一个文件夹的多次扫描
     */
    private HashSet<String> mDirPaths = new HashSet<String>();

    /**
     * 扫描拿到所有的图片文件夹
     */
    private List<ImageFolder> mImageFloders = new ArrayList<ImageFolder>();

    private RelativeLayout mBottomLy;

    private TextView mChooseDir;
    private TextView mConfirmBtn;

    private Button mBackBtn;

    private int mScreenHeight;

    private ListImageDirPopupWindow mListImageDirPopupWindow;

    private ProgressDialog mProgressDialog;

    /**
     * Target file handed to the camera, read back when the capture result arrives.
     */
    private String mCurCameraPhotoPath;

    public static void setM_SelectedCount(int m_SelectedCount)
    {
        GalleryActivity.m_SelectedCount = m_SelectedCount;
    }

    private File mCurrentPhotoFile;

    /**
     * Runs on the UI thread after the scan; with an empty mImgs it only shows a toast and leaves
     * mAdapter null.
     */
    private void data2View()
    {
        if (mImgs.isEmpty())
        {
            Toast.makeText(getApplicationContext(), "没有扫描到图片",
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            // When mImgs holds only the camera tile, no folder was recorded, so
            // mImageFloders.get(0) is not read; otherwise entry 0 is the all-photos folder, whose
            // dir is "/" as well.
            if (mImgs.size() > 1)
            {
                mImgDir = new File(mImageFloders.get(0).getDir());
            }
            else
            {
                mImgDir = new File("/");
            }

            mAdapter = new MyAdapter(this, mImgs, R.layout.gallery_grids_item,
                    mImgDir.getAbsolutePath(), isSeleteHeadPortrait);
            mAdapter.setOnItemClickListner(this);
            mGirdView.setAdapter(mAdapter);
            mAdapter.setOnItemSelectedListener(this);
        }

    }

    private void initListDirPopupWindw()
    {
        // The popup spans the full width and 70% of the screen height, e.g. a 1920 px screen gives
        // 1344 px; it lists mImageFloders, so it is built only after the scan has filled that
        // list.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
                mImageFloders, LayoutInflater.from(getApplicationContext()).inflate(R.layout.gallery_list_dir, null));

        mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {

            @Override
            public void onDismiss()
            {

                // Dismissing the popup resets the window alpha to 1.0, fully opaque.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity_main);
        // The mode is read before initView, which hides the confirm button in head-portrait mode;
        // getDataFromIntent writes to mConfirmBtn, so it must follow initView; getImages runs last
        // because its handler needs the views.
        isSeleteHeadPortrait = getIsSelectHeadPortrait();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Kept for the popup height in initListDirPopupWindw.
        mScreenHeight = outMetrics.heightPixels;
        initView();
        getDataFromIntent();
        getImages();
    }

    private boolean getIsSelectHeadPortrait()
    {
        boolean result = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            result = intent.getBooleanExtra("head_portrait", false);
        }
        return result;
    }

    private void getDataFromIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Paths the caller already chose, under "datas", seed the shared selection and the
            // counter text, e.g. three paths show "(3/9)" after the OK label.
            List<String> datas = intent.getStringArrayListExtra("datas");
            if (datas != null)
            {
                MyAdapter.setDatas(datas);
                setM_SelectedCount(datas.size());
                mConfirmBtn.setText(getString(R.string.gallery_ok) + "(" + m_SelectedCount + "/" + MAX_SELECTED_COUNT + ")");
            }
        }
    }

    /**
     * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中，完成图片和图片文件夹的扫描
     */
    private void getImages()
    {
        // Without mounted external storage nothing is scanned, so mAdapter and the popup stay null
        // and tapping the bottom bar does nothing.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        // 显示进度条
        mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

        // The MediaStore query and directory listings run off the UI thread; results reach the UI
        // only through mHandler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                String firstImage = null;

                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = GalleryActivity.this
                        .getContentResolver();

                // 只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png", "image/jpg"},
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                // Rows come back newest-modified first. With no rows, mImgs gets only the camera
                // tile and the folder list stays empty.
                if (mCursor.getCount() == 0)
                {
                    mCursor.close();
                    // The tile is a drawable resource id written as a decimal string; it never
                    // starts with "/", which is how MyAdapter and onItemClick tell it apart from a
                    // file path.
                    mImgs.add(0, "" + R.drawable.ic_add_photo_nor);
                    // No message is sent once the activity is finishing, so the handler does not
                    // build views for a closing screen.
                    if (!isFinishing())
                    {
                        mHandler.sendEmptyMessage(0x110);
                    }
                }
                else
                {
                    // The first row, the newest image, becomes the cover of the all-photos entry,
                    // whose count is the total row count.
                    mCursor.moveToFirst();
                    ImageFolder imageFloder = new ImageFolder();
                    imageFloder.setDir("/");
                    imageFloder.setFirstImagePath(mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)));
                    imageFloder.setName(getString(R.string.all_photo));
                    imageFloder.setCount(mCursor.getCount());
                    imageFloder.setMark(true);
                    mImageFloders.add(imageFloder);
                    // Moves back before the first row so the loop below also visits the row read
                    // above.
                    mCursor.moveToPosition(-1);
                    while (mCursor.moveToNext())
                    {
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor.getColumnIndex((MediaStore.Images.Media.DATA)));
                        mImgs.add(path);
                        if (firstImage == null)
                            firstImage = path;

                        File parentFile = new File(path).getParentFile();
                        // A path without a parent adds its image to mImgs but creates no folder.
                        if (parentFile == null)
                            continue;
                        String dirPath = parentFile.getAbsolutePath();
                        ImageFolder dirFolder = null;

                        // Only the first image seen in a folder, its newest one, creates the
                        // folder entry and becomes its cover; later images from that folder skip
                        // the directory listing below.
                        if (mDirPaths.contains(dirPath))
                        {
                            continue;
                        }
                        else
                        {
                            mDirPaths.add(dirPath);
                            dirFolder = new ImageFolder();
                            dirFolder.setDir(dirPath);
                            dirFolder.setFirstImagePath(path);
                            // The name is the last path segment, e.g.
                            // "/storage/emulated/0/DCIM/Camera" gives "Camera".
                            dirFolder.setName(dirPath.substring(dirPath.lastIndexOf("/") + 1));
                        }
                        // The folder count comes from listing the directory by extension, matched
                        // case-sensitively, not from MediaStore rows; a file ending in ".JPG" is
                        // not counted.
                        String[] paths = parentFile.list(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String filename)
                            {
                                if (filename.endsWith(".jpg")
                                        || filename.endsWith(".png")
                                        || filename.endsWith(".jpeg"))
                                    return true;
                                return false;
                            }
                        });
                        // File.list returns null when the directory cannot be listed, which counts
                        // as 0.
                        int picSize = paths == null ? 0 : paths.length;

                        totalCount += picSize;

                        dirFolder.setCount(picSize);
                        mImageFloders.add(dirFolder);
                    }
                    mCursor.close();
                    // The camera tile is inserted after the loop at index 0, so it heads the grid,
                    // ahead of the newest image.
                    mImgs.add(0, "" + R.drawable.ic_add_photo_nor);
                    // 扫描完成，辅助的HashSet也就可以释放内存了
                    mDirPaths = null;
                    if (!isFinishing())
                    {
                        mHandler.sendEmptyMessage(0x110);
                    }
                }
            }
        }).start();
    }

    private void initView()
    {
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
        mConfirmBtn = (TextView) findViewById(R.id.tv_selected);
        mBackBtn = (Button) findViewById(R.id.backBtn);
        mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        mConfirmBtn.setText(getString(R.string.gallery_ok) + "(" + m_SelectedCount + "/" + MAX_SELECTED_COUNT + ")");
        mBottomLy.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);

        // In head-portrait mode the confirm button is hidden but keeps its space in the layout.
        if (isSeleteHeadPortrait)
        {
            mConfirmBtn.setEnabled(true);
            mConfirmBtn.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Zeroes only the static counter; the shared selection list is cleared separately through
     * MyAdapter.clear.
     */
    public void reset()
    {
        setM_SelectedCount(0);
    }

    /**
     * Called by the popup with the chosen folder; rebuilds mImgs and a new adapter over it, while
     * the static selection carries over.
     */
    @Override
    public void selected(ImageFolder floder)
    {
        mImgs.clear();
        mImgDir = new File(floder.getDir());
        // "/" marks the all-photos entry: MediaStore is queried again and the camera tile goes
        // back to index 0. A real folder is instead listed by extension and gets no camera tile.
        if (mImgDir.getAbsolutePath().equals("/"))
        {
            getAllImages();
            mImgs.add(0, "" + R.drawable.ic_add_photo_nor);
        }
        else
        {
            String[] fileNames = mImgDir.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    if (filename.endsWith(".jpg")
                            || filename.endsWith(".png")
                            || filename.endsWith(".jpeg"))
                        return true;
                    return false;
                }
            });

            // A folder that cannot be listed leaves the grid empty.
            if (fileNames != null)
            {
                for (String string : fileNames)
                {
                    // File.toString gives the folder path, so each entry is a full path starting
                    // with "/".
                    mImgs.add(mImgDir + "/" + string);
                }
            }
        }

        mAdapter = new MyAdapter(this, mImgs, R.layout.gallery_grids_item,
                mImgDir.getAbsolutePath(), isSeleteHeadPortrait);
        mAdapter.setOnItemClickListner(this);
        mGirdView.setAdapter(mAdapter);
        mAdapter.setOnItemSelectedListener(this);
        mChooseDir.setText(floder.getName());
        // Dismissing also runs the onDismiss listener, which restores the window alpha.
        mListImageDirPopupWindow.dismiss();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // mHandler is created with the activity on the UI thread, so this runs there; any
            // message closes the progress dialog, builds the grid and only then the folder popup.
            mProgressDialog.dismiss();
            data2View();
            initListDirPopupWindw();
        }
    };

    /**
     * Same query as the scan; the cursor starts before the first row, so moveToNext alone visits
     * every row. It appends to mImgs without clearing it; the caller clears it first.
     */
    private void getAllImages()
    {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = GalleryActivity.this
                .getContentResolver();

        // 只查询jpeg和png的图片
        Cursor mCursor = mContentResolver.query(imageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png", "image/jpg"},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");


        while (mCursor.moveToNext())
        {
            // 获取图片的路径
            String path = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));

            mImgs.add(path);
        }
        mCursor.close();


    }

    /**
     * Starts the system camera, writing to a new ".png" file in the Pictures folder of external
     * storage, named by the current time in milliseconds.
     */
    private void doTakePhoto()
    {
        try
        {
            Log.d(TAG, " doTakePhoto " + System.currentTimeMillis());
            mFileName = System.currentTimeMillis() + ".jpg";
            mCurCameraPhotoPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + Environment.DIRECTORY_PICTURES + "/" + System.currentTimeMillis() + ".png";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to save the image at that path; the result arrives
            // under CAMERA_WITH_DATA.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCurCameraPhotoPath)));
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (Exception e)
        {
            Toast.makeText(this, R.string.open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The static count and the static selection list would otherwise carry into the next
        // launch of this screen.
        reset();
        if(mAdapter != null)
        {
            mAdapter.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, " requestCode : " + requestCode + " resultCode :  " + resultCode);
        // Preview result: its "datas" list replaces the shared selection unless it is longer than
        // nine, then the grid and counter are refreshed from the list MyAdapter actually kept.
        if (requestCode == ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null)
        {
            List<String> selectedDatas = data.getStringArrayListExtra("datas");
            MyAdapter.setDatas(selectedDatas);
            if (null != mAdapter)
            {
                mAdapter.notifyDataSetChanged();
            }
            int selectedCount = MyAdapter.getmSelectedImage().size();
            m_SelectedCount = selectedCount;
            mConfirmBtn.setText(getString(R.string.gallery_ok) + "(" + selectedCount + "/" + MAX_SELECTED_COUNT + ")");
        }
        else if (requestCode == CAMERA_WITH_DATA && resultCode == Activity.RESULT_OK)
        {
            Log.d(TAG, " mCurCameraPhotoPath : " + mCurCameraPhotoPath);
            // The path is still null if no capture was started by this instance.
            if (mCurCameraPhotoPath == null)
                return;

            String currentFilePath = new String(mCurCameraPhotoPath);
            // The new photo goes to index 1, right after the camera tile at index 0.
            mImgs.add(1, currentFilePath);
            //选择头像的时候不允许多选
            if (!isSeleteHeadPortrait)
            {
                // Works on a copy so the shared list changes only through setDatas below.
                List<String> selectedPaths = new ArrayList<String>(MyAdapter.getmSelectedImage());
                selectedPaths.add(currentFilePath);
                // A refused photo is not counted, so the count stays at the cap.
                int selectedCount = Math.min(selectedPaths.size(), MAX_SELECTED_COUNT);
                setM_SelectedCount(selectedCount);
                mConfirmBtn.setText(getString(R.string.gallery_ok) + "(" + selectedCount + "/" + MAX_SELECTED_COUNT + ")");
                // E.g. with nine already selected, the copy holds ten: the counter stays "(9/9)",
                // a toast is shown, and the selection is left unchanged.
                if (selectedPaths.size() > MAX_SELECTED_COUNT)
                {
                    Toast.makeText(this, R.string.upload_num_file_decs, Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    MyAdapter.setDatas(selectedPaths);
                }
            }
            // Refreshes the grid, then the media scanner broadcast indexes the new file so later
            // MediaStore queries return it.
            mAdapter.notifyDataSetChanged();
            //通知系统扫描新拍的照片
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentFilePath))));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(int selectedCount, String path, boolean isSelected)
    {
        // Selection changes reported by the adapter update the static counter and the button text.
        setM_SelectedCount(selectedCount);
        mConfirmBtn.setText(getString(R.string.gallery_ok) + "(" + selectedCount + "/" + MAX_SELECTED_COUNT + ")");
    }

    @Override
    public void onClick(View v)
    {
        if (v == mBottomLy)
        {
            // The popup exists only after the scan has finished, hence the null check.
            if (mListImageDirPopupWindow != null)
            {
                mListImageDirPopupWindow
                        .setAnimationStyle(R.style.gallery_anim_popup_dir);
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
            }
        }
        else if (v == mConfirmBtn)
        {
            // Copies the shared selection; with nothing selected the tap does nothing, otherwise
            // the copy goes back under "datas" with RESULT_OK.
            List<String> datas = new ArrayList<String>();
            datas.addAll(MyAdapter.getmSelectedImage());
            if (!datas.isEmpty())
            {
                Intent data = new Intent();
                data.putStringArrayListExtra("datas", (ArrayList<String>) datas);
                setResult(RESULT_OK, data);
                finish();
            }
        }
        else if (v == mBackBtn)
        {
            // Finishes without setResult, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onItemClick(View view, String path)
    {
        // A path starting with "/" is a file and is returned under the "head_portrait" extra;
        // anything else is the camera tile and opens the camera. The adapter calls this for every
        // tap in head-portrait mode, and otherwise only for the camera tile.
        if (path.startsWith("/"))
        {
            Intent data = new Intent();
            data.putExtra("head_portrait", path);
            setResult(RESULT_OK, data);
            finish();
        }
        else
        {
            doTakePhoto();
        }
    }
}
