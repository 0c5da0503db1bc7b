/*
 * Typing-stopped signal, paired with UserStartTyping, carrying only the common fields.
 */
package com.minetia.minni.chat.bean;

public class UserStopTyping extends BasicMessage {

    private static final long serialVersionUID = 1L;

    public UserStopTyping() {
        super();
        messageType = MES_TYPE.STOP_TYPING_SEND_MSG_TYPE;
    }
}
