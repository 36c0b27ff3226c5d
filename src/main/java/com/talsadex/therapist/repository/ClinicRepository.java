/*
 * Stores and reads Clinic rows keyed on the clinicId column, which is filled from the clinic's
 * getId. The save method inserts when no row has that id. Otherwise it gives the caller's clinic
 * the stored identifier, copies the values onto the stored row and updates it. The lookup method
 * returns the first row with a given id or null, and clearTable empties the table.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class ClinicRepository extends BaseRepository{
	private static final String KEY_CLINIC_ID = "clinicId";
	
	public boolean saveClinic(Clinic clinic) {
		boolean success;
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_CLINIC_ID + "='" + escapeSqlLiteral(clinic.getId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Clinic.class, selectionFilter);
        // A null or empty result from the lookup is treated as a new clinic.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(clinic);
        } else {
        	Clinic existingClinic = (Clinic) objects.get(0);
        	// The identifier is set on the incoming clinic before copy runs, so both objects hold
        	// the stored row's identifier when the update is written.
        	clinic.setIdentifier(existingClinic.getIdentifier());
            existingClinic.copy(clinic);
            success = sqLiteImplementation.updateObject(existingClinic);
        }
		return success;
	}
	
	/**
	 * Returns the first Clinic whose clinicId equals the argument, or null when none is stored; a
	 * null argument is compared as the text null.
	 */
	public Clinic getClinicById(String id){
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_CLINIC_ID + "='" + escapeSqlLiteral(id) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Clinic.class, selectionFilter);
        if (objects == null || objects.size() < 1) {
        	return null;
        }else{
        	return (Clinic) objects.get(0);
        }
	}

    /**
     * Deletes every stored Clinic row.
     */
    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Clinic");
    }

    /**
     * Doubles single quotes so the id stays inside its quoted literal, e.g. a'b becomes a''b.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
