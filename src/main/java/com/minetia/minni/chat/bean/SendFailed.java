/*
 * Status event CRabbitMQChat raises locally when a file upload fails.
 */
package com.minetia.minni.chat.bean;

public class SendFailed extends BasicStatusMessage {

    private static final long serialVersionUID = 1L;

    public SendFailed() {
        super();
        messageType = MES_TYPE.MSG_SEND_FAILED;
    }
}
