/*
 * Mutable holder for one chat message: the sender, its kind from the nested MessageType enum, its
 * text or media URI and thumbnail, an id, a status flag, a timestamp, and whether it is a system
 * message with a system type. Every field is set through the constructor and can be changed
 * afterwards through its matching setter. No field is checked or derived from another.
 */
package com.talsadex.custommessenger;

import java.util.Date;

public class MessageObject {

    private String messageText;
    private String messageSenderId;
    private String messageSenderName;
    private MessageType messageType;
    private String messageMediaUri;
    /**
     * Boxed, so it may be null; both the constructor and setIsLeftUser accept null, and
     * getIsLeftUser then returns it as is.
     */
    private Boolean isLeftUser ;
    private String thumbnailUrl;
    private String messageId;
    /**
     * Boxed Boolean, but the constructor takes a primitive boolean, so it is non-null after
     * construction; only setMessageStatus(null) can make it null.
     */
    private Boolean messageStatus;
    private Date messageTime;
    /**
     * Filled from the constructor's isSystem argument; systemType is stored alongside it.
     */
    private boolean system;
    private String systemType;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Argument order differs from field order: the text comes third, after the type, and the
     * sender name comes tenth, after the time. Since most of these are Strings, swapped arguments
     * still compile. messageStatus is taken here as a primitive boolean.
     */
    public MessageObject(String messageSenderId,
                         MessageType messageType ,
                         String messageText,
                         String messageMediaUri,
                         Boolean isLeftUser,
                         String thumbnailUrl,
                         String messageId,
                         boolean messageStatus,
                         Date messageTime,
                         String messageSenderName,
                         boolean isSystem,
                         String systemType) {
        this.messageSenderId = messageSenderId;
        this.messageSenderName = messageSenderName;
        this.messageType = messageType;
        this.isLeftUser = isLeftUser;
        this.thumbnailUrl = thumbnailUrl;
        this.messageId = messageId;
        this.messageMediaUri = messageMediaUri;
        this.messageText = messageText;
        this.messageStatus = messageStatus;
        this.messageTime = messageTime;
        this.system = isSystem;
        this.systemType = systemType;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageSenderId() {
        return messageSenderId;
    }

    public void setMessageSenderId(String messageSenderId) {
        this.messageSenderId = messageSenderId;
    }

    public String getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(String messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public MessageObject.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageObject.MessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessageMediaUri() {
        return messageMediaUri;
    }

    public void setMessageMediaUri(String messageMediaUri) {
        this.messageMediaUri = messageMediaUri;
    }

    public Boolean getIsLeftUser() {
        return isLeftUser;
    }

    public void setIsLeftUser(Boolean isLeftUser) {
        this.isLeftUser = isLeftUser;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Boolean getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Boolean messageStatus) {
        this.messageStatus = messageStatus;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    /**
     * Five kinds of content; nothing in this class ties a type to whether messageText or
     * messageMediaUri is filled in.
     */
    public enum MessageType {
        MessageTypeString,
        MessageTypeImage,
        MessageTypeVideo,
        MessageTypeAudio,
        MessageTypePDF
    }

}
