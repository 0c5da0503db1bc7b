/*
 * A chat message that refers to a file by name, with an optional thumbnail name and a byte size.
 * It is typed as an image on construction, and CRabbitMQChat uploads the named files before
 * sending it.
 */
package com.minetia.minni.chat.bean;

public class FileURLMessage extends BasicChatMessage {

    private static final long serialVersionUID = 1L;

    private String fName;
    private String thumb;
    private long fSize;

    public FileURLMessage() {
        super();
        messageType = MES_TYPE.IMAGE_MSG_TYPE;
    }

    @Override
    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public long getfSize() {
        return fSize;
    }

    public void setfSize(long fSize) {
        this.fSize = fSize;
    }
}
