/*
 * Marks a batch of already-stored messages as read and stores a batch of newly received messages,
 * all within one transaction on the shared SQLite implementation that is ended in a finally block.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.List;

public class SaveUnreadMessageOperations extends Operation<Void> {

    Context context;
    List<Message> dbMessages;
    List<Message> newMessages;

    public SaveUnreadMessageOperations(Context context, List<Message> dbMessages, List<Message> newMessages) {
        this.context = context;
        this.dbMessages = dbMessages;
        this.newMessages = newMessages;
    }

    @Override
    public Void performOperation() {
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        sqLiteImplementation.beginTransaction();
        try {

        // Stored messages are flagged read and saved one at a time, while the new messages go
        // through a single saveMessages call. dbMessages must be non-null because it is iterated
        // directly.
        for (Message message : dbMessages) {
            message.setRead(true);
            MessageManager.getSharedInstance().saveMessage(message);
        }
        MessageManager.getSharedInstance().saveMessages(newMessages);

        } finally {
            sqLiteImplementation.endTransaction();
        }
        return null;
    }

}
