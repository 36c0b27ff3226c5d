/*
 * Holds a patient's identity, names, thumbnail, dates, linked Person and Clinic, and plan,
 * subscription, activity and lead flags. copy overwrites every field from another patient so an
 * existing instance can be refreshed in place, and the Person and Clinic end up shared by
 * reference. The class is Serializable, so Java serialization of a Patient whose person or clinic
 * is set succeeds only if those objects are serializable too.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

public class Patient extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills this field, which is exposed through getId and setId.
     */
    @SerializedName("id")
    private String patientId;
    private long edited;
    private String thumbnail;
    private String thumbnailUrl;
    private String firstName;
    private String lastName;
    /**
     * Exposed as getUserName and setUserName, while Gson's default naming keeps the JSON key
     * "username".
     */
    private String username;
    private long dateOfBirth;
    private long created;
    private Person person;
    private Clinic clinic;
    private boolean inPlan;
    /**
     * Boxed, unlike inPlan and lead, so null can mean the value was never supplied. Callers that
     * unbox these must check for null first.
     */
    private Boolean subscribed;
    private Boolean active;
    private boolean lead;

    /**
     * This explicit no-argument constructor leaves every field at its default: nulls, zeros and
     * false.
     */
    public Patient() {

    }

    /**
     * Copies all fifteen fields directly, so the Boolean fields stay null when the source has
     * null. A null argument throws NullPointerException.
     */
    public void copy(Patient patient) {
        this.patientId = patient.patientId;
        this.edited = patient.edited;
        this.thumbnail = patient.thumbnail;
        this.thumbnailUrl = patient.thumbnailUrl;
        this.firstName = patient.firstName;
        this.lastName = patient.lastName;
        this.username = patient.username;
        this.dateOfBirth = patient.dateOfBirth;
        this.created = patient.created;
        this.person = patient.person;
        this.clinic = patient.clinic;
        this.inPlan = patient.inPlan;
        this.subscribed = patient.subscribed;
        this.active = patient.active;
        this.lead = patient.lead;
    }

    public String getId() {
        return patientId;
    }

    public void setId(String patientId) {
        this.patientId = patientId;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public void setClinic(Clinic clinic) {
        this.clinic = clinic;
    }

    public boolean isInPlan() {
        return inPlan;
    }

    public void setInPlan(boolean inPlan) {
        this.inPlan = inPlan;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public boolean isLead() {
        return lead;
    }

    public void setLead(boolean lead) {
        this.lead = lead;
    }
}
