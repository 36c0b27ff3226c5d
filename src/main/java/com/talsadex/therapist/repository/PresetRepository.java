/*
 * Upserts Preset rows into the shared SQLite store by objectId and can clear the table.
 */
package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Preset;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores Preset rows matched by objectId.
 */
public class PresetRepository extends BaseRepository{

    private static final String KEY_OBJECT_ID = "objectId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /** Save preset
     * @param preset The given preset object.
     * @return The save status.
     */
    public static boolean save(Preset preset) {
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        // The objectId is escaped into a quoted literal, so a value such as ab'c becomes 'ab''c'
        // in the clause.
        queryStrings.add(KEY_OBJECT_ID + "=" + sqlLiteral(preset.getObjectId()));
        List<Object> presets = sqLiteImplementation.getObjectsFromClassWithClauses(Preset.class, queryStrings);
        // With a stored match, the incoming preset takes the match's identifier, then the match
        // takes the incoming values and is updated. A null or empty result inserts the preset
        // instead. The boolean comes straight from the SQLite implementation.
        if (presets != null && presets.size() != 0){
            Preset existingPreset = (Preset) presets.get(0);
            preset.setIdentifier(existingPreset.getIdentifier());
            existingPreset.copy(preset);
            status = sqLiteImplementation.updateObject(existingPreset);
        }else{
            status = sqLiteImplementation.saveObject(preset);
        }
        return status;
    }

    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Preset");
    }

}
