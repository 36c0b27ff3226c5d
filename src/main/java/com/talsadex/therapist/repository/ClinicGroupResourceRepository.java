/*
 * Saves ClinicGroupResource rows by inserting or updating them, and can empty the table. Rows are
 * matched on the clinicGroupId column, whose value comes from getClinicGroupId, even though the
 * key constant's name differs. A missing row leads to an insert. An existing one receives the new
 * values through copy and is then updated, and the caller's object takes its identifier.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.ClinicGroupResource;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class ClinicGroupResourceRepository extends BaseRepository {
    /**
     * Holds the column name clinicGroupId; the filter in the save method compares this column
     * against the resource's clinic group id.
     */
    private static final String KEY_CLINIC_GROUP_RESOURCE_ID = "clinicGroupId";

    public boolean saveClinicGroupResource(ClinicGroupResource clinicGroupResource) {
        boolean success;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_CLINIC_GROUP_RESOURCE_ID + "='" + escapeSqlLiteral(clinicGroupResource.getClinicGroupId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(ClinicGroupResource.class, selectionFilter);
        // A null or empty lookup result means an insert; otherwise only the first matching row is
        // updated.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(clinicGroupResource);
        } else {
            ClinicGroupResource existingClinicGroupResource = (ClinicGroupResource) objects.get(0);
            existingClinicGroupResource.copy(clinicGroupResource);
            // After this the caller's object carries the stored row's identifier, so it points at
            // the same row as the update.
            clinicGroupResource.setIdentifier(existingClinicGroupResource.getIdentifier());
            success = sqLiteImplementation.updateObject(existingClinicGroupResource);
        }
        return success;
    }

    /**
     * Removes every ClinicGroupResource row regardless of clinic group.
     */
    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("ClinicGroupResource");
    }

    /**
     * Doubles single quotes so a value like O'Neil stays one literal as O''Neil; null becomes the
     * text null.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
