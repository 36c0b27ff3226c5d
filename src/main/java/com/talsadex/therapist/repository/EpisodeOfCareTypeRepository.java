/*
 * Stores and looks up EpisodeOfCareType rows by objectId through static methods. The save method
 * queries for the objectId and inserts when nothing matches. Otherwise it gives the caller's
 * object the first match's identifier, copies the new values onto that match and updates it. The
 * lookup returns the first match or null, and clearTable empties the table.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.EpisodeOfCareType;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class EpisodeOfCareTypeRepository extends BaseRepository{
    private static final String KEY_OBJECT_ID = "objectId";

    public static boolean save(EpisodeOfCareType object) {
        boolean success;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        selectionFilter.add(KEY_OBJECT_ID + "='" + escapeSqlLiteral(object.getObjectId()) + "'");
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(EpisodeOfCareType.class, selectionFilter);
        // A null or empty result means the type is new and is inserted; otherwise only the first
        // match is updated.
        if (objects == null || objects.size() == 0) {
            success = sqLiteImplementation.saveObject(object);
        } else {
            EpisodeOfCareType existingObject = (EpisodeOfCareType) objects.get(0);
            // The identifier is assigned before copy, so the caller's object and the updated row
            // share the stored identifier.
            object.setIdentifier(existingObject.getIdentifier());
            existingObject.copy(object);
            success = sqLiteImplementation.updateObject(existingObject);
        }
        return success;
    }
    
    /**
     * Returns the first type whose objectId equals the argument, or null when the lookup finds
     * nothing or returns null; a null argument is compared as the text null.
     */
    public static EpisodeOfCareType getEpisodeOfCareTypeById(String objectId)
    {
    	 SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
         List<String> selectionFilter = new ArrayList<String>();
         selectionFilter.add(KEY_OBJECT_ID + "='" + escapeSqlLiteral(objectId) + "'");
         
         List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(EpisodeOfCareType.class, selectionFilter);
         if(objects == null || objects.isEmpty())
         {
        	 return null;
         } else {
			return (EpisodeOfCareType) objects.get(0);
		}
    }

    /**
     * Deletes every stored EpisodeOfCareType row.
     */
    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("EpisodeOfCareType");
    }

    /**
     * Doubles single quotes so the value cannot end the quoted literal early, e.g. a'b becomes
     * a''b.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
    
}
