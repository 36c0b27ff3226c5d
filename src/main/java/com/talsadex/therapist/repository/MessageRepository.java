/*
 * Reads and writes Message rows through the application's shared SQLite implementation, using
 * messageId as the key for upserts and the episode id to scope queries. Every value placed into
 * SQL text goes through sqlLiteral first. Reads can split an episode's messages by the clinical
 * flag, count them, mark one side read in bulk, or pick unread messages not written by the current
 * therapist. For those unread queries the therapist id, and for the clinic-wide list the clinic
 * id, come from the manager classes. Each list query turns the untyped row objects into a new List
 * of Message.
 */
package com.talsadex.therapist.repository;

import android.content.Context;
import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MessageRepository extends BaseRepository {

    public static final String DEBUG_TAG = "MessageRepository";

    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String COLUMN_EPISODE_ID = "episodeOfCareId";

    /**
     * Turns any value into a quoted SQL string literal: String.valueOf, then
     * DatabaseUtils.sqlEscapeString, which wraps the text in single quotes and doubles any quote
     * inside it, so ab'c becomes 'ab''c'. A null argument becomes the text null, giving 'null'
     * rather than SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static boolean save(Message message) {
        boolean status;
        // Upsert keyed on messageId: whether a stored row exists decides between update and
        // insert.
        Message savedMessage = getMessage(message.getMessageId());
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        if (savedMessage != null) {
            // The incoming message is given the stored identifier first, so both objects carry the
            // same identifier when the stored one takes the new values and is written back.
            message.setIdentifier(savedMessage.getIdentifier());
            savedMessage.copy(message);
            status = sqLiteImplementation.updateObject(savedMessage);
        } else {
            status = sqLiteImplementation.saveObject(message);
        }
        return status;
    }

    public static Message getMessage(String incomingMessageId) {
        List<String> queryElements = new ArrayList<>();
        queryElements.add(KEY_MESSAGE_ID + " = " + sqlLiteral(incomingMessageId));
        List<Object> messages = IHHTherapistApplication.getSqLiteImplementation().getObjectsFromClassWithClauses(Message.class, queryElements);
        // Only the first match is returned. A null or empty result gives null.
        if (messages != null && messages.size() >= 1) {
            return (Message) messages.get(0);
        } else {
            return null;
        }
    }

    public static List<Message> getPatientMessages(String episodeId) {
        // Non-clinical messages (clinical = 0) of one episode, oldest first. getClinicalMessages
        // runs the same query with clinical = 1.
        String query = "SELECT * FROM Message" + " WHERE " + COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId) + " AND clinical = 0 ORDER BY timestamp ASC";

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Message> messageList = new ArrayList<>();
        List<Object> messageWrapperObjects = sqLiteImplementation.rawGetQuery(Message.class, query);
        // Casts each row object to Message to build a typed list. An episode with no rows gives an
        // empty list.
        for (int i = 0; i < messageWrapperObjects.size(); i++) {
            Message message = (Message) messageWrapperObjects.get(i);
            messageList.add(message);
        }
        return messageList;
    }

    public static List<Message> getClinicalMessages(String episodeId) {
        String query = "SELECT * FROM Message" + " WHERE " + COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId) + " AND clinical = 1 ORDER BY timestamp ASC";

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Message> messageList = new ArrayList<>();
        List<Object> messageWrapperObjects = sqLiteImplementation.rawGetQuery(Message.class, query);
        for (int i = 0; i < messageWrapperObjects.size(); i++) {
            Message message = (Message) messageWrapperObjects.get(i);
            messageList.add(message);
        }
        return messageList;
    }

    /**
     * Counts every message of the episode, clinical or not, by fetching all matching rows and
     * taking the list size.
     */
    public static int getMessagesCount(String episodeId) {
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId));

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Object> messageWrapperObjects = sqLiteImplementation.getObjectsFromClassWithClauses(Message.class, queryStrings);
        return messageWrapperObjects.size();
    }

    /**
     * Sets read=1 on one side of the episode only. The flag chooses clinical = 1 or clinical = 0,
     * and the other side is left unchanged.
     */
    public static void markAllMessagesRead(String episodeId, boolean isClinical) {
        String query;
        if (isClinical) {
            query = "UPDATE Message" + " SET read=1 WHERE " + COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId) + " AND clinical = 1";
        } else {
            query = "UPDATE Message" + " SET read=1 WHERE " + COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId) + " AND clinical = 0";
        }

        IHHTherapistApplication.getSqLiteImplementation().rawExecuteQuery(query);
    }

    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Message");
    }

    /**
     * Unread messages across the episodes of the current clinic that were not sent by the current
     * therapist, newest first.
     */
    public static List<Message> getUnreadMessages(Context context) {
        String clinicIdentifier = new ClinicManager(context).getCurrentClinicId();
        String currentTherapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();

        // A message qualifies if its sender's therapistId differs from the current one or it came
        // from a patient. If therapistSender has no Therapist row, the subquery yields NULL, and
        // NULL != x is not true, so such a message is kept only when fromPatient = 1. Episodes are
        // limited to those whose clinicId is the current clinic.
        String query = "SELECT * FROM Message WHERE Message.read = 0 AND " +
                "((Select therapistId FROM Therapist where identifier = Message.therapistSender) != " + sqlLiteral(currentTherapistId) + " OR Message.fromPatient = 1) AND " +
                "Message.episodeOfCareId IN ( SELECT episodeId FROM Episode WHERE clinicId = " + sqlLiteral(clinicIdentifier) + " ) "+
                 "ORDER BY Message.timestamp DESC";

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Message> messageList = new ArrayList<>();
        List<Object> messageWrapperObjects = sqLiteImplementation.rawGetQuery(Message.class, query);
        for (int i = 0; i < messageWrapperObjects.size(); i++) {
            Message message = (Message) messageWrapperObjects.get(i);
            messageList.add(message);
        }
        return messageList;
    }

    public static int getUnreadMessagesCountForEpisode(String episodeId) {

        String currentTherapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();

        // Uses the same sender rule as getUnreadMessages, but for one episode and with no
        // ordering, because only the row count is used.
        String query = "SELECT * FROM Message WHERE Message.read = 0 AND " +
                "((Select therapistId FROM Therapist where identifier = Message.therapistSender) != " + sqlLiteral(currentTherapistId) + " OR Message.fromPatient = 1) AND " +
                "Message.episodeOfCareId = " + sqlLiteral(episodeId);
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Object> messageWrapperObjects = sqLiteImplementation.rawGetQuery(Message.class, query);
        // A null result list counts as zero.
        return messageWrapperObjects != null ? messageWrapperObjects.size() : 0;
    }

    /**
     * Non-clinical messages of the episode that either have text plus media or are system messages
     * of the given type, newest first.
     */
    public static List<Message> getSystemMessages(String episodeId, String systemTypeName) {
        // AND binds tighter than OR in SQL, so the media check reads as (images non-empty) OR
        // (video non-empty). A message with text and a video but no images still qualifies.
        String query = "SELECT * FROM Message" + " WHERE " + COLUMN_EPISODE_ID + " = " + sqlLiteral(episodeId) + " AND clinical = 0 AND " +
                "((text IS NOT NULL AND text != '' AND (images IS NOT NULL AND images != '' OR video IS NOT NULL AND video != '')) " +
                "OR (system = 1 AND systemType = " + sqlLiteral(systemTypeName) + ")) ORDER BY timestamp DESC";

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<Message> messageList = new ArrayList<>();
        List<Object> messageWrapperObjects = sqLiteImplementation.rawGetQuery(Message.class, query);
        for (int i = 0; i < messageWrapperObjects.size(); i++) {
            Message message = (Message) messageWrapperObjects.get(i);
            messageList.add(message);
        }
        return messageList;
    }

}
