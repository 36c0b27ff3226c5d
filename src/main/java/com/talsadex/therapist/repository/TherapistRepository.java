/*
 * Reads and writes Therapist rows in the application's SQLite layer, finding them by therapist id,
 * person id or clinic. saveTherapist upserts by therapist id. The lookups return the first match
 * or null, except getPersonTherapists, which returns every match as a list. Clinic lookups compare
 * the clinic column with the Clinic's stored identifier without quotes, while string ids go
 * through escape into quoted literals.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class TherapistRepository extends BaseRepository {

    private static final String KEY_THERAPIST_ID = "therapistId";
    private static final String KEY_PERSON_ID = "personId";
    private static final String KEY_CLINIC = "clinic";

    private static String escape(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Inserts when no row has this therapist id; otherwise updates the first stored match with the
     * incoming values. Returns the layer's result.
     */
    public boolean saveTherapist(Therapist therapist){
        boolean result = false;

        SQLiteImplementation sqLiteImplementation =
                IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_THERAPIST_ID + "='" + escape(therapist.getTherapistId()) + "'");
        List<Object> therapists = sqLiteImplementation.getObjectsFromClassWithClauses(
                Therapist.class, clauses);

        if(therapists == null || therapists.size() == 0){
            result = sqLiteImplementation.saveObject(therapist);
        }else{
            Therapist therapistOnDB = (Therapist) therapists.get(0);
            // As in TagResourceRepository, copy runs before the incoming object takes the stored
            // identifier.
            therapistOnDB.copy(therapist);
            therapist.setIdentifier(therapistOnDB.getIdentifier());
            result = sqLiteImplementation.updateObject(therapistOnDB);
        }

        return result;
    }

    /**
     * Returns the first therapist with this id, or null when the list is empty.
     */
    public Therapist getTherapist(String therapistId){
        Therapist therapist = null;
        SQLiteImplementation sqLiteImplementation =
                IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_THERAPIST_ID + "='" + escape(therapistId) + "'");
        List<Object> therapists = sqLiteImplementation
                .getObjectsFromClassWithClauses(Therapist.class, clauses);

        if(therapists.size() > 0){
            therapist = (Therapist) therapists.get(0);
        }

        return therapist;
    }

    /**
     * Returns all Therapist rows for one person, which can be several. The list is empty when none
     * match or the query returns null.
     */
    public static List<Therapist> getPersonTherapists(String personId){

        List<Therapist> list  = new ArrayList<>();

        SQLiteImplementation sqLiteImplementation =
                IHHTherapistApplication.getSqLiteImplementation();

        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_PERSON_ID + "='" + escape(personId) + "'");
        List<Object> therapistObjectList =
                sqLiteImplementation
                        .getObjectsFromClassWithClauses(Therapist.class, clauses);
        if (therapistObjectList != null && therapistObjectList.size() >= 1) {
            for (int counter = 0; counter < therapistObjectList.size(); counter++) {
                list.add((Therapist) therapistObjectList.get(counter));
            }
        }

        return list;
    }

    /**
     * Deletes every Therapist row, naming the class by its simple name.
     */
    public static void clearTable(){
        SQLiteImplementation sqLiteImplementation =
                IHHTherapistApplication.getSqLiteImplementation();
        sqLiteImplementation.deleteAllObjectsFromClass(Therapist.class.getSimpleName());
    }

    /**
     * The clinic column holds the clinic's identifier as a bare number: identifier 5 gives the
     * clause clinic=5. Returns the first match or null, and clinic must be non-null.
     */
    public Therapist getTherapistByClinic(Clinic clinic){
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        Therapist therapist = null;
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_CLINIC + "=" + clinic.getIdentifier());
        List<Object> therapists = sqLiteImplementation.getObjectsFromClassWithClauses(Therapist.class, clauses);
        if (therapists != null && therapists.size() >= 1) {
            therapist = (Therapist) therapists.get(0);
        }
        return therapist;
    }

    /**
     * Both clauses must hold, so this finds the person's therapist record in one specific clinic.
     * Returns the first such row, or null.
     */
    public static Therapist getTherapistByPersonAndClinicId(String personId, Clinic clinic) {
        Therapist therapist = null;
        List<String> therapistObjectIdsClauses = new ArrayList<>();
        therapistObjectIdsClauses.add(KEY_CLINIC + "=" + clinic.getIdentifier());
        therapistObjectIdsClauses.add(KEY_PERSON_ID + "='" + escape(personId) + "'");

        List<Object> therapistObjectLists = IHHTherapistApplication.getSqLiteImplementation().getObjectsFromClassWithClauses(Therapist.class, therapistObjectIdsClauses);
        if (therapistObjectLists != null && therapistObjectLists.size() >= 1) {
            therapist = (Therapist) therapistObjectLists.get(0);
        }
        return therapist;
    }

}
