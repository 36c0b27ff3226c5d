package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * Reference to the resource material another one was derived from.
 */
public class ParentResource extends BaseModel implements Serializable {

    private String id;

    public void copy(ParentResource parentResource) {
        this.id = parentResource.id;
    }

    public String getId() {
        return id;
    }
}
