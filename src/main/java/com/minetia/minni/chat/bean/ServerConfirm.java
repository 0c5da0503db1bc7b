/*
 * Server acknowledgement; updateSendStatus moves its confirmed message to SEND_SUCCESS.
 */
package com.minetia.minni.chat.bean;

public class ServerConfirm extends BasicStatusMessage {

    private static final long serialVersionUID = 1L;

    public ServerConfirm() {
        super();
        messageType = MES_TYPE.SEVR_CONFIRM_MSG_TYPE;
    }
}
