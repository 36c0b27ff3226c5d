package com.talsadex.custommessenger;

import java.util.ArrayList;
import java.util.Date;

/**
 * One section of the message list: a header, the key it is found by, the date of its first
 * message and its rows (MessageObjects, stored as Object).
 */
public class MessageListSectionObject {

    private String sectionHeaderKey;
    private String sectionHeader;
    private ArrayList<Object> messageObjectArrayList;
    private Date sectionDate;

    public MessageListSectionObject(String sectionHeaderKey, String sectionHeader, ArrayList<Object> messageObjectArrayList, Date sectionDate) {
        this.sectionHeaderKey = sectionHeaderKey;
        this.sectionHeader = sectionHeader;
        this.messageObjectArrayList = messageObjectArrayList;
        this.sectionDate = sectionDate;
    }

    public String getSectionHeaderKey() {
        return sectionHeaderKey;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public ArrayList<Object> getMessageObjectArrayList() {
        return messageObjectArrayList;
    }

    public Date getSectionDate() {
        return sectionDate;
    }
}
