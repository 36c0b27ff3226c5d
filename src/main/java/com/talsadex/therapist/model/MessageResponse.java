package com.talsadex.therapist.model;

import java.util.ArrayList;

/**
 * One page of messages. resume is the cursor for the next page.
 */
public class MessageResponse {

    private ArrayList<Message> items;
    private String resume;

    public ArrayList<Message> getItems() {
        return items;
    }

    public String getResume() {
        return resume;
    }
}
