/*
 * Shows chat sessions as avatars with names in a RecyclerView, greying unmatched sessions and
 * marking unread last messages with a red dot. setUserLastMsg reuses RecentChatAdapter's static
 * matching to update a session's last message. A tap passes the session to ChatFragment through
 * the hosting BaseActivity.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.ChatFragment;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

/**
 * The new friends in a row of avatars; a tap opens the chat with that friend.
 */
public class NewChatAdapter extends RecyclerView.Adapter<NewChatAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Never null: it starts empty, and setDataList swaps null for an empty list.
     */
    private ArrayList<ChatSessionBean> mDataList = new ArrayList<>();

    public NewChatAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The rows are copied, so the caller may change its list while the row is laid out.
     */
    public void setDataList(ArrayList<ChatSessionBean> dataList) {
        mDataList = dataList == null ? new ArrayList<ChatSessionBean>() : new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    public void setUserLastMsg(IMsg msg) {
        // The copy is shallow, so the updated session object is the same one the caller's list
        // holds.
        if (RecentChatAdapter.setLastMsgInSessions(mDataList, msg)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // it itself.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_new_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChatSessionBean chatSession = mDataList.get(position);
        BasicUser user = chatSession.getUserInfo();
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        holder.tvName.setText(Utils.getUserNick(user));
        // Alpha is set on both paths because holders are reused.
        holder.itemView.setAlpha(chatSession.isUnmatch() ? 0.5f : 1f);
        BasicMessage lastMsg = user.getLastMessage();
        // Unread means the last message came from the other party and has a read count of 0.
        boolean isUnread = lastMsg != null && lastMsg.getsUID() != MemberShipManager.getInstance().getUserId()
                && lastMsg.getReadNum() == 0;
        holder.ivRedDot.setVisibility(isUnread ? View.VISIBLE : View.GONE);
        // A new listener on each bind captures this row's session.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The session goes under the key "User". The adapter's context must be a
                // BaseActivity, or the cast that follows throws ClassCastException on tap.
                bundle.putSerializable("User", chatSession);
                ((BaseActivity) mContext).gotoPager(ChatFragment.class, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvater;
        ImageView ivRedDot;
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            ivAvater = (ImageView) itemView.findViewById(R.id.ivAvater);
            ivRedDot = (ImageView) itemView.findViewById(R.id.ivRedDot);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
