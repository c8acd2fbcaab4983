/*
 * Shows one page of avatar slots by filling the children of an inflated layout from
 * comma-separated entries. A factory sets the entries, slot count, type and position, and
 * onSaveInstanceState and onCreate carry all of these except the click listener across recreation.
 * onCreateView inflates the layout, builds image options, fills the slots in initView and tells
 * ObserversManager the page exists; onDestroyView sends the matching teardown notice. Each
 * thumbnail and progress label is tagged with its entry's id so onClick can hand that id to the
 * listener, and setSelectAllHead later clicks a matching thumbnail to select it.
 */
package com.telratra.medicalrecords.ui.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;

public final class IncreaseFragment extends Fragment implements View.OnClickListener {
    private static final String KEY_CONTENT = "content";
    private static final String KEY_COUNT = "count";
    private static final String KEY_SHOW_TEXT = "show_text";
    private static final String KEY_TYPE = "type";
    private static final String KEY_POS = "pos";
    /**
     * Slot count that uses the detail layout: with mShowText the name, progress and age labels are
     * filled, and without it they are hidden.
     */
    private static final int COUNT_RECORD_DETAIL = 3;
    private static final String TAG = "IncreaseFragment";
    private int mCount;
    /**
     * Raw entries, one per slot, each split on commas when the page is drawn; the parseToGet
     * methods pick fields counted from the end.
     */
    private String[] mContent = null;

    private DisplayImageOptions options;
    /**
     * 是否显示小文字（姓名、完成度） true：显示 false：不显示
     */
    private boolean mShowText;

    /**
     * Root of the inflated layout, kept so setSelectAllHead can reach the slots after creation.
     */
    View contentView;
    /**
     * Created with the fragment, so delayed selections run on the looper of the thread that
     * constructed it.
     */
    private Handler handler = new Handler();

    private OnItemClickListner onItemClickListner;
    private Type type;
    /**
     * Page position reported to ObserversManager together with type on both creation and
     * destruction.
     */
    private int pos;

    public enum Type {
        INCREASE_OBTAIN, INCREASE_FAMILY, INCREASE_UPLOAD, NOT_INCREASE
    }

    /**
     * 获取一个IncreaseFragment实例
     */
    public static IncreaseFragment newInstance(String[] data, int count, Type type, boolean showName,
            OnItemClickListner listner, int pos) {
        IncreaseFragment fragment = new IncreaseFragment();
        // onSaveInstanceState stores these fields but the listener, which the adapter hands back
        // when the recreated page reports its creation.
        fragment.mContent = data;
        fragment.onItemClickListner = listner;
        fragment.mCount = count;
        fragment.mShowText = showName;
        fragment.type = type;
        fragment.pos = pos;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the bundle holds the saved keys; otherwise the values set by
        // newInstance stay in place.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getStringArray(KEY_CONTENT);
            mCount = savedInstanceState.getInt(KEY_COUNT);
            mShowText = savedInstanceState.getBoolean(KEY_SHOW_TEXT);
            type = (Type) savedInstanceState.getSerializable(KEY_TYPE);
            pos = savedInstanceState.getInt(KEY_POS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the View
        if (type == Type.INCREASE_FAMILY) {
            contentView = View.inflate(getActivity(), R.layout.fragment_display_items_large, null);
        } else {
            contentView = View.inflate(getActivity(), R.layout.fragment_display_items, null);
        }

        options = createOption();

        initView(contentView);
        // Sent after initView, so observers receive a page whose slots are already filled.
        ObserversManager.getInstance().notifyOnFragmentStateCreate(this, type, pos);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_CONTENT, mContent);
        outState.putInt(KEY_COUNT, mCount);
        outState.putBoolean(KEY_SHOW_TEXT, mShowText);
        outState.putSerializable(KEY_TYPE, type);
        outState.putInt(KEY_POS, pos);
    }

    /**
     * Lets the owner attach the listener again after recreation, since the listener is not saved
     * in the bundle.
     */
    public void setOnItemClickListner(OnItemClickListner listner) {
        onItemClickListner = listner;
    }

    @Override
    public void onDestroyView() {
        Log.d("TestFragment", "onDestroyView");
        // Pairs with the creation notice in onCreateView and carries the same type and pos.
        ObserversManager.getInstance().notifyOnFragmentStateDestroy(this, type, pos);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d("TestFragment", "onDestroy");
        super.onDestroy();
    }

    /**
     * Treats the layout's direct children as slots: slot i shows entry i when one exists and is
     * hidden otherwise.
     */
    public void initView(View contentView) {
        ViewGroup group = (ViewGroup) contentView;
        if (group == null) {
            return;
        }
        int count = group.getChildCount();
        Log.e(TAG, "count : " + count);
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (i < mContent.length) {
                if (child != null) {
                    child.setVisibility(View.VISIBLE);
                    // Example: "uri,Name,42,80%,30" splits into five fields, giving id "42", name
                    // "Name", progress "80%" and age "30", with s[0] used as the image URI.
                    String[] s = mContent[i].split(",");
                    LogManager.d(TAG, " split length : " + s.length);

                    String id = parseToGetId(s);
                    Log.e(TAG, " visible  i " + i + " length : " + mContent.length + " content s : " + mContent[i]
                            + " id " + id);

                    // 设置图像
                    ImageView imgThumb = (ImageView) child.findViewById(R.id.img_thumbnail);
                    imgThumb.setOnClickListener(this);
                    // 保存当前ID
                    imgThumb.setTag(id);
                    // An id of "-1" marks the add slot, which shows the add icon instead of
                    // loading s[0].
                    if (!id.equals("-1")) {
                        ImageloaderHelper.display(s[0], imgThumb, options);
                    } else {
                        // 如果ID 为负1则表示，显示默认图像
                        imgThumb.setImageResource(R.drawable.ic_add_selctor);
                    }

                    if (mCount == COUNT_RECORD_DETAIL && mShowText) {
                        LogManager.d(TAG, " mcount == 3  show text");

                        String progress = parseToGetInfoPercent(s);
                        String name = parseToGetName(s);
                        String age = parseToGetAge(s);

                        TextView tvName = ((TextView) child.findViewById(R.id.tv_name));
                        TextView tvPercent = ((TextView) child.findViewById(R.id.tv_percent));
                        TextView tvAge = (TextView) child.findViewById(R.id.tv_name_age);

                        // 保存当前ID
                        tvPercent.setTag(id);
                        tvPercent.setOnClickListener(this);
                        tvName.setText(name);
                        tvPercent.setText(progress);
                        tvAge.setText(String.format(getString(R.string.age), age));

                        tvName.setVisibility(View.VISIBLE);
                        tvPercent.setVisibility(View.VISIBLE);
                        tvAge.setVisibility(View.VISIBLE);
                    } else if (mCount == COUNT_RECORD_DETAIL && !mShowText) {
                        LogManager.d(TAG, " mcount == 3 ");

                        // INVISIBLE keeps the labels' space, so the slots stay the same height.
                        child.findViewById(R.id.tv_percent).setVisibility(View.INVISIBLE);
                        child.findViewById(R.id.tv_name).setVisibility(View.INVISIBLE);
                    } else {
                        // Any other slot count shows only the name and removes the progress label
                        // from the layout.
                        LogManager.d(TAG, " mcount == 5 ");
                        child.findViewById(R.id.tv_percent).setVisibility(View.GONE);
                        String name = parseToGetName(s);
                        TextView tvName = ((TextView) child.findViewById(R.id.tv_name));
                        tvName.setText(name);
                        tvName.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                child.setVisibility(View.INVISIBLE);

                child.setVisibility(View.INVISIBLE);
                // Slots past mCount are removed from the layout, while empty slots below mCount
                // only go invisible and keep their space. Example: with 2 entries, mCount 3 and 5
                // children, slot 2 ends invisible and slots 3 and 4 end gone.
                for (int y = mCount; y < count; y++) {
                    Log.e("Test", " gone ------  y " + y + " length : " + mCount);
                    group.getChildAt(y).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 300毫秒后选中与data相同的头像，其余隐藏选择框
     *
     * @param data 要选中的头像数据，为空时不选中
     */
    public void setSelectAllHead(String data) {
        LogManager.d(TAG, " setSelectAllHead : " + data);
        ViewGroup group = (ViewGroup) contentView;
        // Compares data with the whole raw entry, not with the parsed id, and selects a match by
        // simulating a thumbnail click, which runs onClick and the listener.
        for (int i = 0; i < mCount; i++) {
            final View child = group.getChildAt(i);
            // 判断当前的data是否有效
            if (data != null && i < mContent.length && data.equals(mContent[i])) {
                // The click is posted, so it runs on the handler's thread after this method has
                // returned.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 只有一个元素时不选择
                        if (mContent.length > 1) {
                            child.findViewById(R.id.img_thumbnail).performClick();
                        }
                    }
                }, 300);
            } else {
                // Non-matching slots, and every slot when data is null, have their selection mark
                // hidden at once.
                child.findViewById(R.id.img_choose).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Falls back to the personage icon for empty URIs and failed loads, and caches images in
     * memory and on disk; RGB_565 uses two bytes per pixel against four for ARGB_8888, with no
     * alpha.
     */
    private DisplayImageOptions createOption() {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_personage).showImageOnFail(R.drawable.ic_personage)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private String parseToGetInfoPercent(String[] s) {
        // Progress is the second-to-last field, so entries are read from the end whatever leading
        // fields they carry.
        return s[s.length - 2];
    }

    private String parseToGetName(String[] s) {
        String name;

        // A one-field entry carries only an id, so it has no name.
        if (s.length == 1) {
            name = "";
            LogManager.d(TAG, "parseToGetName : position 1 " + name);
        } else {
            name = s[1];
        }

        return name;
    }

    private String parseToGetId(String[] s) {
        String id;
        // 只有一项时，该项本身即为ID
        if (s.length == 1) {
            id = s[0];
        } else {
            // The id sits third from the end, just before progress and age.
            id = s[s.length - 3];
        }
        return id;
    }

    private String parseToGetAge(String[] s) {
        // Age is the last field and is formatted into the R.string.age template.
        return s[s.length - 1];
    }

    @Override
    public void onClick(View v) {
        // The tag is the id string that initView stored on the thumbnail or the progress label.
        Log.d(TAG, " onClick : " + v.getTag().toString());
        // Clicks are dropped when no listener is set, for example after recreation until
        // setOnItemClickListner is called.
        if (onItemClickListner != null) {
            View chooseView;
            switch (v.getId()) {
                case R.id.img_thumbnail:
                    // 获取到当前图像中的图像选择框
                    chooseView = ((ViewGroup) v.getParent()).findViewById(R.id.img_choose);
                    onItemClickListner.onItemClick(v, chooseView, v.getTag().toString());
                    break;
                case R.id.tv_percent:
                    onItemClickListner.onItemProgressClick(v, v.getTag().toString());

                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Receives slot clicks with the entry id taken from the clicked view's tag; onItemClick also
     * gets the slot's selection mark so the receiver can show or hide it.
     */
    public interface OnItemClickListner {
        void onItemClick(View source, View chooseView, String id);

        void onItemProgressClick(View source, String id);
    }
}
