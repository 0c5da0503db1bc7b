package com.minetia.minni.chat.Interface;

import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.UserMsgSummery;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat events. They arrive on worker threads.
 */
public interface IChatListener {

    void beginConnect();

    void connectSuccess();

    void connectFailure();

    void disconnect();

    /**
     * The backlog that waited while offline is stored; the ids of its senders.
     */
    void offlineMsgRcvd(ArrayList<String> offlineMsgPeers);

    void receiveMsg(IMsg msg);

    void sendingMsg(IMsg msg);

    void msgSummeryChange(List<UserMsgSummery> msgSummeryItems);

    void msgError(IMsg msg);

    void msgUploading(IMsg msg, int progress);

    void msgDownloading(IMsg msg, int progress);
}
