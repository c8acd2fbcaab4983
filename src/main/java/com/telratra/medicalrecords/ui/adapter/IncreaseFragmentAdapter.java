/*
 * Splits a list of string items into pager pages of mItemChildCount items each, and builds every
 * page as an IncreaseFragment from its slice. For the obtain and upload types an extra "add" entry
 * is put at the end. The fragments report their creation and destruction through ObserversManager;
 * once registerOnFragmentStateChange has been called, the adapter keeps those that match its type
 * and pos. It uses that list to push the current selection to every live page, and does so again
 * after each page change.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.listener.OnFragmentStateChangeListner;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.view.IncreaseFragment;

import java.util.ArrayList;
import java.util.List;

public class IncreaseFragmentAdapter extends FragmentStatePagerAdapter implements OnFragmentStateChangeListner, ViewPager.OnPageChangeListener {

    private static final String TAG = "IncreaseFragmentAdapter";
    private List<IncreaseFragment> fragments = new ArrayList<IncreaseFragment>();
    private List<String> mDatas = new ArrayList<String>();
    /**
     * Starts at 1, so a single page shows before any data is set.
     */
    private int mCount = 1;
    private boolean mFirstStart = false;
    private boolean mShowText = false;
    private int mItemChildCount;
    private IncreaseFragment.Type type;
    private IncreaseFragment.OnItemClickListner onItemClickListner;
    private Handler handler = new Handler();
    private String curSelItemData;
    private int pos;

    public IncreaseFragmentAdapter(FragmentManager fm, int itemChildCount, IncreaseFragment.Type type, boolean showText, boolean firstStart, IncreaseFragment.OnItemClickListner onItemClickListner, int pos) {
        super(fm);
        this.onItemClickListner = onItemClickListner;
        this.mItemChildCount = itemChildCount;
        this.mFirstStart = firstStart;
        this.mShowText = showText;
        this.type = type;
        this.pos = pos;
    }

    @Override
    public Fragment getItem(int position) {
        Log.i("testFragment", " position : " + position);
        List<String> data = getData(position);
        // The slice is copied into an array here, so each page holds its own items.
        Fragment fragment = IncreaseFragment.newInstance(data.toArray(new String[data.size()]), mItemChildCount, type, mShowText, onItemClickListner, pos);
        if (mFirstStart) {
            mFirstStart = false;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Rounds the page count up, e.g. 7 items at 3 per page gives 7 / 3 = 2 plus 1 = 3 pages,
        // and 6 items gives 2. mItemChildCount must be positive, or this divides by zero.
        int modulus = count % mItemChildCount > 0 ? 1 : 0;
        LogManager.d(TAG, "modulus " + modulus + " itemchidcount : " + mItemChildCount);
        mCount = (count / mItemChildCount + modulus);
        Log.d(TAG, " count : " + mCount);
        notifyDataSetChanged();
    }

    public void setDatas(List<String> datas) {
        mDatas.clear();
        mDatas.addAll(datas);
        LogManager.d(TAG, "setDatas" + mDatas.size());
        if (type == IncreaseFragment.Type.INCREASE_OBTAIN || type == IncreaseFragment.Type.INCREASE_UPLOAD) {
            String addTitle = MyApplication.getM_Context().getString(R.string.add);
            // Appended after the real items, so the add entry always lands on the last page.
            mDatas.add(JsonParseUtil.parse2String(null, addTitle));
        }
        setCount(mDatas.size());

    }

    private List<String> getData(int position) {
        List<String> subList = new ArrayList<String>();
        int size = mDatas.size();
        if (position == mCount - 1) {
            // The last page takes the remainder, or a full page when the items divide evenly, e.g.
            // 7 items at 3 per page makes page 2 the slice [6, 7).
            int modulus = (size % mItemChildCount) > 0 ? (size % mItemChildCount) : mItemChildCount;
            Log.e(TAG, " modulus " + modulus);
            modulus = modulus % mItemChildCount > 0 ? modulus % mItemChildCount : mItemChildCount;
            // subList is a view backed by mDatas. getItem copies it into an array straight away,
            // so a later setDatas does not affect pages already built. The end stays within
            // mDatas, so the one page shown before any data is set is empty.
            subList = mDatas.subList((mItemChildCount * position), Math.min(size, mItemChildCount * position + modulus));
        } else {
            // Full pages take a whole block, e.g. page 1 at 3 per page is [3, 6).
            subList = mDatas.subList((mItemChildCount * position), mItemChildCount * (position + 1));
        }
        return subList;
    }

    /**
     * Returns the fragment registered last, which need not be the last page; it throws
     * IndexOutOfBoundsException when no fragment is registered.
     */
    public Fragment getLastFragment() {
        Log.d(TAG, "getLastFragment" + fragments.size());
        return fragments.get(fragments.size() - 1);
    }

    public void setFragmentDataSelected(String data) {
        handler.removeMessages(0, null);
        // The value is stored even when it is not in the data, so a later page change still
        // applies it.
        curSelItemData = data;
        if (mDatas.indexOf(data) != -1) {
            interatctFragment(data);
        }
    }


    public void setAllFragmentDataUnSelected() {
        for (IncreaseFragment fragment : fragments) {
            // Passing null clears the selection on every registered page.
            fragment.setSelectAllHead(null);
        }
    }

    public void setCurSelItemData(String curSelItemData) {
        this.curSelItemData = curSelItemData;
    }

    private void interatctFragment(String data) {
        for (IncreaseFragment fragment : fragments) {
            fragment.setSelectAllHead(data);
        }
    }

    /**
     * Forgets only the references to registered fragments; the pages and data stay.
     */
    public void clearData() {
        fragments.clear();
    }

    public void registerOnFragmentStateChange() {
        ObserversManager.getInstance().registerOnFragmentStateChangeListner(this);
    }

    public void unregisterOnFragmentStateChange() {
        ObserversManager.getInstance().unregisterOnFragmentStateChangeListener(this);
    }

    public void clear() {
        fragments.clear();
    }


    @Override
    public void onDestroy(Fragment fragment, IncreaseFragment.Type type, int pos) {
        Log.d(TAG, " size : " + fragments.size() + " pos : " + pos);
        // Ignores events from fragments of another type or pos, since several adapters can listen
        // at once.
        if (this.type == type && this.pos == pos) {
            fragments.remove(fragment);
        }
    }

    @Override
    public void onCreate(Fragment fragment, IncreaseFragment.Type type, int pos) {
        if (this.type == type && !fragments.contains(fragment) && this.pos == pos) {
            fragments.add((IncreaseFragment) fragment);
            // A page the system recreated has no listener of its own, so this adapter's is given.
            ((IncreaseFragment) fragment).setOnItemClickListner(onItemClickListner);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * A page shown by a swipe may have been created after the last selection push, so the stored
     * selection is applied to all pages again.
     */
    @Override
    public void onPageSelected(int position) {
        //切换页面后同步当前选中项
        interatctFragment(curSelItemData);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
