/*
 * Gson model holding one clinic group identifier, which is filled from the JSON "id" field.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

public class ClinicGroupResource extends BaseModel implements Serializable {

    @SerializedName(value = "id")
    private String clinicGroupId;

    /**
     * Copies only the identifier, and a null argument throws NullPointerException.
     */
    public void copy(ClinicGroupResource resource) {
        this.clinicGroupId = resource.getClinicGroupId();
    }

    public String getClinicGroupId() {
        return clinicGroupId;
    }

    public void setClinicGroupId(String clinicGroupId) {
        this.clinicGroupId = clinicGroupId;
    }
}
