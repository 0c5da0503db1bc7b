/*
 * Implements the chat service on a RabbitMQManager and is also that manager's listener. Connection
 * and message events come in through the IChatListener methods here and are fanned out to IChat's
 * registered listeners. Outgoing chat messages get a per-conversation send number and are saved
 * before going out, and file messages are uploaded on a background thread first. Receipts are
 * limited to one per level through an ack state stored for each message. connectServer and logOut,
 * both synchronized, control whether the missing-message fetch runs at all.
 */
package com.minetia.minni.chat.manager;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.minetia.core.http.BasicResponse;
import com.minetia.core.http.HttpUtil;
import com.minetia.core.http.RequestBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicChatMessage;
import com.minetia.minni.chat.bean.BasicStatusMessage;
import com.minetia.minni.chat.bean.ClientStructureMessage;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.IMsg.IMSG_SEND_STATUS;
import com.minetia.minni.chat.bean.IMsg.MES_TYPE;
import com.minetia.minni.chat.bean.PeerRead;
import com.minetia.minni.chat.bean.PeerRecieved;
import com.minetia.minni.chat.bean.SendFailed;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.bean.readIdsBean;
import com.minetia.minni.chat.rpcBean.RPCResponseBaseBean;
import com.minetia.minni.database.DatabaseFactory;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * IChat over RabbitMQManager: it listens to its manager and hands every event on to IChat's
 * listeners. Messages are stored before they are sent; a picture is uploaded to the chat server
 * before its message goes out.
 */
public class CRabbitMQChat extends IChat implements IChatListener {

    private static final String TAG = "CRabbitMQChat";
    private static final String UPLOAD_PATH = "uploadFile.do";
    /**
     * Caps how many stored messages getPeerRecentChatRecordList returns.
     */
    private static final int RECENT_MSG_NUM = 100;
    /**
     * Caps how many gap send numbers one detectMissingAndGetMsgs call asks the server for.
     */
    private static final int MISSING_MSG_NUM = 30;
    /**
     * Stored ack levels, ordered: received is 1 and read is 2. sendReceipt only raises a message's
     * level.
     */
    private static final int ACK_RECEIVED = 1;
    private static final int ACK_READ = 2;

    private final RabbitMQManager mRabbitMQManager;
    /**
     * -1 means no session; getMyUserId then falls back to MemberShipManager's user id.
     */
    private long mUserId = -1;
    private boolean mIsConnectStarted;

    public CRabbitMQChat() {
        mRabbitMQManager = new RabbitMQManager();
        // Registering itself routes every manager event through the fan-out methods below.
        mRabbitMQManager.addChatListener(this);
    }

    public RabbitMQManager getRabbitMQManager() {
        return mRabbitMQManager;
    }

    private long getMyUserId() {
        if (mUserId > 0) {
            return mUserId;
        }
        return MemberShipManager.getInstance().getUserId();
    }

    @Override
    public synchronized void connectServer(String token, long uid) {
        // A repeat call for the same uid is a no-op. For a different uid the old session is
        // disconnected before the new one starts.
        if (mIsConnectStarted && mUserId == uid) {
            return;
        }
        if (mIsConnectStarted) {
            mRabbitMQManager.disconnect();
        }
        mUserId = uid;
        mIsConnectStarted = true;
        mRabbitMQManager.connect(DataManager.getInstance().getRmq_url(), uid);
    }

    @Override
    public synchronized void logOut() {
        if (mIsConnectStarted) {
            mRabbitMQManager.disconnect();
        }
        // Clears the session state even if no connect had started.
        mIsConnectStarted = false;
        mUserId = -1;
    }

    @Override
    public void sendMsg(IMsg msg) {
        if (msg == null) {
            return;
        }
        // A message marked as a failed gift is only saved: it gets no send number and is not sent.
        if (msg.getSendStatus() == IMSG_SEND_STATUS.IMSG_SEND_STATUS_GIFT_SEND_FAILURE) {
            DatabaseFactory.getDBOper().saveSendMsg(msg);
            return;
        }
        // Chat messages are stored with a send number first. Other messages, such as receipts, go
        // straight to the manager without being stored here.
        if (msg instanceof BasicChatMessage) {
            storeForSend((BasicChatMessage) msg, true);
            if (msg instanceof FileURLMessage) {
                // The send happens on the upload thread, so sendMsg returns before a file message
                // has gone out.
                uploadAndSend((FileURLMessage) msg);
                return;
            }
        }
        mRabbitMQManager.sendMsg(msg);
    }

    @Override
    public void reSendMsg(IMsg msg) {
        if (msg == null) {
            return;
        }
        // resetSendStatus bypasses the forward-only rule, so a failed message can return to
        // SENDING; the retry count and progress restart at 0.
        msg.resetSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING);
        msg.setRetryNums(0);
        msg.setProgress(0);
        if (msg instanceof BasicChatMessage) {
            // isNew false keeps the original cliTime, and an existing send number is kept so the
            // peer sees the same number again.
            storeForSend((BasicChatMessage) msg, false);
            if (msg instanceof FileURLMessage) {
                uploadAndSend((FileURLMessage) msg);
                return;
            }
        }
        mRabbitMQManager.sendMsg(msg);
    }

    /**
     * A message gets the next send number of its conversation ("<prefix>_<n>") the first time it
     * goes out; a new conversation starts a new prefix.
     */
    private synchronized void storeForSend(BasicChatMessage msg, boolean isNew) {
        // A send number is assigned only when missing, but saveSendMsg runs on every call. The
        // method is synchronized so two concurrent sends cannot both read the same maximum.
        if (msg.getSendSeqNum() == null) {
            if (isNew) {
                msg.setCliTime(Utils.getCurrentServerTime());
            }
            String seq = null;
            IMsg max = DatabaseFactory.getDBOper().getMaxSeqNumMsg(msg.getsUID(), msg.getrUID());
            if (max != null && max.getSendSeqNum() != null) {
                // Example: a stored maximum of abc_41 gives abc_42. A number without exactly one
                // underscore, or with a non-numeric tail, falls through and starts a new prefix.
                String[] segs = max.getSendSeqNum().split("_");
                if (segs.length == 2) {
                    try {
                        seq = segs[0] + "_" + (Long.parseLong(segs[1]) + 1);
                    } catch (NumberFormatException e) {
                        seq = null;
                    }
                }
            }
            if (seq == null) {
                // The new prefix is the current millisecond time in base 36, and numbering
                // restarts at 1.
                seq = Long.toString(System.currentTimeMillis(), 36) + "_1";
            }
            msg.setSendSeqNum(seq);
        }
        DatabaseFactory.getDBOper().saveSendMsg(msg);
    }

    private void uploadAndSend(final FileURLMessage msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On failure the message is marked SEND_FAILURE; the forward-only rule refuses
                // this if it is already further on. A SendFailed event is then built for it.
                if (uploadFile(msg)) {
                    mRabbitMQManager.sendMsg(msg);
                } else {
                    msg.updateSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
                    SendFailed failed = new SendFailed();
                    failed.setConfirmMsgID(msg.getMsgID());
                    failed.setsUID(msg.getsUID());
                    failed.setrUID(msg.getrUID());
                    // The SendFailed goes only to local listeners through receiveMsg and is never
                    // sent; msgError then reports the original message as well.
                    receiveMsg(failed);
                    msgError(msg);
                }
            }
        }).start();
    }

    /**
     * Posts the picture and its thumbnail (both in the download folder, by name) to the chat
     * server, which then serves them under rmq_download_url.
     */
    private boolean uploadFile(final FileURLMessage msg) {
        String fName = msg.getfName();
        // Returns false without any network call when there is no file name or the file is not on
        // disk.
        if (TextUtils.isEmpty(fName)) {
            return false;
        }
        File file = new File(Preferences.getInstacne().getDownloadFilePathByName(fName));
        if (!file.exists()) {
            Log.e(TAG, "upload: no file " + file);
            return false;
        }
        // The form goes as JSON in the request data. fSize is the file's current length on disk,
        // not the message's stored fSize.
        HashMap<String, Object> form = new HashMap<>();
        form.put("sUID", msg.getsUID());
        form.put("rUID", msg.getrUID());
        form.put("msgID", msg.getMsgID());
        form.put("fName", fName);
        form.put("thumb", msg.getThumb());
        form.put("fSize", file.length());
        String url = DataManager.getInstance().getRmq_request_url() + UPLOAD_PATH;
        RequestBean request = new RequestBean(url, new Gson().toJson(form), 1, 30, BasicResponse.class,
                RequestBean.HttpMethod.POST_FORM_WITH_PROGRESS);
        request.addUploadChatFile("file", fName, file);
        // The thumbnail is attached only when it is named and present on disk; a missing thumbnail
        // does not fail the upload.
        if (!TextUtils.isEmpty(msg.getThumb())) {
            File thumb = new File(Preferences.getInstacne().getDownloadFilePathByName(msg.getThumb()));
            if (thumb.exists()) {
                request.addUploadChatFile("thumb", msg.getThumb(), thumb);
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_REQUEST_CONTENT_URL", request.getUrl());
        params.put("KEY_REQUEST_TIME_OUT", request.getTimeout());
        params.put("KEY_REQUEST_DATA", request.getData());
        params.put("KEY_REQUEST_FORM_UPLOADS", request.getUploadNodes());
        HttpUtil httpUtil = new HttpUtil();
        int ret = httpUtil.httpFormPostFileWithProgress(params, new HttpUtil.httpUtilListener() {
            @Override
            public void onProgress(double progress) {
                // Fraction to whole percent, truncated: 0.375 becomes 37. Listeners get this on
                // the upload thread.
                int percent = (int) (progress * 100);
                msg.setProgress(percent);
                msgUploading(msg, percent);
            }
        });
        String response = httpUtil.getResponseStr();
        // Success needs a zero return code, a non-empty body and a parsed success value of 1; a
        // parse error also counts as failure.
        if (ret != 0 || TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            RPCResponseBaseBean info = new Gson().fromJson(response, RPCResponseBaseBean.class);
            return info != null && info.getSuccess() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void detectMissingAndGetMsgs(final long peerUid) {
        final long myUid = getMyUserId();
        // Does nothing until connectServer has run and a positive user id is known.
        if (!mIsConnectStarted || myUid <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty gap list means no server call. Otherwise the fetched messages are fed
                // back into the manager's normal receive path.
                ArrayList<Long> seqs = DatabaseFactory.getDBOper().getMissingSeqNums(peerUid, myUid, MISSING_MSG_NUM);
                if (seqs.isEmpty()) {
                    return;
                }
                ArrayList<ClientStructureMessage> msgs = mRabbitMQManager.getPeerMissMessage(peerUid, seqs);
                mRabbitMQManager.receiveMsgs(msgs, false);
            }
        }).start();
    }

    @Override
    public ArrayList<IMsg> getPeerRecentChatRecordList(long peerUid) {
        return DatabaseFactory.getDBOper().getPeerRecentMsgList(getMyUserId(), peerUid, RECENT_MSG_NUM);
    }

    @Override
    public void readUserMsg(long peerUid) {
        long myUid = getMyUserId();
        // The manager is told first; local rows are marked afterwards.
        mRabbitMQManager.readUserMsg(peerUid);
        // Every message from the peer that is not yet acknowledged is marked read at ack level 2,
        // whatever its type. Only text, image and gift messages add their send numbers and can
        // become the confirmed message.
        ArrayList<IMsg> msgs = DatabaseFactory.getDBOper().getNotReadAckMsgList(peerUid, myUid);
        IMsg last = null;
        ArrayList<String> seqs = new ArrayList<>();
        for (IMsg msg : msgs) {
            DatabaseFactory.getDBOper().markMsgRead(msg.getMsgID());
            DatabaseFactory.getDBOper().setAckState(msg.getMsgID(), ACK_READ);
            if (isPeerChatMsg(msg)) {
                last = msg;
                if (msg.getSendSeqNum() != null) {
                    seqs.add(msg.getSendSeqNum());
                }
            }
        }
        // With no chat messages among them, the rows stay marked read but no receipt is sent.
        if (last == null) {
            return;
        }
        // One PeerRead covers the whole batch. It confirms the last chat message in list order,
        // and its readIds list every collected send number, with me as the reader.
        PeerRead read = new PeerRead();
        read.setsUID(myUid);
        read.setrUID(peerUid);
        read.setConfirmMsgID(last.getMsgID());
        if (!seqs.isEmpty()) {
            read.setReadIds(new readIdsBean(myUid, seqs).toJson());
        }
        mRabbitMQManager.sendMsg(read);
    }

    @Override
    public void markUserReadMsgsOnceMore(long peerUid) {
        DatabaseFactory.getDBOper().addReadNum(peerUid, getMyUserId());
    }

    @Override
    public void readMsg(IMsg msg) {
        if (msg == null) {
            return;
        }
        // The read mark is set before sendReceipt, so a message that gets no receipt, such as one
        // sent to myself, is still marked read.
        DatabaseFactory.getDBOper().markMsgRead(msg.getMsgID());
        sendReceipt(msg, ACK_READ);
    }

    @Override
    public void receivedMsg(IMsg msg) {
        sendReceipt(msg, ACK_RECEIVED);
    }

    @Override
    public void receivingMsg(IMsg msg) {
        // Same as receivedMsg: a received-level receipt, sent at most once per message.
        sendReceipt(msg, ACK_RECEIVED);
    }

    /**
     * Tells the sender once that its stored message was received or read (receipts of a message
     * only move forward). Public account messages are only marked here.
     */
    private void sendReceipt(IMsg msg, int ackState) {
        // A message to myself changes no ack state and gets no receipt.
        if (msg == null || msg.getsUID() == msg.getrUID()) {
            return;
        }
        // Check and set happen under one lock, so each level produces at most one receipt.
        // Example: at state 1, readMsg raises the state to 2 and sends a PeerRead. A second
        // readMsg sees 2 >= 2 and stops, and a later receivedMsg sees 2 >= 1 and stops. A negative
        // stored state is skipped.
        synchronized (this) {
            int state = DatabaseFactory.getDBOper().getAckState(msg.getMsgID());
            if (state < 0 || state >= ackState) {
                return;
            }
            DatabaseFactory.getDBOper().setAckState(msg.getMsgID(), ackState);
        }
        // The ack state is raised for every type, but only text, image and gift messages get a
        // receipt.
        if (!isPeerChatMsg(msg)) {
            return;
        }
        BasicStatusMessage receipt;
        if (ackState == ACK_READ) {
            receipt = new PeerRead();
            if (msg.getSendSeqNum() != null) {
                // The reader in the receipt is the message's receiver, which is me, and its one
                // send number is listed.
                receipt.setReadIds(new readIdsBean(msg.getrUID(), Collections.singletonList(msg.getSendSeqNum())).toJson());
            }
        } else {
            receipt = new PeerRecieved();
        }
        // Sender and receiver are swapped, so the receipt goes back to whoever sent the message.
        receipt.setsUID(msg.getrUID());
        receipt.setrUID(msg.getsUID());
        receipt.setConfirmMsgID(msg.getMsgID());
        mRabbitMQManager.sendMsg(receipt);
    }

    private boolean isPeerChatMsg(IMsg msg) {
        return msg.getMessageType() == MES_TYPE.TEXT_MSG_TYPE || msg.getMessageType() == MES_TYPE.IMAGE_MSG_TYPE
                || msg.getMessageType() == MES_TYPE.GIFT_MSG_TYPE;
    }

    @Override
    public void deleteMsgsRecordByUserIds(ArrayList<Long> peerUids, long myUid, String token) {
        // A null list is ignored and null entries are skipped. Only local rows are deleted here.
        if (peerUids == null) {
            return;
        }
        for (Long peerUid : peerUids) {
            if (peerUid != null) {
                DatabaseFactory.getDBOper().deleteMsgsByPeer(myUid, peerUid);
            }
        }
    }

    @Override
    public boolean hadMutualChatMsg(long peerUid) {
        return DatabaseFactory.getDBOper().hadMutualChatMsg(getMyUserId(), peerUid);
    }

    @Override
    public ArrayList<IMsg> getPeerLastChatMsgList(long peerUid, int num) {
        return DatabaseFactory.getDBOper().getPeerLastMsgList(getMyUserId(), peerUid, num);
    }

    @Override
    public ArrayList<Long> searchChatRecord(String text) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        // The search text is upper-cased before the query; null or empty text returns an empty
        // list without a query.
        return DatabaseFactory.getDBOper().searchChatRecord(getMyUserId(), text.toUpperCase());
    }

    // events of the manager, handed on to IChat's listeners

    @Override
    public void beginConnect() {
        // getChatListeners returns the copy-on-write list, so listeners can register or unregister
        // during dispatch. Like every forwarder below, one listener's exception is logged and does
        // not stop the others.
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.beginConnect();
            } catch (Exception e) {
                Log.e(TAG, "beginConnect: " + e);
            }
        }
    }

    @Override
    public void connectSuccess() {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.connectSuccess();
            } catch (Exception e) {
                Log.e(TAG, "connectSuccess: " + e);
            }
        }
    }

    @Override
    public void connectFailure() {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.connectFailure();
            } catch (Exception e) {
                Log.e(TAG, "connectFailure: " + e);
            }
        }
    }

    @Override
    public void disconnect() {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "disconnect: " + e);
            }
        }
    }

    @Override
    public void offlineMsgRcvd(ArrayList<String> offlineMsgPeers) {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.offlineMsgRcvd(offlineMsgPeers);
            } catch (Exception e) {
                Log.e(TAG, "offlineMsgRcvd: " + e);
            }
        }
    }

    @Override
    public void receiveMsg(IMsg msg) {
        // Also used locally by uploadAndSend to deliver a SendFailed event.
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.receiveMsg(msg);
            } catch (Exception e) {
                Log.e(TAG, "receiveMsg: " + e);
            }
        }
    }

    @Override
    public void sendingMsg(IMsg msg) {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.sendingMsg(msg);
            } catch (Exception e) {
                Log.e(TAG, "sendingMsg: " + e);
            }
        }
    }

    /**
     * Besides telling the listeners, fetches what each sender left while I was away.
     */
    @Override
    public void msgSummeryChange(final List<UserMsgSummery> msgSummeryItems) {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.msgSummeryChange(msgSummeryItems);
            } catch (Exception e) {
                Log.e(TAG, "msgSummeryChange: " + e);
            }
        }
        // Listeners are told even for a null or empty list; fetching happens only when there is
        // something to fetch.
        if (msgSummeryItems == null || msgSummeryItems.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (UserMsgSummery summery : msgSummeryItems) {
                    // One background thread walks the summaries in order, skipping null entries
                    // and zero counts, and fetches each remaining sender's offline messages in
                    // turn.
                    if (summery != null && summery.getMsgNums() > 0) {
                        mRabbitMQManager.getPeerOfflineMessage(summery.getsUID(), null);
                    }
                }
            }
        }).start();
    }

    @Override
    public void msgError(IMsg msg) {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.msgError(msg);
            } catch (Exception e) {
                Log.e(TAG, "msgError: " + e);
            }
        }
    }

    @Override
    public void msgUploading(IMsg msg, int progress) {
        // Fed by uploadFile's progress callback on the upload thread.
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.msgUploading(msg, progress);
            } catch (Exception e) {
                Log.e(TAG, "msgUploading: " + e);
            }
        }
    }

    @Override
    public void msgDownloading(IMsg msg, int progress) {
        for (IChatListener listener : getChatListeners()) {
            try {
                listener.msgDownloading(msg, progress);
            } catch (Exception e) {
                Log.e(TAG, "msgDownloading: " + e);
            }
        }
    }
}
