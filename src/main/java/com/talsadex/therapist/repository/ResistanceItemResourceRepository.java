/*
 * Saves ResistanceItemResource objects into the shared SQLite store, keyed on the
 * resistanceItemResourceId column. An existing row is updated with the incoming values; otherwise
 * a new row is inserted.
 */
package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.ResistanceItemResource;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class ResistanceItemResourceRepository extends BaseRepository{

    private static final String KEY_RESISTANCE_ITEM_RESOURCE_ID = "resistanceItemResourceId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public boolean saveResistanceItemResource(ResistanceItemResource resistanceItemResource){
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        // The incoming object's resistanceItemResourceId is escaped into a quoted literal, and
        // only rows of the ResistanceItemResource class are searched.
        queryStrings.add(KEY_RESISTANCE_ITEM_RESOURCE_ID + "=" + sqlLiteral(resistanceItemResource.getResistanceItemResourceId()));
        List<Object> savedPresetMessage = sqLiteImplementation.getObjectsFromClassWithClauses(ResistanceItemResource.class, queryStrings);
        // As in the preset message upsert, copy runs before the identifier is set on the incoming
        // object, and the stored object is the one written back. The returned boolean is the save
        // or update status from the SQLite implementation.
        if (savedPresetMessage != null && savedPresetMessage.size() != 0){
            ResistanceItemResource existingResistanceItemResource = (ResistanceItemResource) savedPresetMessage.get(0);
            existingResistanceItemResource.copy(resistanceItemResource);
            resistanceItemResource.setIdentifier(existingResistanceItemResource.getIdentifier());
            status = sqLiteImplementation.updateObject(existingResistanceItemResource);
        }else{
            status = sqLiteImplementation.saveObject(resistanceItemResource);
        }
        return status;
    }

}
