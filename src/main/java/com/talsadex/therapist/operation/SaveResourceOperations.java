/*
 * Reconciles locally stored resource materials with a new list in one transaction. It loads local
 * resources for the given clinic, therapist and current clinic group resource id, ordered by the
 * user's resource sort option, archives those whose id is absent from the new list, and saves
 * every new resource. Archiving and saving go through the shared ResourceManager; the repository
 * is used only for loading.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.repository.ResourceRepository;
import com.talsadex.therapist.repository.query.QueryStore;

import java.util.List;

public class SaveResourceOperations extends Operation<Void>{

    Context context;
    List<ResourceMaterial> resourceMaterials;
    ResourceRepository resourceRepository;
    String clinicId;
    String therapistId;

    public SaveResourceOperations(Context context, List<ResourceMaterial> resourceMaterials, ResourceRepository resourceRepository, String clinicId, String therapistId) {
        this.context = context;
        this.resourceMaterials = resourceMaterials;
        this.resourceRepository = resourceRepository;
        this.clinicId = clinicId;
        this.therapistId = therapistId;
    }

    @Override
    public Void performOperation() {
        IHHTherapistApplication.getSqLiteImplementation().beginTransaction();
        try {

        // A fresh ClinicManager supplies the current clinic group resource id, read at run time.
        ClinicManager clinicManager = new ClinicManager(context);

        List<ResourceMaterial> sortedResources = resourceRepository.getResourceMaterials(
                clinicId,
                therapistId,
                clinicManager.getCurrentClinicGroupResourceId(),
                QueryStore.getResourceQuery(UsageDataManager.getSharedInstance().getResourceSortOption(), context.getResources())
        );

        // Archive local resources that are no longer in the new list
        boolean isExist = false;
        // The sort option only orders the local list; it does not change which resources are
        // archived.
        for (ResourceMaterial resourceMaterial : sortedResources) {
            // isExist becomes false on the first id match, so true means the local resource is
            // gone from the new list. Example: local R1 and R2 with new R2 archives only R1.
            isExist = true;
            for (int j = 0; j < resourceMaterials.size(); j++) {
                if (resourceMaterials.get(j).getId().equals(resourceMaterial.getId())) {
                    isExist = false;
                    break;
                }
            }
            if (isExist) {
                ResourceManager.getSharedInstance().archiveResourceMaterial(resourceMaterial);
            }
        }

        for (int i = 0; i < resourceMaterials.size(); i++) {
            // Every incoming resource is saved after archiving, including those already stored
            // locally.
            ResourceManager.getSharedInstance().saveResourceMaterial(resourceMaterials.get(i));
        }
        } finally {
            // endTransaction in finally ends the transaction even when loading, archiving or
            // saving throws.
            IHHTherapistApplication.getSqLiteImplementation().endTransaction();
        }


        return null;
    }
}
