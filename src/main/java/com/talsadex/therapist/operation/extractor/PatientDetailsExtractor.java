/*
 * Copies the current row of a cursor into a new Patient, resolving each column index by name
 * through a private helper and mapping integer flags to booleans. The caller positions the cursor
 * on a row beforehand; nothing here moves or closes it.
 */
package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.model.Patient;

/**
 * Class extracts patient details from the application database.
 */
public class PatientDetailsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from a patient record for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Patient found in parameter cursor.
     */
    public Patient extractPatientDetails(Cursor cursor) {

        Patient patient = new Patient();

        int columnIndex;

        columnIndex = getColumnIndexFromCursor("identifier", cursor);
        // The integer identifier and the string patientId are separate values landing in
        // setIdentifier and setId respectively.
        patient.setIdentifier(cursor.getInt(columnIndex));

        columnIndex = getColumnIndexFromCursor("patientId", cursor);
        patient.setId(cursor.getString(columnIndex));

        // Created, edited and the name columns use patient-prefixed names while username and
        // thumbnail do not, so the query must alias them exactly this way.
        columnIndex = getColumnIndexFromCursor("patientCreated", cursor);
        patient.setCreated(cursor.getLong(columnIndex));

        // dateOfBirth is read as a long, the same way as the created and edited values.
        columnIndex = getColumnIndexFromCursor("dateOfBirth", cursor);
        patient.setDateOfBirth(cursor.getLong(columnIndex));

        columnIndex = getColumnIndexFromCursor("patientEdited", cursor);
        patient.setEdited(cursor.getLong(columnIndex));

        columnIndex = getColumnIndexFromCursor("patientFirstName", cursor);
        patient.setFirstName(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("patientLastName", cursor);
        patient.setLastName(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("username", cursor);
        patient.setUserName(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("thumbnail", cursor);
        patient.setThumbnail(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("thumbnailUrl", cursor);
        patient.setThumbnailUrl(cursor.getString(columnIndex));

        // inPlan, subscribed, active and lead each count any nonzero integer as true.
        columnIndex = getColumnIndexFromCursor("inPlan", cursor);
        patient.setInPlan(cursor.getInt(columnIndex) != 0);

        columnIndex = getColumnIndexFromCursor("subscribed", cursor);
        patient.setSubscribed(cursor.getInt(columnIndex) != 0);

        columnIndex = getColumnIndexFromCursor("active", cursor);
        patient.setActive(cursor.getInt(columnIndex) != 0);

        columnIndex = getColumnIndexFromCursor("lead", cursor);
        patient.setLead(cursor.getInt(columnIndex) != 0);

        return patient;
    }

    /**
     * Returns -1 when the name is absent from the cursor's columns.
     */
    private int getColumnIndexFromCursor(String columnKey, Cursor cursor) {
        return cursor.getColumnIndex(columnKey);
    }

}
