/*
 * Plain text chat message; it keeps BasicChatMessage's text type.
 */
package com.minetia.minni.chat.bean;

public class TextMessage extends BasicChatMessage {

    private static final long serialVersionUID = 1L;

    public TextMessage() {
        super();
        messageType = MES_TYPE.TEXT_MSG_TYPE;
    }
}
