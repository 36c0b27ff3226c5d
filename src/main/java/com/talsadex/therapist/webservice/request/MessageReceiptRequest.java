/*
 * Request body wrapping a list of message ids, keeping the list reference the constructor
 * receives.
 */
package com.talsadex.therapist.webservice.request;

import java.util.List;

public class MessageReceiptRequest {

    private List<String> messageIds;

    public MessageReceiptRequest(List<String> messageIds) {
        this.messageIds = messageIds;
    }
}
