/*
 * Resource material record that Gson maps from JSON, with the author, parent and clinicGroup keys
 * renamed onto therapist, parentResource and clinicGroup. It also carries local path strings for
 * the media and thumbnail. copy overwrites every field declared here with the values from another
 * instance. notEquals decides whether the user-visible content differs from another instance:
 * name, title, media link, thumbnail and video text. Ids, flags, timestamps, tags and relations
 * play no part in that comparison, so two records that differ only there still count as equal.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;
import java.util.List;

public class ResourceMaterial extends BaseModel implements Serializable {
    private String id;
    private long created;
    private long edited;
    private String name;
    private String title;
    private boolean talsaDex;
    private boolean shared;
    private boolean complete;
    private boolean privateFlag;
    /**
     * Fallback link for notEquals, which reads it only when mediaUrl is null or empty.
     */
    private String url;
    private String mediaType;
    private String mediaName;
    /**
     * Preferred link for notEquals; while it is non-empty on this side, url is ignored in the
     * comparison.
     */
    private String mediaUrl;
    private String mediaFileName;
    private String thumbnail;
    /**
     * Checked first by notEquals; thumbnailLocalPath is consulted only when this is null or empty.
     */
    private String thumbnailUrl;
    private String videoText;
    private boolean videoAspectFill;
    private Clinic clinic;
    /**
     * Stored under the JSON key author, which is also the field name ResourceMaterialRequest uses
     * when it sends this therapist back out.
     */
    @SerializedName("author")
    private Therapist therapist;
    /**
     * Set independently of clinic and therapist; nothing in this class keeps an id and its object
     * in step.
     */
    private String clinicId;
    private String therapistId;
    private boolean archived;
    private Patient patient;
    private String patientId;
    private boolean markedForDeletion;
    private String mediaLocalPath;
    /**
     * Second thumbnail source for notEquals, used when thumbnailUrl is null or empty on this side.
     */
    private String thumbnailLocalPath;
    private List<TagResource> tags;
    @SerializedName("parent")
    private ParentResource parentResource;
    private boolean clinicShared;
    private boolean clinicGroupShared;
    private String clinicGroupId;
    @SerializedName("clinicGroup")
    private ClinicGroupResource clinicGroup;

    /**
     * Assigns every field declared in this class from resource through the setters. Object and
     * list fields such as clinic, patient, parentResource and tags are assigned by reference, so
     * afterwards both instances share the same tags list and nested objects. resource must be
     * non-null.
     */
    public void copy(ResourceMaterial resource) {
        setId(resource.getId());
        setCreated(resource.getCreated());
        setEdited(resource.getEdited());
        setName(resource.getName());
        setTitle(resource.getTitle());
        setTalsaDex(resource.isTalsaDex());
        setShared(resource.isShared());
        setComplete(resource.isComplete());
        setPrivateFlag(resource.isPrivateFlag());
        setUrl(resource.getUrl());
        setMediaType(resource.getMediaType());
        setMediaName(resource.getMediaName());
        setMediaUrl(resource.getMediaUrl());
        setMediaFileName(resource.getMediaFileName());
        setThumbnail(resource.getThumbnail());
        setThumbnailUrl(resource.getThumbnailUrl());
        setVideoText(resource.getVideoText());
        setVideoAspectFill(resource.isVideoAspectFill());
        setClinic(resource.getClinic());
        setTherapist(resource.getTherapist());
        setClinicId(resource.getClinicId());
        setTherapistId(resource.getTherapistId());
        setArchived(resource.isArchived());
        setPatient(resource.getPatient());
        setPatientId(resource.getPatientId());
        setMarkedForDeletion(resource.isMarkedForDeletion());
        setMediaLocalPath(resource.getMediaLocalPath());
        setThumbnailLocalPath(resource.getThumbnailLocalPath());
        setTags(resource.getTags());
        setParentResource(resource.getParentResource());
        setClinicShared(resource.isClinicShared());
        setClinicGroupShared(resource.isClinicGroupShared());
        setClinicGroupId(resource.getClinicGroupId());
        setClinicGroup(resource.getClinicGroup());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTalsaDex() {
        return talsaDex;
    }

    public void setTalsaDex(boolean talsaDex) {
        this.talsaDex = talsaDex;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isPrivateFlag() {
        return privateFlag;
    }

    public void setPrivateFlag(boolean privateFlag) {
        this.privateFlag = privateFlag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFileName() {
        return mediaFileName;
    }

    public void setMediaFileName(String mediaFileName) {
        this.mediaFileName = mediaFileName;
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

    public String getVideoText() {
        return videoText;
    }

    public void setVideoText(String videoText) {
        this.videoText = videoText;
    }

    public boolean isVideoAspectFill() {
        return videoAspectFill;
    }

    public void setVideoAspectFill(boolean videoAspectFill) {
        this.videoAspectFill = videoAspectFill;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public void setClinic(Clinic clinic) {
        this.clinic = clinic;
    }

    public Therapist getTherapist() {
        return therapist;
    }

    public void setTherapist(Therapist therapist) {
        this.therapist = therapist;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public String getTherapistId() {
        return therapistId;
    }

    public void setTherapistId(String therapistId) {
        this.therapistId = therapistId;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public String getMediaLocalPath() {
        return mediaLocalPath;
    }

    public void setMediaLocalPath(String mediaLocalPath) {
        this.mediaLocalPath = mediaLocalPath;
    }

    public String getThumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public void setThumbnailLocalPath(String thumbnailLocalPath) {
        this.thumbnailLocalPath = thumbnailLocalPath;
    }

    public List<TagResource> getTags() {
        return tags;
    }

    public void setTags(List<TagResource> tags) {
        this.tags = tags;
    }

    public ParentResource getParentResource() {
        return parentResource;
    }

    public void setParentResource(ParentResource parentResource) {
        this.parentResource = parentResource;
    }

    public boolean isClinicShared() {
        return clinicShared;
    }

    public void setClinicShared(boolean clinicShared) {
        this.clinicShared = clinicShared;
    }

    public boolean isClinicGroupShared() {
        return clinicGroupShared;
    }

    public void setClinicGroupShared(boolean clinicGroupShared) {
        this.clinicGroupShared = clinicGroupShared;
    }

    public String getClinicGroupId() {
        return clinicGroupId;
    }

    public void setClinicGroupId(String clinicGroupId) {
        this.clinicGroupId = clinicGroupId;
    }

    public ClinicGroupResource getClinicGroup() {
        return clinicGroup;
    }

    public void setClinicGroup(ClinicGroupResource clinicGroup) {
        this.clinicGroup = clinicGroup;
    }

    /**
     * Returns true when any of five content checks finds a difference. Which fields get read is
     * decided by what is set on this instance, so a.notEquals(b) and b.notEquals(a) can differ.
     * For example, if a has only url "u" and b has url "u" plus mediaUrl "m", then a reports equal
     * and b reports different. The argument must be non-null, because its getters are called on
     * every path.
     */
    public boolean notEquals(ResourceMaterial resourceMaterial) {
        // A name or title that is null on both sides counts as equal.
        boolean nameNotEquals = name != null ? !name.equals(resourceMaterial.getName()) : resourceMaterial.getName() != null;
        boolean titleNotEquals = title != null ? !title.equals(resourceMaterial.getTitle()) : resourceMaterial.getTitle() != null;
        boolean mediaUrlNotEquals = false;
        // An empty string counts as unset here: mediaUrl "" falls through to comparing url,
        // exactly as null does.
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            mediaUrlNotEquals = !mediaUrl.equals(resourceMaterial.getMediaUrl());
        } else {
            // Only url is compared on this branch; the other side's mediaUrl is not looked at.
            mediaUrlNotEquals = url != null && !url.isEmpty() ? !url.equals(resourceMaterial.getUrl()) : true;
        }

        boolean thumbnailUrlNotEquals = false;
        // Same priority scheme for thumbnails: a non-empty thumbnailUrl is compared directly, so
        // "t1" against "t1" gives false and "t1" against null gives true.
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            thumbnailUrlNotEquals = !thumbnailUrl.equals(resourceMaterial.getThumbnailUrl());
        } else {
            // Reached only when this side's thumbnailUrl is null or empty; the local path then
            // decides, and the other side's thumbnailUrl is not consulted.
            if (thumbnailLocalPath != null && !thumbnailLocalPath.isEmpty()) {
                thumbnailUrlNotEquals = !thumbnailLocalPath.equals(resourceMaterial.getThumbnailLocalPath());
            } else {
                // Equal only when both thumbnail URLs are null or both are empty
                if ((thumbnailUrl != null || resourceMaterial.getThumbnailUrl() != null)
                        && (thumbnailUrl == null || resourceMaterial.getThumbnailUrl() == null
                        || !thumbnailUrl.isEmpty() || !resourceMaterial.getThumbnailUrl().isEmpty())) {
                    // Example: this side "" and other side null passes the first test (one is
                    // non-null) and the second (one is null), so the pair counts as different.
                    thumbnailUrlNotEquals = true;
                } else {
                    thumbnailUrlNotEquals = false;
                }
            }
        }

        // Null-safe comparison: two null texts are equal, while "a" against null is different.
        boolean vidTextNotEquals = videoText != null ? !videoText.equals(resourceMaterial.getVideoText())
                : (videoText != null || resourceMaterial.getVideoText() != null);

        // A single differing check is enough to make the whole result true.
        return nameNotEquals || titleNotEquals || mediaUrlNotEquals || thumbnailUrlNotEquals || vidTextNotEquals;
    }
}
