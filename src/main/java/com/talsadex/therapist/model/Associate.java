package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * A clinic professional attached to an episode with limited permissions, e.g.
 * "read.therapy-messages". clinicProfessionalId holds the therapist id of clinicProfessional.
 */
public class Associate extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills associateId.
     */
    @SerializedName("id")
    private String associateId;
    private String firstName;
    private String lastName;
    private long created;
    private long edited;
    private String thumbnail;
    private String thumbnailUrl;
    private String personId;
    private String clinicId;
    private Therapist clinicProfessional;
    private String clinicProfessionalId;
    private String[] permissions;

    /**
     * Copies every field declared here. The professional and the permissions are shared by
     * reference.
     */
    public void copy(Associate associate) {
        this.associateId = associate.associateId;
        this.firstName = associate.firstName;
        this.lastName = associate.lastName;
        this.created = associate.created;
        this.edited = associate.edited;
        this.thumbnail = associate.thumbnail;
        this.thumbnailUrl = associate.thumbnailUrl;
        this.personId = associate.personId;
        this.clinicId = associate.clinicId;
        this.clinicProfessional = associate.clinicProfessional;
        this.clinicProfessionalId = associate.clinicProfessionalId;
        this.permissions = associate.permissions;
    }

    public String getAssociateId() {
        return associateId;
    }

    public Therapist getClinicProfessional() {
        return clinicProfessional;
    }

    public String getClinicProfessionalId() {
        return clinicProfessionalId;
    }

    public void setClinicProfessionalId(String clinicProfessionalId) {
        this.clinicProfessionalId = clinicProfessionalId;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
