/*
 * Shows chat sessions as a friend list ordered by pinyin name, by match score or by today's score.
 * The chosen order is kept in mSortType and re-applied by setDataList whenever the data is
 * replaced. setSortType sorts mDataList in place and then posts notifyDataSetChanged through the
 * Activity, so mContext must be an Activity, and a BaseActivity for avatar clicks to work. getView
 * switches the score text by the same sort mode.
 */
package com.minetia.minni.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.UserProfileFragment;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendListAdapter extends MyBaseAdapter<ChatSessionBean> {

    /**
     * Sort modes accepted by setSortType; any other value falls into the name comparison but skips
     * the step that moves '#' names to the end.
     */
    public static final int TYPE_SORT_BY_NAME = 0;
    public static final int TYPE_SORT_BY_MATCHING = 1;
    public static final int TYPE_SORT_BY_TODAY_FORTUNE = 2;

    /**
     * Current sort mode; starts as name order and is reused each time setDataList is called.
     */
    private int mSortType = TYPE_SORT_BY_NAME;

    public FriendListAdapter(Context context) {
        super(context);
    }


    @Override
    public void setDataList(ArrayList<ChatSessionBean> dataList) {
        // The list is kept by reference and sorted in place, so the caller's ArrayList is
        // reordered too.
        mDataList = dataList;
        setSortType(mSortType);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.friend_list_item, null);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvMatching = (TextView)convertView.findViewById(R.id.tvMatching);
            holder.llLevel = (LinearLayout)convertView.findViewById(R.id.llLevel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BasicUser user = mDataList.get(position).getUserInfo();
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        // In fortune mode the row shows today's score; in the other two modes it shows the match
        // score formatted with a percent sign.
        if (mSortType == TYPE_SORT_BY_TODAY_FORTUNE) {
            holder.tvMatching.setText(Utils.getScoreStrValue(user.getTodayScore()));
        } else {
            // 匹配度
            String howMatch = getTextFromKey("hm_txt_howmatch");
            // howMatch %匹配
            holder.tvMatching.setText(String.format(howMatch, Utils.getMatchScoreValue(user.getScore() ) + "" + "%"));
        }

        holder.ivAvater.setTag(R.id.tag, user);
        holder.ivAvater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag(R.id.tag) != null) {
                    Bundle bundle = new Bundle();
                    BasicUser tmp= (BasicUser) v.getTag(R.id.tag);
                    // Sets like status 1 on the tagged user object itself before handing it to the
                    // profile page.
                    tmp.setLikeStatus(1);
                    bundle.putSerializable("User",tmp );
                    ((BaseActivity) mContext).gotoPager(UserProfileFragment.class, bundle);
                }
            }
        });

        Utils.setCertifiedUser(user, holder.tvName, Utils.getUserNick(user), holder.llLevel);
        return convertView;
    }

    public void setSortType(final int sortType) {
        this.mSortType = sortType;
        // Sorting is skipped for null or empty data, but the refresh below still runs; it is
        // posted with runOnUiThread, so it reaches the UI thread even when this is called from
        // another thread.
        if (mDataList != null && !mDataList.isEmpty()) {
            Collections.sort(mDataList, new Comparator<ChatSessionBean>() {

                @Override
                public int compare(ChatSessionBean o1, ChatSessionBean o2) {
                    // Score modes sort descending, highest first; equal scores compare as 0, and
                    // Collections.sort is stable, so tied sessions keep their previous relative
                    // order.
                    if (sortType == TYPE_SORT_BY_MATCHING) {
                        if (o1.getUserInfo().getScore() > o2.getUserInfo().getScore()) {
                            return -1;
                        } else if (o1.getUserInfo().getScore() == o2.getUserInfo().getScore()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else if (sortType == TYPE_SORT_BY_TODAY_FORTUNE) {
                        if (o1.getUserInfo().getTodayScore() > o2.getUserInfo().getTodayScore()) {
                            return -1;
                        } else if (o1.getUserInfo().getTodayScore() == o2.getUserInfo().getTodayScore()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        // Names are upper-cased before comparing, so "bob" and "Bob" sort
                        // together.
                        return o1.getUserInfo().getPinyinName().toUpperCase()
                                .compareTo(o2.getUserInfo().getPinyinName().toUpperCase());
                    }

                }
            });

            // After the name sort, sessions whose pinyin name starts with '#' are moved to the end
            // in their sorted order; e.g. [#x, Alice, Bob] becomes [Alice, Bob, #x], since '#'
            // sorts before letters.
            if (sortType == TYPE_SORT_BY_NAME) {
                ArrayList<ChatSessionBean> charIllegalList = new ArrayList<ChatSessionBean>();
                for (int i = 0; i < mDataList.size(); i++) {
                    ChatSessionBean info = mDataList.get(i);
                    if (info.getUserInfo().getPinyinName().charAt(0) == '#') {
                        charIllegalList.add(info);
                    }
                }
                mDataList.removeAll(charIllegalList);
                mDataList.addAll(charIllegalList);
                charIllegalList.clear();
            }
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 刷新列表
                notifyDataSetChanged();
            }
        });

    }
    /**
     * Asks IChat to delete message records for this friend's user id, passing the signed-in
     * member's id and token, then drops the session from the list and refreshes; position must be
     * a valid index.
     */
    public void deleteFriend(int position) {
        ChatSessionBean item= getItem(position);
        ArrayList<Long> userIds = new ArrayList<Long>();
        userIds.add(item.getUserInfo().getUserId());
        IChat.getInstance().deleteMsgsRecordByUserIds(userIds, MemberShipManager.getInstance().getUserId(), MemberShipManager.getInstance().getToken());
        mDataList.remove(item);
        notifyDataSetChanged();
    }
    class ViewHolder {
        ImageView ivAvater;
        TextView tvName;
        TextView tvMatching;
        LinearLayout llLevel;
    }

}
