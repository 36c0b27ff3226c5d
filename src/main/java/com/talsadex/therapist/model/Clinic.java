package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;
import java.util.List;

/**
 * subscribed and leadGeneration are boxed, so they stay null when the server leaves them out;
 * callers check for null before unboxing.
 */
public class Clinic extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills clinicId, which getId and setId expose.
     */
    @SerializedName("id")
    private String clinicId;
    private String name;
    private String email;
    private long edited;
    private String thumbnail;
    private String thumbnailUrl;
    private Boolean subscribed;
    private Boolean leadGeneration;
    /**
     * Feature flags, e.g. name "Feature Flag" with value "PDF Messages".
     */
    private List<TagResource> tags;
    private ClinicGroupResource clinicGroupResource;

    /**
     * Copies every field declared here. The tag list and group resource are shared by reference.
     */
    public void copy(Clinic clinic) {
        this.clinicId = clinic.clinicId;
        this.name = clinic.name;
        this.email = clinic.email;
        this.edited = clinic.edited;
        this.thumbnail = clinic.thumbnail;
        this.thumbnailUrl = clinic.thumbnailUrl;
        this.subscribed = clinic.subscribed;
        this.leadGeneration = clinic.leadGeneration;
        this.tags = clinic.tags;
        this.clinicGroupResource = clinic.clinicGroupResource;
    }

    public String getId() {
        return clinicId;
    }

    public void setId(String clinicId) {
        this.clinicId = clinicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public Boolean isSubscribed() {
        return subscribed;
    }

    public Boolean getLeadGeneration() {
        return leadGeneration;
    }

    public List<TagResource> getTags() {
        return tags;
    }

    public ClinicGroupResource getClinicGroupResource() {
        return clinicGroupResource;
    }
}
