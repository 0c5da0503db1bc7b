/*
 * Renders BasicUser rows with avatar, certified name with level and a match percentage, and opens
 * the user's profile page when a row is tapped. The row view holds two tags: the ViewHolder as its
 * default tag for recycling, and the bound user under R.id.tag, which the click listener reads
 * back. The match text comes from the "hm_txt_howmatch" format string, filled with the score value
 * followed by "%".
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.UserProfileFragment;
import com.minetia.minni.utils.Utils;

public class FacebookFriendAdapter extends MyBaseAdapter<BasicUser> {

    public FacebookFriendAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.thirdparty_friend_item, null);
            // Tagging before the lookups is fine because the same holder object is filled in right
            // after.
            convertView.setTag(holder);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvMatching = (TextView) convertView.findViewById(R.id.tvMatching);
            holder.llLevel = (LinearLayout) convertView.findViewById(R.id.llLevel);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BasicUser user = getItem(position);
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        Utils.setCertifiedUser(user, holder.tvName, Utils.getUserNick(user), holder.llLevel);
        // The user is stored on the row itself each time it binds, so a recycled row's listener
        // opens whichever user is currently shown, not the one it was first created for.
        convertView.setTag(R.id.tag, user);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag(R.id.tag) != null) {
                    Bundle bundle = new Bundle();
                    // The profile page receives the user under the key "User"; mContext has to be
                    // a BaseActivity or the cast on the next line throws.
                    bundle.putSerializable("User", (BasicUser) v.getTag(R.id.tag));
                    ((BaseActivity) mContext).gotoPager(UserProfileFragment.class, bundle);
                }
            }
        });

        // 匹配度
        String howMatch = getTextFromKey("hm_txt_howmatch");
        // howMatch %匹配
        holder.tvMatching.setText(String.format(howMatch, Utils.getMatchScoreValue(user.getScore()) + "" + "%"));
        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row does not repeat findViewById.
     */
    class ViewHolder {
        ImageView ivAvater;
        TextView tvName;
        TextView tvMatching;
        LinearLayout llLevel;
    }

}
