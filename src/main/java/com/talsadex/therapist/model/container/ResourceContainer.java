/*
 * Gson target for a response whose "items" array fills the resource material list, plus a resume
 * string; either stays null when absent from the JSON.
 */
package com.talsadex.therapist.model.container;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.ResourceMaterial;

import java.util.List;

public class ResourceContainer {
    @SerializedName("items")
    private List<ResourceMaterial> resourceMaterials;
    private String resume;

    public String getResume() {
        return resume;
    }

    public List<ResourceMaterial> getResourceMaterials() {
        return resourceMaterials;
    }
}
