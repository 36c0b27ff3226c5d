/*
 * Upserts TagResource rows in the application's SQLite layer, keyed on the tagResourceId column
 * rather than a generic id column.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class TagResourceRepository extends BaseRepository {

    private static final String KEY_TAG_RESOURCE_ID = "tagResourceId";

    private static String escape(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Inserts when no row has this tag resource id. Otherwise it copies the new values onto the
     * first stored match, updates that row, and returns the layer's result.
     */
    public boolean saveTagResource(TagResource tagResource) {

        SQLiteImplementation implementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_TAG_RESOURCE_ID + "='" + escape(tagResource.getTagResourceId()) + "'");
        List<Object> tagResources = implementation.getObjectsFromClassWithClauses(
                TagResource.class, clauses);

        boolean result;
        if(tagResources == null || tagResources.size() == 0){
            result = implementation.saveObject(tagResource);
        }else{
            TagResource tagResourceOnDB = (TagResource) tagResources.get(0);
            // Unlike ResourceRepository, copy runs here before the incoming object is given the
            // stored row's identifier.
            tagResourceOnDB.copy(tagResource);
            tagResource.setIdentifier(tagResourceOnDB.getIdentifier());
            result = implementation.updateObject(tagResourceOnDB);
        }

        return result;
    }
}
