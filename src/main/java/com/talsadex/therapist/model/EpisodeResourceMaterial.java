/*
 * Gson model linking one resource material to an episode, with the date it was attached kept as
 * the raw string received.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

public class EpisodeResourceMaterial extends BaseModel implements Serializable {

    private String attachedDate;

    private ResourceMaterial resourceMaterial;

    public String getAttachedDate() {
        return attachedDate;
    }

    public void setAttachedDate(String attachedDate) {
        this.attachedDate = attachedDate;
    }

    public ResourceMaterial getResourceMaterial() {
        return resourceMaterial;
    }

    /**
     * Keeps the caller's object itself, so later edits to that material show through this wrapper.
     */
    public void setResourceMaterial(ResourceMaterial resourceMaterial) {
        this.resourceMaterial = resourceMaterial;
    }
}
