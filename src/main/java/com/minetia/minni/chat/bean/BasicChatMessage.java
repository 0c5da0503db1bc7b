/*
 * Base for the chat messages a user sends, typed as text unless a subclass changes it. It opens
 * setters for the receive status and send number and adds the emptyMsg flag.
 */
package com.minetia.minni.chat.bean;

public class BasicChatMessage extends BasicMessage {

    private static final long serialVersionUID = 1L;

    // 1: a reserved row for a message not received yet
    private int emptyMsg;

    public BasicChatMessage() {
        super();
        messageType = MES_TYPE.TEXT_MSG_TYPE;
    }

    public void setRecvStatus(IMSG_RECV_STATUS recvStatus) {
        this.recvStatus = recvStatus;
    }

    public void setSendSeqNum(String sendSeqNum) {
        this.sendSeqNum = sendSeqNum;
    }

    public int getEmptyMsg() {
        return emptyMsg;
    }

    public void setEmptyMsg(int emptyMsg) {
        this.emptyMsg = emptyMsg;
    }
}
