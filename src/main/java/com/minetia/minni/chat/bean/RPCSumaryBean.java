/*
 * Request body for a summary query: my user id, the user being searched for, and senders. It has
 * setters only and is read back out through RPCBaseBean.toJson.
 */
package com.minetia.minni.chat.bean;

import java.util.ArrayList;

public class RPCSumaryBean extends RPCBaseBean {

    private long sUID;
    private long searchUserId;
    // peers whose messages I have read
    private ArrayList<Long> senders;

    public void setsUID(long sUID) {
        this.sUID = sUID;
    }

    public void setSearchUserId(long searchUserId) {
        this.searchUserId = searchUserId;
    }

    public void setSenders(ArrayList<Long> senders) {
        this.senders = senders;
    }
}
