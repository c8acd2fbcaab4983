/*
 * Binds path strings to grid cells and holds the multi-select state for the gallery. Entries
 * starting with "/" show the file image with a tick toggle; any other entry shows a camera icon.
 * The selection is one static list shared by all instances, read and replaced by GalleryActivity
 * through the static accessors. A tick tap adds or removes a path, capped at nine, and reports the
 * new size to the selection listener. An image tap opens the preview screen for files in
 * multi-select mode and otherwise goes to the click listener.
 */
package com.telratra.gallery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telratra.gallery.R;
import com.telratra.gallery.util.CommonAdapter;
import com.telratra.gallery.util.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String>
{
    private static final String TAG = "MyAdapter";
    private String mDirPath;

    private OnItemSelectedListner mItemSelectedListener = null;

    private OnItemClickListner mOnItemClickListner = null;

    /**
     * Static, so the selection survives when GalleryActivity builds a new adapter for another
     * folder; clear empties it for every instance.
     */
    private static List<String> mSelectedImage = new LinkedList<String>();

    private static final int MAX_COUNT = 9;
    private boolean isSeleteHeadPortrait = false;

    public MyAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath, boolean isSeleteHeadPortrait)
    {
        super(context, mDatas, itemLayoutId);
        this.mDirPath = dirPath;
        this.isSeleteHeadPortrait = isSeleteHeadPortrait;
    }

    public static void setDatas(List<String> data)
    {
        // The selection is replaced only by a list of at most nine entries; a longer one, e.g. ten
        // paths, is ignored and the old selection kept.
        if (data.size() <= MAX_COUNT)
        {
            mSelectedImage.clear();
            mSelectedImage.addAll(data);
        }
    }

    public static List<String> getmSelectedImage()
    {
        // Returns the live list, not a copy, so a caller that modifies it changes the selection
        // directly.
        return mSelectedImage;
    }


    @Override
    public void convert(final ViewHolder helper, final String item)
    {
        //重置选择图标
        helper.setImageResource(R.id.id_item_select,
                R.drawable.gallery_ic_tick_off);


        // 设置图片
        final String path = item;
        // Each binding first sets the tick to off and hides the board, restoring both at the end
        // if the path is selected, so a cell never keeps state from an earlier binding.
        Log.d(TAG, " item path : " + path);
        final ImageView mImageView = (ImageView) helper
                .getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper
                .getView(R.id.id_item_select);


        // The tag holds the path and is read back by the image click handler.
        mImageView.setTag(path);
        if (path.startsWith("/"))
        {
            helper.setImageByUrl(R.id.id_item_image, path);
            mSelect.setVisibility(View.VISIBLE);
        }
        else
        {
            mSelect.setVisibility(View.GONE);
            helper.setImageResource(R.id.id_item_image, R.drawable.ic_photograph);
        }

        // Head-portrait mode hides the tick on every cell, so only single taps remain.
        if (isSeleteHeadPortrait)
        {
            mSelect.setVisibility(View.GONE);
        }

        // 设置ImageView的点击事件
        helper.setViewVisible(R.id.id_board, false);
        mSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 已经选择过该图片
                if (mSelectedImage.contains(item))
                {
                    mSelectedImage.remove(item);
                    mSelect.setImageResource(R.drawable.gallery_ic_tick_off);
                    helper.setViewVisible(R.id.id_board, false);

                    if (mItemSelectedListener != null)
                    {
                        mItemSelectedListener.onItemSelected(mSelectedImage.size(), path, false);
                    }
                }
                // 未选择该图片
                else if (mSelectedImage.size() >= MAX_COUNT)
                {
                    Toast.makeText(mContext, R.string.upload_num_file_decs, Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    mSelectedImage.add(item);
                    mSelect.setImageResource(R.drawable.ic_put_selected);
                    helper.setViewVisible(R.id.id_board, true);
                    if (mItemSelectedListener != null)
                    {
                        mItemSelectedListener.onItemSelected(mSelectedImage.size(), path, true);
                    }
                }

            }
        });

        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In head-portrait mode every tap, file or camera tile, goes to the listener;
                // otherwise files open the preview and only the camera tile reaches the listener.
                if (isSeleteHeadPortrait)
                {
                    if (mOnItemClickListner != null)
                    {
                        mOnItemClickListner.onItemClick(v, item);
                    }
                }
                else
                {
                    if (v.getTag().toString().startsWith("/"))
                    {
                        start2Activity(item);
                    }
                    else
                    {
                        if (mOnItemClickListner != null)
                        {
                            mOnItemClickListner.onItemClick(v, item);
                        }
                    }
                }
            }
        });

        //对于选中了的图片进行显示
        if (mSelectedImage.contains(item))
        {
            mSelect.setImageResource(R.drawable.ic_put_selected);
            helper.setViewVisible(R.id.id_board, true);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListner l)
    {
        this.mItemSelectedListener = l;
    }

    public void setOnItemClickListner(OnItemClickListner l)
    {
        this.mOnItemClickListner = l;
    }

    public void clear()
    {
        mSelectedImage.clear();
    }

    public interface OnItemSelectedListner
    {
        void onItemSelected(int selectedCount, String path, boolean isSelected);
    }

    public interface OnItemClickListner
    {
        void onItemClick(View view, String path);
    }

    /**
     * Sends every grid path except index 0, which is the camera tile in the all-photos view, plus
     * the tapped file, the folder path and a copy of the selection. The result returns to
     * GalleryActivity.onActivityResult under ACTIVITY_REQUEST_CODE, and mContext must be an
     * Activity for the cast below.
     */
    private void start2Activity(String fileName)
    {
        Intent intent = new Intent(mContext, ViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> selectedDatas = new ArrayList<String>();
        datas.addAll(mDatas);
        selectedDatas.addAll(mSelectedImage);
        datas.remove(0);
        String dirPath = new String(mDirPath);
        intent.putExtra("dirPath", dirPath);
        intent.putExtra("fileName", fileName);
        intent.putStringArrayListExtra("datas", datas);
        intent.putStringArrayListExtra("selected_datas", selectedDatas);
        ((Activity) mContext).startActivityForResult(intent, GalleryActivity.ACTIVITY_REQUEST_CODE);

    }

}
