/*
 * Builds the outgoing form of a ResourceMaterial in one constructor call, taking its content,
 * sharing flags and the related clinic, author, patient, tags and parent from it. On the way,
 * empty strings in the link, media and thumbnail fields become null. Video text is kept only when
 * ResourceManager classifies the resource as video. The id strings such as clinicId and patientId
 * are not carried over, since this class declares no fields for them. The same goes for the local
 * paths, the archived and deletion marks, and the clinic group fields. Tags and nested objects are
 * shared by reference with the source.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.manager.ResourceManager;

import java.util.List;

public class ResourceMaterialRequest {
    private String id;
    private long created;
    private long edited;
    private String name;
    private String title;
    private boolean talsaDex;
    private boolean shared;
    private boolean complete;
    private boolean privateFlag;
    private String url;
    private String mediaType;
    private String mediaName;
    private String mediaUrl;
    private String mediaFileName;
    private String thumbnail;
    private String thumbnailUrl;
    private String videoText;
    private boolean videoAspectFill;
    private Clinic clinic;
    /**
     * Named author so it lines up with the JSON key that ResourceMaterial reads its therapist
     * from.
     */
    private Therapist author;
    private Patient patient;
    private List<TagResource> tags;
    @SerializedName("parent")
    private ParentResource parentResource;
    private boolean clinicShared;
    private boolean clinicGroupShared;

    public ResourceMaterialRequest(ResourceMaterial resource) {
        id = resource.getId();
        created = resource.getCreated();
        edited = resource.getEdited();
        name = resource.getName();
        title = resource.getTitle();
        talsaDex = resource.isTalsaDex();
        shared = resource.isShared();
        complete = resource.isComplete();
        privateFlag = resource.isPrivateFlag();
        // Blank-to-null rule: url "" becomes null and a non-empty url is kept unchanged; the next
        // six string fields follow the same rule. name and title are not normalised, so an empty
        // title stays empty.
        url = (resource.getUrl() == null || resource.getUrl().equals("")) ? null : resource.getUrl();
        mediaType = (resource.getMediaType() == null || resource.getMediaType().equals("")) ? null : resource.getMediaType();
        mediaName = (resource.getMediaName() == null || resource.getMediaName().equals("")) ? null : resource.getMediaName();
        mediaUrl = (resource.getMediaUrl() == null || resource.getMediaUrl().equals("")) ? null : resource.getMediaUrl();
        mediaFileName = (resource.getMediaFileName() == null || resource.getMediaFileName().equals("")) ? null : resource.getMediaFileName();
        thumbnail = (resource.getThumbnail() == null || resource.getThumbnail().equals("")) ? null : resource.getThumbnail();
        thumbnailUrl = (resource.getThumbnailUrl() == null || resource.getThumbnailUrl().equals("")) ? null : resource.getThumbnailUrl();
        videoText = getVideoText(resource);
        videoAspectFill = resource.isVideoAspectFill();
        clinic = resource.getClinic();
        author = resource.getTherapist();
        patient = resource.getPatient();
        tags = resource.getTags();
        parentResource = resource.getParentResource();
        clinicShared = resource.isClinicShared();
        clinicGroupShared = resource.isClinicGroupShared();
    }

    /**
     * Asks the shared ResourceManager instance for the resource's media type. For VIDEO it returns
     * the resource's videoText, which may itself be null. For any other type it returns null, so
     * text left on a non-video resource is dropped from the request.
     */
    private String getVideoText(ResourceMaterial resourceMaterial) {
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
        String videoText = null;
        if (mediaType == ResourceManager.MediaType.VIDEO) {
            videoText = resourceMaterial.getVideoText();
        }

        return videoText;
    }
}
