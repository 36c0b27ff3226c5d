package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user or a patient's account. therapists (one per clinic) only comes with the
 * sign-in response. It has no column: each Therapist row points back to its Person, so callers
 * save the therapists on their own and clear the list before saving the person.
 */
public class Person extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills personId.
     */
    @SerializedName("id")
    private String personId;
    private long edited;
    private String firstName;
    private String lastName;
    private String username;
    private String thumbnail;
    private String thumbnailUrl;
    private List<Therapist> therapists;

    /**
     * Copies the stored fields; therapists is left as it is.
     */
    public void copy(Person person) {
        this.personId = person.personId;
        this.edited = person.edited;
        this.firstName = person.firstName;
        this.lastName = person.lastName;
        this.username = person.username;
        this.thumbnail = person.thumbnail;
        this.thumbnailUrl = person.thumbnailUrl;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getThumbnail() {
        return thumbnail;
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

    public List<Therapist> getTherapists() {
        return therapists;
    }

    public void setTherapists(List<Therapist> therapists) {
        this.therapists = therapists;
    }
}
