/*
 * Base for messages that report on another message, named by confirmMsgID. A matching confirmation
 * is pushed to the stored confirmed message rather than to a row for this message. No forward-only
 * check is made in this class, and resetSendStatus changes only the in-memory field.
 */
package com.minetia.minni.chat.bean;

import com.minetia.minni.database.DatabaseFactory;

public abstract class BasicStatusMessage extends BasicMessage {

    private static final long serialVersionUID = 1L;

    private String confirmMsgID;

    public String getConfirmMsgID() {
        return confirmMsgID;
    }

    public void setConfirmMsgID(String confirmMsgID) {
        this.confirmMsgID = confirmMsgID;
    }

    /**
     * The stored message this status is about.
     */
    public BasicMessage getPeerUId() {
        if (confirmMsgID == null) {
            return null;
        }
        // Null without a confirmMsgID; otherwise the store's result for that id, which may itself
        // be null.
        return (BasicMessage) DatabaseFactory.getDBOper().getMsgByMsgID(confirmMsgID);
    }

    /**
     * A received confirmation (server confirm, peer received, peer read) moves the confirmed
     * message to its status. Any other status is the sending state of this message itself.
     */
    @Override
    public boolean updateSendStatus(IMSG_SEND_STATUS sendStatus) {
        if (sendStatus == null) {
            return false;
        }
        // Only the status that matches this message's type is written through. Example: a
        // ServerConfirm given SEND_SUCCESS stores SEND_SUCCESS on the confirmed message and
        // returns the database result.
        if (getConfirmStatus() == sendStatus && confirmMsgID != null) {
            setSendStatus(sendStatus);
            return DatabaseFactory.getDBOper().updateSendStatus(confirmMsgID, sendStatus, false);
        }
        // Any other status, including one for a type with no confirm status, changes only this
        // object and returns true.
        setSendStatus(sendStatus);
        return true;
    }

    @Override
    public void resetSendStatus(IMSG_SEND_STATUS sendStatus) {
        setSendStatus(sendStatus);
    }

    @Override
    public void updateRecvStatus(IMSG_RECV_STATUS recvStatus) {
        if (recvStatus == null) {
            return;
        }
        this.recvStatus = recvStatus;
        // The new receive status is always kept in memory, but only a received-read message
        // forwards it to the confirmed message's row.
        if (getMessageType() == MES_TYPE.PEER_RCVD_READ_MSG_TYPE && confirmMsgID != null) {
            DatabaseFactory.getDBOper().updateRecvStatus(confirmMsgID, recvStatus);
        }
    }

    private IMSG_SEND_STATUS getConfirmStatus() {
        if (getMessageType() == MES_TYPE.SEVR_CONFIRM_MSG_TYPE) {
            return IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS;
        } else if (getMessageType() == MES_TYPE.PEER_RECV_MSG_TYPE) {
            return IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_RECEIVED;
        } else if (getMessageType() == MES_TYPE.PEER_READ_MSG_TYPE) {
            return IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ;
        }
        // Types such as MSG_SEND_FAILED map to null here, so updateSendStatus never writes a
        // stored row for them.
        return null;
    }
}
