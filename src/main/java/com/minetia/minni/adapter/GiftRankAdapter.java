/*
 * Renders ranked users with a rank number, certified name with level, avatar and formatted gift
 * count, numbering rows as if three entries come before this list. Rows are recycled through a
 * ViewHolder in the default tag, and the bound user is kept under R.id.tag on the avatar so a tap
 * opens that user's profile page.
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

public class GiftRankAdapter extends MyBaseAdapter<BasicUser> {


    public GiftRankAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_gift_rank_item, null);
            // 排名
            holder.tvRank = (TextView) convertView.findViewById(R.id.tvGiftRank);
            // 头像
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            // 礼物number
            holder.tvGiftNum = (TextView) convertView.findViewById(R.id.tvGiftNum);
            // 名字
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.llLevel = (LinearLayout) convertView.findViewById(R.id.llLevel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BasicUser user = mDataList.get(position);
        // Ranks start at 4: position 0 shows "4" and position 6 shows "10".
        holder.tvRank.setText((position + 4) + "");
        Utils.setCertifiedUser(user, holder.tvName, Utils.getUserNick(user), holder.llLevel);
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        // The user is stored on the avatar on every bind, so a recycled row's listener opens the
        // user it currently shows.
        holder.ivAvater.setTag(R.id.tag, user);
        holder.ivAvater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转资料界面
                if (v.getTag(R.id.tag) != null) {
                    // mContext has to be a BaseActivity for the page change below; the user goes
                    // to the profile page under the key "User".
                    BasicUser u = (BasicUser) v.getTag(R.id.tag);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("User", u);
                    ((BaseActivity) mContext).gotoPager(UserProfileFragment.class, bundle);
                }
            }
        });
        holder.tvGiftNum.setText(Utils.getNewCoinStr(user.getGiftNum()));
        return convertView;
    }


    /**
     * Caches the row's child views, stored as the row's default tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        // 排名
        TextView tvRank;

        // 头像
        ImageView ivAvater;

        TextView tvGiftNum;

        TextView tvName;

        LinearLayout llLevel;
    }

}
