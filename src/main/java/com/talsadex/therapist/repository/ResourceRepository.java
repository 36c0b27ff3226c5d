/*
 * Stores and queries resource materials and parent resources in the SQLite layer that
 * IHHTherapistApplication provides, building each WHERE condition as a text clause. Saves are
 * upserts: they look a row up by id, insert when nothing matches, and otherwise copy the new
 * values onto the stored row and update it. Listing and search choose one of three visibility
 * filters by comparing UsageDataManager's resource filter option with localized labels, so the
 * Context passed in must be able to read those strings. Every value placed inside a quoted literal
 * goes through escape first.
 */
package com.talsadex.therapist.repository;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.ParentResource;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class ResourceRepository extends BaseRepository {

    /**
     * Used only to read the localized filter labels that the current filter option is compared
     * against.
     */
    private Context context;
    
    /**
     * Column names used in the text clauses. They must match the stored field names, or the
     * filters will match no rows. KEY_RESOURCE_DESCRIPTION points at the title column.
     */
    private static final String KEY_OBJECT_ID = "id";
    private static final String KEY_RESOURCE_DESCRIPTION = "title";
    private static final String KEY_RESOURCE_NAME = "name";
    private static final String KEY_THERAPIST_ID = "therapistId";
    private static final String KEY_CLINIC_ID = "clinicId";
    private static final String KEY_CLINIC_GROUP_ID = "clinicGroupId";
    private static final String KEY_PRIVATE_FLAG = "privateFlag";
    private static final String KEY_CLINIC_SHARED = "clinicShared";
    private static final String KEY_CLINIC_GROUP_SHARED = "clinicGroupShared";
    private static final String KEY_ARCHIVED = "archived";
    private static final String KEY_COMPLETE = "complete";

    public ResourceRepository(Context context){
        this.context = context;
    }

    /**
     * Doubles each single quote so the value stays inside a '...' literal. For example, O'Brien
     * becomes O''Brien and the clause reads id='O''Brien'. String.valueOf turns null into the text
     * "null", so a null value is compared against that text, not against SQL NULL.
     */
    private static String escape(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Upserts by the id column and returns the boolean from saveObject or updateObject. When
     * several rows share the id, only the first one returned is updated.
     */
    public boolean saveResourceMaterial(ResourceMaterial resourceMaterial) {

        SQLiteImplementation implementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_OBJECT_ID + "='" + escape(resourceMaterial.getId()) + "'");
        List<Object> resourceMaterials = implementation.getObjectsFromClassWithClauses(
                ResourceMaterial.class, clauses);

        boolean result;
        // A null result and an empty list both count as not yet stored, so the object is inserted
        // as new.
        if(resourceMaterials == null || resourceMaterials.size() == 0){
            result = implementation.saveObject(resourceMaterial);
        }else{
            ResourceMaterial resourceMaterialOnDB = (ResourceMaterial) resourceMaterials.get(0);
            // The incoming object takes the stored row's identifier before copy runs. After the
            // call, the caller's object and the updated row carry the same identifier.
            resourceMaterial.setIdentifier(resourceMaterialOnDB.getIdentifier());
            resourceMaterialOnDB.copy(resourceMaterial);
            result = implementation.updateObject(resourceMaterialOnDB);
        }

        return result;
    }

    /**
     * Returns the resources visible under the current filter option, ordered by orderBy, which is
     * passed through unchanged. The result is never null: a null or empty query result gives an
     * empty list.
     */
    public List<ResourceMaterial> getResourceMaterials(String clinicId, String therapistId, String clinicGroupId, String orderBy) {

        List<ResourceMaterial> resourceMaterialList = new ArrayList<>();
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();

        // "My saved" filter: this therapist's own non-archived resources in this clinic. It has no
        // completion or sharing check.
        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_saved))) {
            clauses.add(KEY_CLINIC_ID + " = '" + escape(clinicId) + "'");
            clauses.add(KEY_THERAPIST_ID + " = '" + escape(therapistId) + "'");
            clauses.add(KEY_ARCHIVED + "=" + 0);
        }

        // "My clinic" filter: clinic resources that are complete, not private, shared with the
        // clinic and not archived. The therapist id is not checked, so shared items from any
        // therapist in the clinic appear.
        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_clinic))) {
            clauses.add(KEY_CLINIC_ID + "='" + escape(clinicId) + "'");
            clauses.add(KEY_COMPLETE + "=" + 1);
            clauses.add(KEY_PRIVATE_FLAG + "=" + 0);
            clauses.add(KEY_CLINIC_SHARED + "=" + 1);
            clauses.add(KEY_ARCHIVED + "=" + 0);
        }

        // "My clinic group" filter: the same rules as the clinic filter, but keyed on
        // clinicGroupId and clinicGroupShared instead.
        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_clinic_group))) {
            clauses.add(KEY_CLINIC_GROUP_ID + "='" + escape(clinicGroupId) + "'");
            clauses.add(KEY_COMPLETE + "=" + 1);
            clauses.add(KEY_PRIVATE_FLAG + "=" + 0);
            clauses.add(KEY_CLINIC_GROUP_SHARED + "=" + 1);
            clauses.add(KEY_ARCHIVED + "=" + 0);
        }


        // When the filter option matches none of the three labels, clauses stays empty and no
        // condition is passed.
        List<Object> resourceMaterialObjectList = sqLiteImplementation.getObjectsFromClassWithClauses
                (ResourceMaterial.class, clauses, orderBy);

        if (resourceMaterialObjectList != null && resourceMaterialObjectList.size() >= 1) {
            for (int counter = 0; counter < resourceMaterialObjectList.size(); counter++) {
                resourceMaterialList.add((ResourceMaterial) resourceMaterialObjectList.get(counter));
            }
        }
        return resourceMaterialList;
    }


    /**
     * Returns the first resource whose id matches, or null when the query returns null or an empty
     * list.
     */
    public ResourceMaterial getResourceMaterial(String resourceMaterialId) {
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_OBJECT_ID + " = '" + escape(resourceMaterialId) + "'");

        List<Object> resourceMaterials = IHHTherapistApplication
                .getSqLiteImplementation().getObjectsFromClassWithClauses(
                        ResourceMaterial.class, clauses);
        if (resourceMaterials != null && resourceMaterials.size() >= 1)
            return (ResourceMaterial) resourceMaterials.get(0);
        else
            return null;
    }

    /**
     * Deletes every ResourceMaterial row, naming the class by its simple name. ParentResource rows
     * are left untouched.
     */
    public static void clearTable(){
        SQLiteImplementation sqLiteImplementation =
                IHHTherapistApplication.getSqLiteImplementation();
        sqLiteImplementation.deleteAllObjectsFromClass(ResourceMaterial.class.getSimpleName());
    }
    /**
     * Applies the same three filters as getResourceMaterials, plus a text match that accepts a row
     * when searchQuery occurs anywhere in its name or title. For example, the query hand adds
     * (name LIKE '%hand%' OR title LIKE '%hand%'). If no filter label matches, the text match is
     * not added either.
     */
    public List<ResourceMaterial> searchResources(String clinicId, String therapistId, String clinicGroupId, String searchQuery, String orderBy ) {
        List<ResourceMaterial> resourceMaterialList = new ArrayList<>();
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();

        // Double single quotes so the user's text stays inside the SQL string literal
        String escapedQuery = searchQuery == null ? null : searchQuery.replace("'", "''");

        List<String> clauses = new ArrayList<>();

        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_saved))) {
            clauses.add(KEY_CLINIC_ID + " = '" + escape(clinicId) + "'");
            clauses.add(KEY_THERAPIST_ID + " = '" + escape(therapistId) + "'");
            clauses.add(KEY_ARCHIVED + "=" + 0);
            // The parentheses keep both LIKE tests together as one condition next to the other
            // clauses.
            clauses.add("(" + KEY_RESOURCE_NAME + " LIKE '%" + escapedQuery + "%' OR " + KEY_RESOURCE_DESCRIPTION + " LIKE '%" + escapedQuery + "%')");
        }

        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_clinic))) {
            clauses.add(KEY_CLINIC_ID + "='" + escape(clinicId) + "'");
            clauses.add(KEY_COMPLETE + "=" + 1);
            clauses.add(KEY_PRIVATE_FLAG + "=" + 0);
            clauses.add(KEY_CLINIC_SHARED + "=" + 1);
            clauses.add(KEY_ARCHIVED + "=" + 0);
            clauses.add("(" + KEY_RESOURCE_NAME + " LIKE '%" + escapedQuery + "%' OR " + KEY_RESOURCE_DESCRIPTION + " LIKE '%" + escapedQuery + "%')");
        }

        if(UsageDataManager.getSharedInstance().getResourceFilterOption().equals(context.getResources().getString(R.string.my_clinic_group))) {
            clauses.add(KEY_CLINIC_GROUP_ID + "='" + escape(clinicGroupId) + "'");
            clauses.add(KEY_COMPLETE + "=" + 1);
            clauses.add(KEY_PRIVATE_FLAG + "=" + 0);
            clauses.add(KEY_CLINIC_GROUP_SHARED + "=" + 1);
            clauses.add(KEY_ARCHIVED + "=" + 0);
            clauses.add("(" + KEY_RESOURCE_NAME + " LIKE '%" + escapedQuery + "%' OR " + KEY_RESOURCE_DESCRIPTION + " LIKE '%" + escapedQuery + "%')");
        }

        List<Object> resourceMaterialObjectList = sqLiteImplementation.getObjectsFromClassWithClauses
                (ResourceMaterial.class, clauses, orderBy);
        // Copies each raw Object into the typed list. A null or empty result leaves the list
        // empty.
        if (resourceMaterialObjectList != null
                && resourceMaterialObjectList.size() >= 1) {
            for (int counter = 0; counter < resourceMaterialObjectList
                    .size(); counter++) {
                resourceMaterialList.add((ResourceMaterial) resourceMaterialObjectList
                        .get(counter));
            }
        }
        return resourceMaterialList;
    }

    /**
     * Removes only the given ResourceMaterial. No ParentResource or TagResource rows are touched
     * here.
     */
    public void deleteResource(ResourceMaterial resourceMaterial) {
        IHHTherapistApplication.getSqLiteImplementation().deleteObject(resourceMaterial);
    }

    /**
     * The same upsert as saveResourceMaterial, but for ParentResource and keyed on its id column.
     * Here the list named resourceMaterials holds ParentResource rows.
     */
    public boolean saveParentResource(ParentResource parentResource) {

        SQLiteImplementation implementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> clauses = new ArrayList<>();
        clauses.add(KEY_OBJECT_ID + "='" + escape(parentResource.getId()) + "'");
        List<Object> resourceMaterials = implementation.getObjectsFromClassWithClauses(
                ParentResource.class, clauses);

        boolean result;
        if(resourceMaterials == null || resourceMaterials.size() == 0){
            result = implementation.saveObject(parentResource);
        }else{
            ParentResource parentResourceOnDB = (ParentResource) resourceMaterials.get(0);
            parentResource.setIdentifier(parentResourceOnDB.getIdentifier());
            parentResourceOnDB.copy(parentResource);
            result = implementation.updateObject(parentResourceOnDB);
        }

        return result;
    }
}
