/*
 * Saves and loads Patient rows through the shared SQLite implementation, with the patientId column
 * as the lookup key. savePatient updates the stored row that matches the patient's id or inserts a
 * new one. getPatientById returns the first match or null, and clearTable removes all Patient
 * rows.
 */
package com.talsadex.therapist.repository;

import android.content.Context;
import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class PatientRepository extends BaseRepository{

    private static final String KEY_PATIENT_ID = "patientId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private Context context;

    public PatientRepository(Context context){
        this.context = context;
    }

    /**
     * The key value comes from getId but is compared against the patientId column. When a row
     * matches, the incoming patient takes the stored identifier, the stored object takes the
     * incoming values, and that object is written back. Otherwise the patient is inserted.
     */
    public boolean savePatient(Patient patient){
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_PATIENT_ID + "=" + sqlLiteral(patient.getId()));
        List<Object> savedPatient = sqLiteImplementation.getObjectsFromClassWithClauses(Patient.class, queryStrings);
        if (savedPatient != null && !savedPatient.isEmpty()){
            Patient existingConversation = (Patient) savedPatient.get(0);
            patient.setIdentifier(existingConversation.getIdentifier());
            existingConversation.copy(patient);
            status = sqLiteImplementation.updateObject(existingConversation);
        }else{
            status = sqLiteImplementation.saveObject(patient);
        }
        return status;
    }

    /**
     * A null list and an empty list both give null, so callers get null for a patient that is not
     * stored.
     */
    public Patient getPatientById(String patientId){
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_PATIENT_ID + "=" + sqlLiteral(patientId));
        List<Object> patients = sqLiteImplementation.getObjectsFromClassWithClauses(Patient.class, queryStrings);
        if (patients != null && !patients.isEmpty()){
            return (Patient) patients.get(0);
        }else{
            return null;
        }
    }

    public static void clearTable(){
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Patient");
    }

}
