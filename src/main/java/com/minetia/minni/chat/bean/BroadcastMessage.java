package com.minetia.minni.chat.bean;

public class BroadcastMessage extends BasicMessage {

    private static final long serialVersionUID = 1L;

    // 1 login on another device (text: its device id), 2 unlike/unmatch/report, 4 like, 5 friend session added
    private int btype;

    public BroadcastMessage() {
        super();
        messageType = MES_TYPE.BROADCAST_MSG_TYPE;
    }

    public int getBtype() {
        return btype;
    }

    public void setBtype(int btype) {
        this.btype = btype;
    }
}
