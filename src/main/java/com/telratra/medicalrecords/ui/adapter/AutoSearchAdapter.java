/*
 * Keeps a full candidate list and a parallel list of spelling sets, and filters them on a
 * background thread through SearchFilter, whose result replaces the list the adapter displays.
 * performFiltering snapshots both lists under mLock and scores each item by its text and
 * spellings. publishResults then swaps mObjects on the UI thread.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telratra.medicalrecords.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * AutoCompleteTextView 的候选列表：输入的文字与候选项本身或它的任一拼音写法（全拼、首字母，
 * 见 PinYinUtil.getHanziSpellList）匹配时显示该项。以输入开头的项排在只是包含输入的项前面，
 * 最多显示 maxResults 项。
 * 拼音写法按添加顺序与候选项一一对应，所以先给的候选项要和先给的拼音列表对上。
 */
public class AutoSearchAdapter<T> extends BaseAdapter implements Filterable {

    private final LayoutInflater mInflater;
    private final int mResource;
    private final int mMaxResults;
    /** 过滤在后台线程进行，读写全部候选项时加锁 */
    private final Object mLock = new Object();
    private final List<T> mOriginalValues;
    private final List<Set<String>> mSpellList = new ArrayList<Set<String>>();
    /** 当前显示的项：没过滤过时是全部候选项，之后是最近一次的过滤结果 */
    private List<T> mObjects;
    private Filter mFilter;

    /**
     * @param resource   列表项布局，文字显示在 id 为 auto_item_text 的 TextView 里
     * @param objects    初始候选项（会复制一份）
     * @param maxResults 过滤结果最多显示的项数
     */
    public AutoSearchAdapter(Context context, int resource, List<T> objects, int maxResults) {
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mMaxResults = maxResults;
        // Because of the copy, later changes to the caller's list don't reach the adapter. Until
        // the first filter runs, mObjects is this same list, so items added by addAll show at
        // once; after filtering they appear only with the next filter pass.
        mOriginalValues = new ArrayList<T>(objects);
        mObjects = mOriginalValues;
    }

    /**
     * 追加候选项的拼音写法，与候选项按顺序对应。
     */
    public void addHanziSpellList(List<Set<String>> spellList) {
        synchronized (mLock) {
            mSpellList.addAll(spellList);
        }
    }

    /**
     * 追加候选项。
     */
    public void addAll(List<T> items) {
        synchronized (mLock) {
            mOriginalValues.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mResource, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.auto_item_text);
        // String.valueOf shows the item's toString, or "null" for a null item.
        text.setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SearchFilter();
        }
        return mFilter;
    }

    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> values;
            List<Set<String>> spells;
            synchronized (mLock) {
                values = new ArrayList<T>(mOriginalValues);
                spells = new ArrayList<Set<String>>(mSpellList);
            }
            // A null constraint becomes an empty key. Every string starts with the empty string,
            // so every item then scores 2 and the result is simply the first mMaxResults
            // candidates in order.
            String key = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            List<T> startMatches = new ArrayList<T>();
            List<T> containMatches = new ArrayList<T>();
            // Scanning stops as soon as mMaxResults items start with the key, so later items are
            // never examined. For example, with maxResults 2, key "ab" and values abc, xab, abd,
            // the loop ends after abd and xab is dropped.
            for (int i = 0; i < values.size() && startMatches.size() < mMaxResults; i++) {
                T value = values.get(i);
                int match = match(String.valueOf(value), key);
                // Items beyond the end of the spelling list are matched by their own text only.
                if (i < spells.size()) {
                    for (String spell : spells.get(i)) {
                        match = Math.max(match, match(spell, key));
                    }
                }
                if (match == 2) {
                    startMatches.add(value);
                } else if (match == 1) {
                    containMatches.add(value);
                }
            }
            // Contains-matches only fill the slots left after the start-matches; startMatches
            // itself is extended and returned.
            List<T> result = startMatches;
            for (int i = 0; i < containMatches.size() && result.size() < mMaxResults; i++) {
                result.add(containMatches.get(i));
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        /**
         * @return 2 以 key 开头，1 包含 key，0 不匹配
         */
        private int match(String text, String key) {
            String lower = text.toLowerCase(Locale.getDefault());
            if (lower.startsWith(key)) {
                return 2;
            }
            return lower.contains(key) ? 1 : 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mObjects = (List<T>) results.values;
            // An empty result invalidates the data set instead of just refreshing it.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
