/*
 * Receipt saying the message named by confirmMsgID reached the peer.
 */
package com.minetia.minni.chat.bean;

public class PeerRecieved extends BasicStatusMessage {

    private static final long serialVersionUID = 1L;

    public PeerRecieved() {
        super();
        messageType = MES_TYPE.PEER_RECV_MSG_TYPE;
    }
}
