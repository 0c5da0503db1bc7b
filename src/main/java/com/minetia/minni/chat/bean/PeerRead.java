/*
 * Read receipt for the message named by confirmMsgID, optionally carrying read send numbers.
 */
package com.minetia.minni.chat.bean;

public class PeerRead extends BasicStatusMessage {

    private static final long serialVersionUID = 1L;

    public PeerRead() {
        super();
        messageType = MES_TYPE.PEER_READ_MSG_TYPE;
    }
}
