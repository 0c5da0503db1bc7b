/*
 * Binds a list of users to rows that show an avatar, the name with badges in a level row, a match
 * percentage and, when enabled, a like time. Rows come from the list held in MyBaseAdapter, and
 * view holders reuse inflated rows. removeUser edits that list in place before refreshing.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import java.util.Iterator;

/**
 * Users who liked or viewed me: avatar, name with badges, match and, for likes, when it happened.
 */
public class LikedAdapter extends MyBaseAdapter<BasicUser> {

    /**
     * False by default, so the time stays hidden until setShowTime(true). setShowTime does not
     * refresh, so rows already on screen change only on their next bind.
     */
    private boolean mIsShowTime;

    public LikedAdapter(Context context) {
        super(context);
    }

    public void setShowTime(boolean isShowTime) {
        mIsShowTime = isShowTime;
    }

    /**
     * Drops every row of that user, e.g. after the chat session with them was deleted.
     */
    public void removeUser(long userId) {
        // Nothing to remove when no list was set.
        if (mDataList == null) {
            return;
        }
        // An iterator is used because removing from the list inside a for-each would throw
        // ConcurrentModificationException. Every matching row goes, so duplicates of the user are
        // all dropped, and null entries are skipped.
        Iterator<BasicUser> it = mDataList.iterator();
        while (it.hasNext()) {
            BasicUser user = it.next();
            if (user != null && user.getUserId() == userId) {
                it.remove();
            }
        }
        // Notifies even when no row matched.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder as its tag, so the view lookups run only once
        // per inflated view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_liked, null);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvMatching = (TextView) convertView.findViewById(R.id.tvMatching);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.llLevel = (LinearLayout) convertView.findViewById(R.id.llLevel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BasicUser user = mDataList.get(position);
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        Utils.setCertifiedUser(user, holder.tvName, Utils.getUserNick(user), holder.llLevel);
        // The localized template gets the score value with a percent sign appended; for example, a
        // value of 85 becomes "85%".
        holder.tvMatching.setText(String.format(getTextFromKey("hm_txt_howmatch"), Utils.getMatchScoreValue(user.getScore()) + "%"));
        // Both branches set visibility because a recycled row may still show the previous row's
        // state.
        if (mIsShowTime) {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText(Utils.getLikedMeTime(user.getLikeTime()));
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView ivAvater;
        TextView tvName;
        TextView tvMatching;
        TextView tvTime;
        LinearLayout llLevel;
    }
}
