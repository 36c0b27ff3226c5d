/*
 * Saves CustomAttribute rows by inserting or updating them, matched on objectId, through static
 * methods. A save looks for stored rows with the same objectId and inserts when there are none.
 * Otherwise the caller's object takes the first row's identifier, that row receives the new values
 * through copy, and the row is updated.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.CustomAttribute;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class CustomAttributeRepository extends BaseRepository{
    private static final String KEY_OBJECT_ID = "objectId";

    public static boolean save(CustomAttribute object) {
        boolean success;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_OBJECT_ID + "='" + escapeSqlLiteral(object.getObjectId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(CustomAttribute.class, selectionFilter);
        // A null or empty result means no stored attribute has this objectId, so a new row is
        // written.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(object);
        } else {
            CustomAttribute existingObject = (CustomAttribute) objects.get(0);
            // Setting the identifier before copy keeps the caller's object and the updated row on
            // the same identifier.
            object.setIdentifier(existingObject.getIdentifier());
            existingObject.copy(object);
            success = sqLiteImplementation.updateObject(existingObject);
        }
        return success;
    }

    /**
     * Removes every stored CustomAttribute.
     */
    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("CustomAttribute");
    }

    /**
     * Doubles single quotes so the value stays inside the literal, e.g. x'y becomes x''y; null
     * becomes the text null.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
