/*
 * Keeps a full list of chat session entries aside and shows only those whose user's pinyin name or
 * nickname contains the search text, ignoring case. setDataList stores the full list without
 * showing it, so the list stays empty until setSearchText gets non-empty text. Each search
 * rebuilds the shown list from the stored one. A row shows avatar, name, level and match
 * percentage, and tapping the avatar opens that user's profile.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.UserProfileFragment;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

public class SearchFriendAdapter extends MyBaseAdapter<ChatSessionBean> {


    public SearchFriendAdapter(Context context) {
        super(context);
    }

    /**
     * Unfiltered list that every search runs against; the adapter's own data list holds only the
     * current matches.
     */
    private ArrayList<ChatSessionBean> mFirstList;

    @Override
    public void setDataList(ArrayList<ChatSessionBean> mDataList) {
        mFirstList = mDataList;
        // Passing null here keeps the list empty after new data arrives until a search is made.
        super.setDataList(null);
    }

    public void setSearchText(String searchText){
        // With no stored list the call returns early and leaves the displayed list as it is.
        if(mFirstList == null || mFirstList.isEmpty()){
            return;
        }
        if(TextUtils.isEmpty(searchText)){
            super.setDataList(null);
        }else{
            // The query and both candidate fields are uppercased, so "li" matches the nick "Lily"
            // because "LILY" contains "LI".
            searchText = searchText.toUpperCase();
            ArrayList<ChatSessionBean> matchList = new ArrayList<>();
            for(ChatSessionBean temp: mFirstList){
                if(temp.getUserInfo().getPinyinName().toUpperCase().contains(searchText)||
                        temp.getUserInfo().getNick().toUpperCase().contains(searchText)){
                    matchList.add(temp);
                }
            }
            super.setDataList(matchList);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.friend_list_item, null);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvMatching = (TextView) convertView.findViewById(R.id.tvMatching);
            holder.llLevel = (LinearLayout) convertView.findViewById(R.id.llLevel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BasicUser user = mDataList.get(position).getUserInfo();

        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar  );

        holder.tvMatching.setText(String.format(getTextFromKey("hm_txt_howmatch"), Utils.getMatchScoreValue(user.getScore()) + "%"));
        // The user is tagged onto the avatar so the click handler reads the user bound to this
        // row; rows are recycled, so the tag and listener are reset on every call.
        holder.ivAvater.setTag(R.id.tag, user);
        holder.ivAvater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag(R.id.tag) != null) {
                    Bundle bundle = new Bundle();
                    BasicUser user = (BasicUser) view.getTag(R.id.tag);
                    // Sets like status to 1 on the tagged user object before passing it under
                    // "User"; mContext must be a BaseActivity or the cast below fails.
                    user.setLikeStatus(1);
                    bundle.putSerializable("User", user);
                    ((BaseActivity)mContext).gotoPager(UserProfileFragment.class, bundle);
                }
            }
        });

        Utils.setCertifiedUser(user, holder.tvName, Utils.getUserNick(user), holder.llLevel );

        return convertView;
    }


    class ViewHolder {
        ImageView ivAvater;
        LinearLayout llLevel;
        TextView tvName;
        TextView tvMatching;
    }
}
