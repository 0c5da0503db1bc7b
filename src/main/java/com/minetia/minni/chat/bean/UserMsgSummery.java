package com.minetia.minni.chat.bean;

/**
 * Messages a sender left for me while I was away.
 */
public class UserMsgSummery {

    private long sUID;
    private int msgNums;

    public long getsUID() {
        return sUID;
    }

    public int getMsgNums() {
        return msgNums;
    }
}
