/*
 * Returns the unread messages the repository finds, using the application-wide context instead of
 * one passed in.
 */
package com.talsadex.therapist.operation;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.MessageRepository;

import java.util.List;

public class FetchUnreadMessagesOperation extends Operation<List<Message>> {

    @Override
    public List<Message> performOperation() {
        List<Message> lastRecords = MessageRepository.getUnreadMessages(IHHTherapistApplication.getAppContext());

        return lastRecords;
    }
}
