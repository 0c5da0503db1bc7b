/*
 * Typing-started signal that carries only the common message fields.
 */
package com.minetia.minni.chat.bean;

public class UserStartTyping extends BasicMessage {

    private static final long serialVersionUID = 1L;

    public UserStartTyping() {
        super();
        messageType = MES_TYPE.TYPING_SEND_MSG_TYPE;
    }
}
