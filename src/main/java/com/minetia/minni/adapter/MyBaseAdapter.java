/*
 * Holds the list state shared by the list adapters: the item list, the context and the inflater.
 * Count, item lookup and text lookup are built on them. Subclasses only supply getView and read
 * mDataList, which may be null.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.minetia.minni.utils.Preferences;

import java.util.ArrayList;

/**
 * Base of the list adapters: one list of items, which may be null (then the list is empty).
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    /**
     * Null until setDataList or addDatas runs; getCount and getItem treat null as empty.
     */
    protected ArrayList<T> mDataList;

    public MyBaseAdapter(Context context) {
        mContext = context;
        // The inflater is made once from the given context, and subclasses reuse it for every row.
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept as given, not copied; null empties the list.
     */
    public void setDataList(ArrayList<T> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void addDatas(ArrayList<T> datas) {
        // Creates the list when none is set. When the list came from setDataList, addAll changes
        // the caller's own list.
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }
        // Null input only refreshes.
        if (datas != null) {
            mDataList.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public ArrayList<T> getDatas() {
        return mDataList;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public T getItem(int position) {
        // A missing list or an out-of-range position yields null rather than an exception; for
        // example, position 3 of a 3-item list.
        if (mDataList == null || position < 0 || position >= mDataList.size()) {
            return null;
        }
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when rows are removed.
        return position;
    }

    /**
     * The text comes from the shared Preferences store, looked up by key.
     */
    public String getTextFromKey(String key) {
        return Preferences.getInstacne().getTextFromKey(key);
    }
}
