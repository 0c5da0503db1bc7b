/*
 * Supplies sticker images from a list of drawable resource ids and always appends five filler
 * cells after the real stickers. getCount, getItem and getView all treat a position below the list
 * size as a real sticker and any later position as filler. Each cell's ImageView is cached in a
 * ViewHolder kept as the view's tag, so recycled cells skip the lookup.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minetia.minni.core.R;

import java.util.ArrayList;

public class EmoAdapter extends BaseAdapter {

    private Context mConext;
    private ArrayList<Integer> resStickersArray;

    public EmoAdapter(Context context, ArrayList<Integer> resList) {
        super();
        mConext = context;
        resStickersArray = resList;
    }

    @Override
    public int getCount() {
        // 最小显示5个
        if (resStickersArray != null) {
            // Five filler cells follow the stickers: with 3 resource ids the count is 8, positions
            // 0 to 2 are stickers and 3 to 7 are filler; a null list yields five filler cells
            // only.
            return 5 + resStickersArray.size();
        }
        return 5;

    }

    @Override
    public Object getItem(int position) {
        if (resStickersArray != null && position < resStickersArray.size()) {
            return resStickersArray.get(position);
        }
        // Filler positions return the boxed Integer -1 instead of null, so a caller using the
        // result as a resource id has to check for it.
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View Layout, ViewGroup parent) {
        ViewHolder holder;

        if (Layout == null) {
            holder = new ViewHolder();
            Layout = LayoutInflater.from(mConext).inflate(R.layout.layout_item_emo, null);
            holder.mIv = (ImageView) Layout.findViewById(R.id.ivEmo);
            Layout.setTag(holder);
        } else {
            holder = (ViewHolder) Layout.getTag();
        }
        if (resStickersArray != null && position < resStickersArray.size()) {
            holder.mIv.setImageResource(resStickersArray.get(position));
            // VISIBLE is set again because a recycled view may come from a filler cell that was
            // made INVISIBLE.
            holder.mIv.setVisibility(View.VISIBLE);
        } else {
            // Padding cells reuse the first sticker's image, if any, but stay invisible, so they take up
            // space without showing anything.
            if (resStickersArray != null && !resStickersArray.isEmpty()) {
                holder.mIv.setImageResource(resStickersArray.get(0));
            }
            holder.mIv.setVisibility(View.INVISIBLE);
        }
        return Layout;
    }
    class ViewHolder {
        ImageView mIv;
    }
}
