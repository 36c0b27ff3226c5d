/*
 * Keeps PresetMessage rows in the shared SQLite store so they can be listed per clinic. Saving
 * first copies the id entry of the message's clinic onto its clinicId field, then upserts by
 * presetMessageId. getLocalPresetMessages reads back the non-archived rows of one clinic.
 * isPresetMessageTableEmpty tells whether any row is stored, and clearTable removes every row.
 */
package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.PresetMessage;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class PresetMessageRepository extends BaseRepository{

    private static final String KEY_PRESET_MESSAGE_ID = "presetMessageId";
    private static final String KEY_ARCHIVED = "archived";
    private static final String KEY_CLINIC_ID = "clinicId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public boolean savePresetMessage(PresetMessage presetMessage){
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        // store the clinic id so preset messages can be looked up locally by clinic
        presetMessage.setClinicId(presetMessage.getClinic().get("id"));

        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_PRESET_MESSAGE_ID + "=" + sqlLiteral(presetMessage.getPresetMessageId()));
        List<Object> savedPresetMessage = sqLiteImplementation.getObjectsFromClassWithClauses(PresetMessage.class, queryStrings);
        // Here the stored row takes the incoming values first, and the identifier is set on the
        // incoming object afterwards. The stored object is the one that gets updated. A null or
        // empty lookup leads to an insert instead.
        if (savedPresetMessage != null && savedPresetMessage.size() != 0){
            PresetMessage existingPresetMessage = (PresetMessage) savedPresetMessage.get(0);
            existingPresetMessage.copy(presetMessage);
            presetMessage.setIdentifier(existingPresetMessage.getIdentifier());
            status = sqLiteImplementation.updateObject(existingPresetMessage);
        }else{
            status = sqLiteImplementation.saveObject(presetMessage);
        }
        return status;
    }

    public List<PresetMessage> getLocalPresetMessages(String clinicId) {
        List<PresetMessage> presetMessages = new ArrayList<>();
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();

        List<String> queryStrings = new ArrayList<>();
        // Two clauses, archived = 0 and the escaped clinic id, are passed together. The rows come
        // back sorted by the edited column, case-insensitively, in descending order.
        queryStrings.add(KEY_ARCHIVED + "=" + 0);
        queryStrings.add(KEY_CLINIC_ID + " = " + sqlLiteral(clinicId));

        List<Object> presetMessageObjects = sqLiteImplementation.getObjectsFromClassWithClauses(PresetMessage.class, queryStrings, "edited COLLATE NOCASE DESC");
        // A null or empty result leaves the list empty rather than returning null.
        if(presetMessageObjects != null && presetMessageObjects.size() >= 1) {
            for (int i=0; i<presetMessageObjects.size(); i++) {
                PresetMessage presetMessage = (PresetMessage) presetMessageObjects.get(i);
                presetMessages.add(presetMessage);
            }
        }
        return presetMessages;
    }

    /**
     * Asks the SQLite implementation whether the PresetMessage table has no rows.
     */
    public boolean isPresetMessageTableEmpty() {
        return IHHTherapistApplication.getSqLiteImplementation().isTableEmpty("PresetMessage");
    }


    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("PresetMessage");
    }

}
