package com.minetia.minni.chat.Interface;

import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.manager.CRabbitMQChat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat service of the app. Screens register as listeners; events come from worker threads.
 */
public abstract class IChat {

    private static IChat sInstance;

    private final CopyOnWriteArrayList<IChatListener> mChatListeners = new CopyOnWriteArrayList<>();

    public static synchronized IChat getInstance() {
        if (sInstance == null) {
            sInstance = new CRabbitMQChat();
        }
        return sInstance;
    }

    public void addChatListener(IChatListener listener) {
        if (listener != null) {
            mChatListeners.addIfAbsent(listener);
        }
    }

    public void removeChatListener(IChatListener listener) {
        mChatListeners.remove(listener);
    }

    public List<IChatListener> getChatListeners() {
        return mChatListeners;
    }

    public abstract void connectServer(String token, long uid);

    public abstract void logOut();

    /**
     * Stores the message, then sends it.
     */
    public abstract void sendMsg(IMsg msg);

    public abstract void reSendMsg(IMsg msg);

    /**
     * Asks the server for the peer's messages that never arrived here.
     */
    public abstract void detectMissingAndGetMsgs(long peerUid);

    public abstract ArrayList<IMsg> getPeerRecentChatRecordList(long peerUid);

    /**
     * Tells the peer that I read all its messages.
     */
    public abstract void readUserMsg(long peerUid);

    public abstract void markUserReadMsgsOnceMore(long peerUid);

    public abstract void readMsg(IMsg msg);

    public abstract void receivedMsg(IMsg msg);

    public abstract void receivingMsg(IMsg msg);

    public abstract void deleteMsgsRecordByUserIds(ArrayList<Long> peerUids, long myUid, String token);

    public abstract boolean hadMutualChatMsg(long peerUid);

    /**
     * The peer's last num messages, newest first.
     */
    public abstract ArrayList<IMsg> getPeerLastChatMsgList(long peerUid, int num);

    /**
     * The peers with a text message containing the text.
     */
    public abstract ArrayList<Long> searchChatRecord(String text);
}
