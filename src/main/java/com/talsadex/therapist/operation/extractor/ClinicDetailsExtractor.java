package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.model.Clinic;

/**
 * Class extracts clinic data from the database.
 */
public class ClinicDetailsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from clinic records for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Clinic found in parameter cursor.
     */
    public Clinic extractClinicDetails(Cursor cursor) {
        Clinic clinic = new Clinic();
        // Only clinicId is read, so every other Clinic field keeps its constructor default.
        clinic.setId(cursor.getString(cursor.getColumnIndex("clinicId")));

        return clinic;
    }

}
