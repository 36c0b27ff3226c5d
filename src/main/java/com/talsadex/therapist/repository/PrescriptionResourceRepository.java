/*
 * Persists PrescriptionResource objects through the shared SQLite implementation, using objectId
 * to decide between updating a stored row and inserting a new one. The table can also be cleared
 * on demand.
 */
package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.PrescriptionResource;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionResourceRepository extends BaseRepository{

    private static final String KEY_OBJECT_ID = "objectId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /** Save prescription object
     * @param prescription The given prescription object.
     * @return The save status.
     */
    public static boolean save(PrescriptionResource prescription) {
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        // The objectId is escaped into a quoted literal before it is added to the WHERE clause.
        queryStrings.add(KEY_OBJECT_ID + "=" + sqlLiteral(prescription.getObjectId()));

        List<Object> savedPrescription = sqLiteImplementation.getObjectsFromClassWithClauses(PrescriptionResource.class, queryStrings);
        // On a match, the incoming prescription first takes the stored identifier, then the first
        // stored row takes the incoming field values and is updated. With no row, or a null list,
        // the incoming prescription is inserted as it is.
        if (savedPrescription != null && savedPrescription.size() != 0){
            PrescriptionResource existingPrescription = (PrescriptionResource) savedPrescription.get(0);
            prescription.setIdentifier(existingPrescription.getIdentifier());
            existingPrescription.copy(prescription);
            status = sqLiteImplementation.updateObject(existingPrescription);
        }else{
            status = sqLiteImplementation.saveObject(prescription);
        }
        return status;
    }

    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("PrescriptionResource");
    }
}
