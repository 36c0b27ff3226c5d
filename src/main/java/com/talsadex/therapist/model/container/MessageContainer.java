/*
 * Gson target whose "items" array fills the message list; it has no resume field and the list
 * stays null if absent.
 */
package com.talsadex.therapist.model.container;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.Message;

import java.util.List;

public class MessageContainer {
    @SerializedName("items")
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
