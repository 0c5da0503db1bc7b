/*
 * Binds recent chat sessions to rows that show an avatar, the name, the last message or a picture
 * icon, the time and an unread mark. New messages reach a row through setLastMsgInSessions, which
 * NewChatAdapter also calls. removeChatUser deletes a peer's stored messages through IChat before
 * dropping the row. The static type checks decide both which messages count as a last message and
 * how each row renders it.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

/**
 * Recent chats: avatar, name, the last message and its time; an unread last message is bold and
 * marked, an unmatched chat is greyed.
 */
public class RecentChatAdapter extends MyBaseAdapter<ChatSessionBean> {

    public RecentChatAdapter(Context context) {
        super(context);
    }

    /**
     * A new message becomes the last message of the row of the other party.
     */
    public void setUserLastMsg(IMsg msg) {
        // Refreshes only when some session took the message.
        if (setLastMsgInSessions(mDataList, msg)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Deletes the chat records of the row's user and drops the row.
     */
    public void removeChatUser(int position) {
        // getItem returns null for a bad position, which ends the call here.
        ChatSessionBean item = getItem(position);
        if (item == null) {
            return;
        }
        // IChat takes a list, so the single user id is wrapped in one.
        ArrayList<Long> userIds = new ArrayList<Long>();
        userIds.add(item.getUserInfo().getUserId());
        // Deletion uses the signed-in user's id and token from MemberShipManager.
        IChat.getInstance().deleteMsgsRecordByUserIds(userIds, MemberShipManager.getInstance().getUserId(), MemberShipManager.getInstance().getToken());
        // The bean is cleared and flagged before it leaves the list, so any other holder of the
        // same object sees it emptied and marked deleted.
        item.getUserInfo().setLastMessage(null);
        item.setIsDel(1);
        // Removes by object, so the first equal entry goes.
        mDataList.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_recent_chat, null);
            holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
            holder.ivRedDot = (ImageView) convertView.findViewById(R.id.ivRedDot);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.ivMsgType = (ImageView) convertView.findViewById(R.id.ivMsgType);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatSessionBean chatSession = mDataList.get(position);
        BasicUser user = chatSession.getUserInfo();
        Utils.loadUserAvater(user, holder.ivAvater, R.drawable.default_avatar);
        holder.tvName.setText(Utils.getUserNick(user));
        // Alpha is set on every bind because rows are reused.
        convertView.setAlpha(chatSession.isUnmatch() ? 0.5f : 1f);

        BasicMessage lastMsg = user.getLastMessage();
        // A session with no last message resets every field, so a recycled row shows nothing from
        // its previous use.
        if (lastMsg == null) {
            holder.tvMessage.setText("");
            holder.ivMsgType.setVisibility(View.GONE);
            holder.tvTime.setText("");
            holder.ivRedDot.setVisibility(View.GONE);
            holder.tvMessage.setTypeface(Typeface.DEFAULT);
            return convertView;
        }
        long myUserId = MemberShipManager.getInstance().getUserId();
        // Pictures show the type icon with empty text instead of the message text.
        if (isPictureMsg(lastMsg)) {
            holder.ivMsgType.setVisibility(View.VISIBLE);
            holder.tvMessage.setText("");
        } else {
            holder.ivMsgType.setVisibility(View.GONE);
            holder.tvMessage.setText(getMsgText(lastMsg, user, myUserId));
        }
        holder.tvTime.setText(Utils.getLastMessageTime(lastMsg.getCliTime()));
        // For example, with my id 7, a last message from user 9 with a read count of 0 is unread;
        // a message from 7 never is.
        boolean isUnread = lastMsg.getsUID() != myUserId && lastMsg.getReadNum() == 0;
        holder.ivRedDot.setVisibility(isUnread ? View.VISIBLE : View.GONE);
        holder.tvMessage.setTypeface(isUnread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return convertView;
    }

    /**
     * Sets the message as the last one of the session with the other party. Only messages with
     * content count (text, gift, picture); status and typing messages are ignored.
     */
    static boolean setLastMsgInSessions(ArrayList<ChatSessionBean> sessions, IMsg msg) {
        // Only a BasicMessage can be stored on a user, so other IMsg types are dropped before the
        // cast.
        if (sessions == null || msg == null || !(msg instanceof BasicMessage) || !isContentMsg(msg)) {
            return false;
        }
        // The peer is the other end of the message: with my id 7, a message 7→9 and one 9→7 both
        // give peer 9.
        long peerId = msg.getsUID() == MemberShipManager.getInstance().getUserId() ? msg.getrUID() : msg.getsUID();
        for (ChatSessionBean chatSession : sessions) {
            // The first session whose user id or target user equals the peer takes the message;
            // later sessions with the same peer are left unchanged.
            if (chatSession.getUserInfo() != null
                    && (chatSession.getUserInfo().getUserId() == peerId || chatSession.getTargetUser() == peerId)) {
                chatSession.getUserInfo().setLastMessage((BasicMessage) msg);
                return true;
            }
        }
        return false;
    }

    static boolean isContentMsg(IMsg msg) {
        IMsg.MES_TYPE type = msg.getMessageType();
        // Five types count: text, image, gift, and the two public text and image types.
        return type == IMsg.MES_TYPE.TEXT_MSG_TYPE || type == IMsg.MES_TYPE.IMAGE_MSG_TYPE
                || type == IMsg.MES_TYPE.GIFT_MSG_TYPE || type == IMsg.MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE
                || type == IMsg.MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE;
    }

    static boolean isPictureMsg(IMsg msg) {
        IMsg.MES_TYPE type = msg.getMessageType();
        // A text message counts as a picture when Constants.isGifMsg accepts its message id.
        return type == IMsg.MES_TYPE.IMAGE_MSG_TYPE || type == IMsg.MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE
                || (type == IMsg.MES_TYPE.TEXT_MSG_TYPE && Constants.isGifMsg(msg.getMsgID()));
    }

    private String getMsgText(IMsg msg, BasicUser user, long myUserId) {
        // Gift text is chosen either by the message type or by Constants.isGiftMsg on the text.
        if (msg.getMessageType() == IMsg.MES_TYPE.GIFT_MSG_TYPE || (msg.getText() != null && Constants.isGiftMsg(msg.getText()))) {
            // Sent and received gifts use different templates; the received one gets the nick plus
            // an empty second argument.
            if (msg.getsUID() == myUserId) {
                return String.format(getTextFromKey("cht_txt_sentgift2"), Utils.getUserNick(user));
            }
            return String.format(getTextFromKey("cht_txt_receivegift2"), Utils.getUserNick(user), "");
        }
        // Plain messages show their text, or empty text when it is null.
        return msg.getText() == null ? "" : msg.getText();
    }

    class ViewHolder {
        ImageView ivAvater;
        ImageView ivRedDot;
        TextView tvName;
        TextView tvMessage;
        ImageView ivMsgType;
        TextView tvTime;
    }
}
