/*
 * Request bean with a sender id, a receiver id and a list of send numbers, all write-only here, on
 * top of the RPCBaseBean fields.
 */
package com.minetia.minni.chat.rpcBean;

import com.minetia.minni.chat.bean.RPCBaseBean;

import java.util.ArrayList;

public class RPGetMissMsgBean extends RPCBaseBean {

    private long sUID;
    private long rUID;
    private ArrayList<Long> rSeqNums;

    public void setsUID(long sUID) {
        this.sUID = sUID;
    }

    public void setrUID(long rUID) {
        this.rUID = rUID;
    }

    public void setrSeqNums(ArrayList<Long> rSeqNums) {
        this.rSeqNums = rSeqNums;
    }
}
