package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * A person's role in one clinic. person and clinic are stored as references to their own rows,
 * and personId/clinicId are filled from them before saving so rows can be looked up by id.
 */
public class Therapist extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills therapistId.
     */
    @SerializedName("id")
    private String therapistId;
    private String personId;
    private Person person;
    private String clinicId;
    private Clinic clinic;
    private String firstName;
    private String lastName;
    private String thumbnail;
    private String thumbnailUrl;
    /**
     * Role names such as "therapist" and "associate".
     */
    private String[] roles;
    private String[] permissions;

    /**
     * Copies every field declared here. Person, clinic and the arrays are shared by reference.
     */
    public void copy(Therapist therapist) {
        this.therapistId = therapist.therapistId;
        this.personId = therapist.personId;
        this.person = therapist.person;
        this.clinicId = therapist.clinicId;
        this.clinic = therapist.clinic;
        this.firstName = therapist.firstName;
        this.lastName = therapist.lastName;
        this.thumbnail = therapist.thumbnail;
        this.thumbnailUrl = therapist.thumbnailUrl;
        this.roles = therapist.roles;
        this.permissions = therapist.permissions;
    }

    public String getTherapistId() {
        return therapistId;
    }

    public void setTherapistId(String therapistId) {
        this.therapistId = therapistId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public Person getPerson() {
        return person;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String[] getRoles() {
        return roles;
    }
}
