/*
 * A file message that starts typed as a public-account text message; setMessageType lets its type
 * be changed afterwards. It adds an id, a kind flag, a start time and an action type. type and
 * startTime have getters only.
 */
package com.minetia.minni.chat.bean;

public class PublicNoMessage extends FileURLMessage {

    private static final long serialVersionUID = 1L;

    private long publicNoMessageId;
    // 1: picture, else text
    private int type;
    private long startTime;
    private int actionType;

    public PublicNoMessage() {
        super();
        messageType = MES_TYPE.PUBLIC_NO_TEXT_MSG_TYPE;
    }

    public void setMessageType(MES_TYPE messageType) {
        this.messageType = messageType;
    }

    public long getPublicNoMessageId() {
        return publicNoMessageId;
    }

    public void setPublicNoMessageId(long publicNoMessageId) {
        this.publicNoMessageId = publicNoMessageId;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
