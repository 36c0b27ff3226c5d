package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Preset;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores Preset rows matched by objectId. The parameter is named reading but holds a Preset.
 */
public class PresetRepository extends BaseRepository{

    private static final String KEY_OBJECT_ID = "objectId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /** Save preset
     * @param reading The given preset object.
     * @return The save status.
     */
    public static boolean save(Preset reading) {
        // Inserts or updates, keyed by objectId. If several rows match, only the first is updated,
        // after receiving the incoming fields and keeping its identifier.
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_OBJECT_ID + "=" + sqlLiteral(reading.getObjectId()));
        List<Object> readings = sqLiteImplementation.getObjectsFromClassWithClauses(Preset.class, queryStrings);
        if (readings != null && readings.size() != 0){
            Preset existingReading = (Preset) readings.get(0);
            reading.setIdentifier(existingReading.getIdentifier());
            existingReading.copy(reading);
            status = sqLiteImplementation.updateObject(existingReading);
        }else{
            status = sqLiteImplementation.saveObject(reading);
        }
        return status;
    }

    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Preset");
    }

}
