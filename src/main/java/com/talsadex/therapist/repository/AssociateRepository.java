/*
 * Saves an Associate by inserting or updating it, matched on its associateId. The method first
 * looks up stored rows with that id. When there are none it inserts the object; otherwise it
 * copies the new values onto the first stored row and updates that row.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class AssociateRepository extends BaseRepository {
    private static final String KEY_ASSOCIATE_ID = "associateId";

    public boolean saveAssociate(Associate associate) {
        boolean success;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_ASSOCIATE_ID + "='" + escapeSqlLiteral(associate.getAssociateId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Associate.class, selectionFilter);
        // A null or empty result means no row has this associateId yet; when several rows match,
        // only the first is updated.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(associate);
        } else {
            Associate existingAssociate = (Associate) objects.get(0);
            existingAssociate.copy(associate);
            // The caller's object takes the stored row's identifier so that it refers to the same
            // row afterwards.
            associate.setIdentifier(existingAssociate.getIdentifier());
            success = sqLiteImplementation.updateObject(existingAssociate);
        }
        return success;
    }

    /**
     * Doubles single quotes so the value stays inside the quoted literal, e.g. O'Neil becomes
     * O''Neil; null becomes the text null.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
