/*
 * Row helper for CommonAdapter. get inflates a new row when no recycled view is given; otherwise
 * it returns the holder stored in the view's tag. getView caches child lookups by id, so
 * findViewById runs once per child per row, and the setters return this for chaining.
 */
package com.telratra.gallery.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 通用的列表项 ViewHolder：第一次用时填充布局并挂在 convertView 的 tag 上，子控件按 id 缓存
 */
public class ViewHolder
{
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId)
    {
        // parent supplies layout params, but the view is not attached, because the adapter returns
        // it to the list.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId)
    {
        if (convertView == null)
        {
            return new ViewHolder(context, parent, layoutId);
        }
        // A recycled view must have been created by this class, since its holder is read back from
        // the tag.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView()
    {
        return mConvertView;
    }

    public View getView(int viewId)
    {
        View view = mViews.get(viewId);
        if (view == null)
        {
            view = mConvertView.findViewById(viewId);
            // A missing id stores null, so the next call searches again.
            mViews.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setImageResource(int viewId, int resId)
    {
        ((ImageView) getView(viewId)).setImageResource(resId);
        return this;
    }

    /**
     * 在后台解码本地图片 path 的缩略图后显示
     */
    public ViewHolder setImageByUrl(int viewId, String path)
    {
        // Goes through the shared loader, which sets the path as the ImageView's tag.
        ImageLoader.getInstance().loadImage(path, (ImageView) getView(viewId));
        return this;
    }

    public ViewHolder setViewVisible(int viewId, boolean visible)
    {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
