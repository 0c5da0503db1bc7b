/*
 * Request bean naming a receiver, a sender and one message id, with setters only, on top of the
 * RPCBaseBean fields.
 */
package com.minetia.minni.chat.rpcBean;

import com.minetia.minni.chat.bean.RPCBaseBean;

public class RPCPeerOfflineBean extends RPCBaseBean {

    private long rUID;
    private long sUID;
    private String msgID;

    public void setrUID(long rUID) {
        this.rUID = rUID;
    }

    public void setsUID(long sUID) {
        this.sUID = sUID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }
}
