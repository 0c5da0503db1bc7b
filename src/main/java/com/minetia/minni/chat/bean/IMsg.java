/*
 * Common contract for every chat message: identity, parties, text, type, and two status tracks,
 * sending and receiving. Each track is an enum whose numeric value orders it. The static helpers
 * query the message store through DatabaseFactory.
 */
package com.minetia.minni.chat.bean;

import com.minetia.minni.database.DatabaseFactory;

import java.util.ArrayList;

public interface IMsg {

    enum MES_TYPE {
        TEXT_MSG_TYPE(1),
        IMAGE_MSG_TYPE(2),
        VIDEO_MSG_TYPE(3),
        ADUID_MSG_TYPE(4),
        GIFT_MSG_TYPE(5),
        PEER_RECV_MSG_TYPE(6),
        PEER_READ_MSG_TYPE(7),
        PEER_RCVD_READ_MSG_TYPE(8),
        TYPING_SEND_MSG_TYPE(9),
        STOP_TYPING_SEND_MSG_TYPE(10),
        BROADCAST_MSG_TYPE(11),
        MSG_SEND_FAILED(12),
        SEVR_CONFIRM_MSG_TYPE(13),
        PUBLIC_NO_TEXT_MSG_TYPE(14),
        PUBLIC_NO_IMAGE_MSG_TYPE(15);

        private int value;

        MES_TYPE(int value) {
            this.value = value;
        }

        /**
         * Returns the code given in the declaration, not ordinal().
         */
        public int GetValues() {
            return value;
        }
    }

    // in progress (<= SENDING), failed, then forward only: sent, received, read
    enum IMSG_SEND_STATUS {
        /**
         * BasicMessage.updateSendStatus compares these numbers, so a status can only be replaced
         * by one with an equal or higher value.
         */
        IMSG_SEND_STATUS_SENDING(0),
        IMSG_SEND_STATUS_SEND_FAILURE(1),
        IMSG_SEND_STATUS_GIFT_SEND_FAILURE(2),
        IMSG_SEND_STATUS_SEND_SUCCESS(3),
        IMSG_SEND_STATUS_PEER_RECEIVED(4),
        IMSG_SEND_STATUS_PEER_READ(5);

        private int value;

        IMSG_SEND_STATUS(int value) {
            this.value = value;
        }

        public int GetValues() {
            return value;
        }
    }

    enum IMSG_RECV_STATUS {
        /**
         * Ordered the same way: BasicMessage.updateRecvStatus ignores a lower value, so after
         * RECV_READ_CONFIRM (2) a later WAIT_RECV (1) has no effect.
         */
        IMSG_RECV_STATUS_RECV_FAILURE(0),
        IMSG_RECV_STATUS_WAIT_RECV(1),
        IMSG_RECV_STATUS_RECV_READ_CONFIRM(2);

        private int value;

        IMSG_RECV_STATUS(int value) {
            this.value = value;
        }

        public int GetValues() {
            return value;
        }
    }

    String getMsgID();

    long getsUID();

    long getrUID();

    String getText();

    MES_TYPE getMessageType();

    IMSG_SEND_STATUS getSendStatus();

    void setSendStatus(IMSG_SEND_STATUS sendStatus);

    boolean updateSendStatus(IMSG_SEND_STATUS sendStatus);

    void resetSendStatus(IMSG_SEND_STATUS sendStatus);

    IMSG_RECV_STATUS getRecvStatus();

    void updateRecvStatus(IMSG_RECV_STATUS recvStatus);

    String getSendSeqNum();

    String getReadIds();

    int getRetryNums();

    void setRetryNums(int retryNums);

    String getfName();

    int getProgress();

    void setProgress(int progress);

    String toChatJson();

    /**
     * These helpers pass straight through to the database operator and return whatever it returns.
     */
    static ArrayList<Long> getReadMsgFriendIds(long uid) {
        return DatabaseFactory.getDBOper().getReadMsgFriendIds(uid);
    }

    static int getUnReadMsgFriendNum(long uid) {
        return DatabaseFactory.getDBOper().getUnReadMsgFriendNum(uid);
    }

    static boolean isMessageExist(String msgID) {
        return DatabaseFactory.getDBOper().isMessageExist(msgID);
    }
}
