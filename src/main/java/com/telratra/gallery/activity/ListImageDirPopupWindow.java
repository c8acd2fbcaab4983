/*
 * Popup that lists image folders from a list shared with the caller and changes that list in
 * place. A click clears every folder's mark, marks the clicked folder, refreshes the adapter and
 * then informs the listener. Rows come from a CommonAdapter over the same list, and cover
 * thumbnails load through ViewHolder and ImageLoader.
 */
package com.telratra.gallery.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telratra.gallery.R;
import com.telratra.gallery.bean.ImageFolder;
import com.telratra.gallery.util.CommonAdapter;
import com.telratra.gallery.util.ViewHolder;

import java.util.List;

/**
 * 图片文件夹列表弹窗：每项显示封面、名称和张数，当前文件夹打勾；点一项即通知 OnImageDirSelected
 */
public class ListImageDirPopupWindow extends PopupWindow
{
    /**
     * Same list instance as the adapter's data, so mark changes made here appear after
     * notifyDataSetChanged.
     */
    private final List<ImageFolder> mImageFolders;
    private OnImageDirSelected mImageDirSelected;

    public ListImageDirPopupWindow(Context context, int width, int height, List<ImageFolder> datas, View convertView)
    {
        // The true flag makes the popup focusable, so it receives key events such as back.
        super(convertView, width, height, true);
        mImageFolders = datas;
        // 设置了背景，点击弹窗外部或返回键才能关闭
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        final CommonAdapter<ImageFolder> adapter = new CommonAdapter<ImageFolder>(context, datas, R.layout.gallery_list_dir_item)
        {
            @Override
            public void convert(ViewHolder helper, ImageFolder item)
            {
                helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
                ((TextView) helper.getView(R.id.id_dir_item_name)).setText(item.getName());
                ((TextView) helper.getView(R.id.id_dir_item_count))
                        .setText(mContext.getString(R.string.gallery_dir_count, item.getCount()));
                // The check mark shows only for the folder whose mark flag is set; GONE also frees
                // the mark's space in the row.
                helper.setViewVisible(R.id.id_dir_item_mark, item.isMark());
            }
        };
        ListView listView = (ListView) convertView.findViewById(R.id.id_list_dir);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 只有被点的文件夹打勾
                for (ImageFolder folder : mImageFolders)
                {
                    folder.setMark(false);
                }
                // position maps straight to the list index, because the adapter's getItem is
                // mDatas.get(position).
                ImageFolder folder = mImageFolders.get(position);
                folder.setMark(true);
                adapter.notifyDataSetChanged();
                // The listener is optional; with none set a click only moves the mark, and the
                // popup never dismisses itself here.
                if (mImageDirSelected != null)
                {
                    mImageDirSelected.selected(folder);
                }
            }
        });
    }

    /**
     * May be set after construction, since the click handler reads the field at click time.
     */
    public void setOnImageDirSelected(OnImageDirSelected imageDirSelected)
    {
        this.mImageDirSelected = imageDirSelected;
    }

    public interface OnImageDirSelected
    {
        void selected(ImageFolder floder);
    }
}
