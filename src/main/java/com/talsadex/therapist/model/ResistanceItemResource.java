/*
 * Holds only an id read from the JSON key "id", and copy replaces this instance's id with
 * another's.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

public class ResistanceItemResource extends BaseModel {

    @SerializedName("id")
    private String resistanceItemResourceId;

    /**
     * A null argument throws NullPointerException when its getter is called.
     */
    public void copy(ResistanceItemResource resistanceItemResource) {
        this.resistanceItemResourceId = resistanceItemResource.getResistanceItemResourceId();
    }

    public String getResistanceItemResourceId() {
        return resistanceItemResourceId;
    }

    public void setResistanceItemResourceId(String resistanceItemResourceId) {
        this.resistanceItemResourceId = resistanceItemResourceId;
    }
}
