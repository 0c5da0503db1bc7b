/*
 * Common state of every chat message: ids, parties, times, send number and read-receipt JSON, plus
 * status fields kept only on the device. The status updaters keep the in-memory field and the
 * stored row in step through DatabaseFactory. toChatJson serializes through one shared Gson that
 * drops the device-only fields by name, so the same object serves both the store and the wire.
 */
package com.minetia.minni.chat.bean;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.minetia.minni.database.DatabaseFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BasicMessage implements IMsg, Serializable {

    private static final long serialVersionUID = 1L;

    // kept on the device only, never put on the wire
    private static final List<String> LOCAL_FIELDS = Arrays.asList("messageType", "sendStatus",
            "recvStatus", "readNum", "retryNums", "progress", "emptyMsg");

    /**
     * Built on the first getChatGson call and reused by every later toChatJson call.
     */
    private static Gson sChatGson;

    private String msgID;
    private long sUID;
    private long rUID;
    private String text;
    private long cliTime;
    private long svrTime;
    protected String sendSeqNum;
    private String readIds;

    protected MES_TYPE messageType;
    /**
     * A new message starts as sending and waiting to be received; the forward-only updaters below
     * move it on from there.
     */
    private IMSG_SEND_STATUS sendStatus = IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING;
    protected IMSG_RECV_STATUS recvStatus = IMSG_RECV_STATUS.IMSG_RECV_STATUS_WAIT_RECV;
    private int readNum;
    private int retryNums;
    private int progress;

    public BasicMessage() {
        // A random UUID with its dashes removed, 32 hex characters; setMsgID can replace it.
        msgID = UUID.randomUUID().toString().replace("-", "");
        // Device clock at construction; CRabbitMQChat.storeForSend overwrites it with server time
        // for a new outgoing message.
        cliTime = System.currentTimeMillis();
    }

    protected static Gson getChatGson() {
        if (sChatGson == null) {
            sChatGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Matching is by field name alone, so emptyMsg in BasicChatMessage is dropped
                    // too, as is any field with one of these names in a nested object.
                    return LOCAL_FIELDS.contains(f.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create();
        }
        return sChatGson;
    }

    @Override
    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    @Override
    public long getsUID() {
        return sUID;
    }

    public void setsUID(long sUID) {
        this.sUID = sUID;
    }

    @Override
    public long getrUID() {
        return rUID;
    }

    public void setrUID(long rUID) {
        this.rUID = rUID;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCliTime() {
        return cliTime;
    }

    public void setCliTime(long cliTime) {
        this.cliTime = cliTime;
    }

    public long getSvrTime() {
        return svrTime;
    }

    public void setSvrTime(long svrTime) {
        this.svrTime = svrTime;
    }

    @Override
    public String getSendSeqNum() {
        return sendSeqNum;
    }

    @Override
    public String getReadIds() {
        return readIds;
    }

    public void setReadIds(String readIds) {
        this.readIds = readIds;
    }

    @Override
    public MES_TYPE getMessageType() {
        return messageType;
    }

    @Override
    public IMSG_SEND_STATUS getSendStatus() {
        return sendStatus;
    }

    @Override
    public void setSendStatus(IMSG_SEND_STATUS sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Moves the status forward only (a lower status is refused) and stores it.
     */
    @Override
    public boolean updateSendStatus(IMSG_SEND_STATUS sendStatus) {
        // A null status and any lower value are refused; an equal value is accepted and stored
        // again. Example: at PEER_RECEIVED (4), a late SEND_SUCCESS (3) returns false, while
        // PEER_READ (5) is accepted. If the current status is null, any non-null status is
        // accepted.
        if (sendStatus == null || (this.sendStatus != null && sendStatus.GetValues() < this.sendStatus.GetValues())) {
            return false;
        }
        this.sendStatus = sendStatus;
        // Only an accepted change reaches the database, so a refused status leaves the stored row
        // untouched.
        DatabaseFactory.getDBOper().updateSendStatus(getMsgID(), sendStatus, false);
        return true;
    }

    @Override
    public void resetSendStatus(IMSG_SEND_STATUS sendStatus) {
        // Skips the ordering check, so a failed message can go back to SENDING;
        // CRabbitMQChat.reSendMsg relies on this.
        this.sendStatus = sendStatus;
        DatabaseFactory.getDBOper().updateSendStatus(getMsgID(), sendStatus, true);
    }

    @Override
    public IMSG_RECV_STATUS getRecvStatus() {
        return recvStatus;
    }

    @Override
    public void updateRecvStatus(IMSG_RECV_STATUS recvStatus) {
        // Same forward-only rule as updateSendStatus, but a refusal is silent because nothing is
        // returned.
        if (recvStatus == null || (this.recvStatus != null && recvStatus.GetValues() < this.recvStatus.GetValues())) {
            return;
        }
        this.recvStatus = recvStatus;
        DatabaseFactory.getDBOper().updateRecvStatus(getMsgID(), recvStatus);
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    @Override
    public int getRetryNums() {
        return retryNums;
    }

    @Override
    public void setRetryNums(int retryNums) {
        this.retryNums = retryNums;
    }

    @Override
    public String getfName() {
        // No file name here; FileURLMessage overrides this, and CRabbitMQChat.uploadFile fails
        // when it is empty.
        return null;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * The peer's read ids mark my messages to it, whose send numbers are listed, as read.
     */
    public void analystReadIds() {
        // fromJson returns null for empty or malformed JSON, and a receipt without a reader id is
        // ignored, so neither changes any rows.
        readIdsBean bean = readIdsBean.fromJson(getReadIds());
        if (bean == null || bean.getrUID() == null) {
            return;
        }
        ArrayList<String> seqs = bean.getReadIdList();
        // An empty send-number list makes no database call; otherwise every listed number is moved
        // to PEER_READ in one update.
        if (!seqs.isEmpty()) {
            DatabaseFactory.getDBOper().updateSendStatusBySeqNums(getrUID(), bean.getrUID(), seqs,
                    IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ);
        }
    }

    @Override
    public String toChatJson() {
        // Uses the filtered Gson, so statuses, retry count, progress and similar device-only
        // fields never go on the wire.
        return getChatGson().toJson(this);
    }
}
