package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * A named group of episodes within a clinic, used as a patient-list filter.
 */
public class CareGroup extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills careGroupId.
     */
    @SerializedName("id")
    private String careGroupId;
    private String name;
    private String description;

    public void copy(CareGroup careGroup) {
        this.careGroupId = careGroup.careGroupId;
        this.name = careGroup.name;
        this.description = careGroup.description;
    }

    public String getCareGroupId() {
        return careGroupId;
    }

    public String getName() {
        return name;
    }
}
