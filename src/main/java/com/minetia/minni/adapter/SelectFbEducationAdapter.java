/*
 * Lists text choices with a check mark on the one row at mCheckPos; setCheckPos moves the mark and
 * refreshes the list.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.core.R;

/**
 * Choices read from Facebook (schools or jobs); the checked row shows a mark.
 */
public class SelectFbEducationAdapter extends MyBaseAdapter<String> {

    /**
     * -1 means no row is checked.
     */
    private int mCheckPos = -1;

    public SelectFbEducationAdapter(Context context) {
        super(context);
    }

    /**
     * The mark follows the position, not the text, so it stays on the same index when the list
     * changes.
     */
    public void setCheckPos(int checkPos) {
        mCheckPos = checkPos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_select_fb_education, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Null entries are shown as empty text.
        String text = mDataList.get(position);
        holder.tvName.setText(text == null ? "" : text);
        // INVISIBLE keeps the mark's space, so unchecked rows keep the same layout as the checked
        // one.
        holder.ivCheck.setVisibility(position == mCheckPos ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        ImageView ivCheck;
    }
}
