/*
 * Saves CareGroup rows by inserting or updating them, matched on careGroupId, and can empty the
 * whole table. A save looks up rows with the group's id and inserts when none exist. Otherwise it
 * copies the new values onto the first stored row, gives the caller's object that row's identifier
 * and updates the row.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.CareGroup;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class CareGroupRepository extends BaseRepository {
    private static final String KEY_CARE_GROUP_ID = "careGroupId";

    public boolean saveCareGroup(CareGroup careGroup) {
        boolean success;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_CARE_GROUP_ID + "='" + escapeSqlLiteral(careGroup.getCareGroupId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(CareGroup.class, selectionFilter);
        // No match, or a null result from the lookup, leads to an insert; with several matches
        // only the first is touched.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(careGroup);
        } else {
            CareGroup existingCareGroup = (CareGroup) objects.get(0);
            existingCareGroup.copy(careGroup);
            careGroup.setIdentifier(existingCareGroup.getIdentifier());
            success = sqLiteImplementation.updateObject(existingCareGroup);
        }
        return success;
    }

    /**
     * Deletes every stored CareGroup; the table is named by the string passed in.
     */
    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("CareGroup");
    }

    /**
     * Doubles single quotes, e.g. a'b becomes a''b; null becomes the text null, so a null id is
     * compared against that literal.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
