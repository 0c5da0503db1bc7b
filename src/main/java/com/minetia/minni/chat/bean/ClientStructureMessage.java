/*
 * Shape of one element of a chat delivery. Each field name is the JSON key for that kind, and its
 * getter returns null when the element holds another kind. Several kinds share one Java class, so
 * the key is what separates them.
 */
package com.minetia.minni.chat.bean;

/**
 * One element of a chat delivery, [{"textMessage":{...}}, ...]: the key names the kind.
 */
public class ClientStructureMessage {

    private TextMessage textMessage;
    private FileURLMessage fileURLMessage;
    /**
     * Image, audio and video payloads share FileURLMessage with fileURLMessage, so only the key
     * tells them apart.
     */
    private FileURLMessage imageMessage;
    private FileURLMessage audioMessage;
    private FileURLMessage videoMessage;
    private ServerConfirm serverConfirm;
    private PeerRecieved peerRecieved;
    private PeerRead peerRead;
    private ReceivedRead receivedRead;
    private UserStartTyping userStartTyping;
    private UserStopTyping userStopTyping;
    private BroadcastMessage broadcastMessage;
    /**
     * Presence events are plain BasicMessage objects and carry only the common fields.
     */
    private BasicMessage userOnline;
    private BasicMessage userOffline;

    public TextMessage getTextMessage() {
        return textMessage;
    }

    public FileURLMessage getFileURLMessage() {
        return fileURLMessage;
    }

    public FileURLMessage getImageMessage() {
        return imageMessage;
    }

    public FileURLMessage getAudioMessage() {
        return audioMessage;
    }

    public FileURLMessage getVideoMessage() {
        return videoMessage;
    }

    public ServerConfirm getServerConfirm() {
        return serverConfirm;
    }

    public PeerRecieved getPeerRecieved() {
        return peerRecieved;
    }

    public PeerRead getPeerRead() {
        return peerRead;
    }

    public ReceivedRead getReceivedRead() {
        return receivedRead;
    }

    public UserStartTyping getUserStartTyping() {
        return userStartTyping;
    }

    public UserStopTyping getUserStopTyping() {
        return userStopTyping;
    }

    public BroadcastMessage getBroadcastMessage() {
        return broadcastMessage;
    }

    public BasicMessage getUserOnline() {
        return userOnline;
    }

    public BasicMessage getUserOffline() {
        return userOffline;
    }
}
