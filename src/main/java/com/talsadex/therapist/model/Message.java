/*
 * Holds one chat message: its sender, text, timestamps, read flags and media. Each kind of media
 * is kept twice, as an array of entries and as a matching array of URLs. copy overwrites every
 * field of this instance from another message, so an existing object can be refreshed in place
 * instead of replaced. The arrays and sender objects end up shared with the source rather than
 * duplicated.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

public class Message extends BaseModel {

    /**
     * Media of each kind appears twice, here and in its URL counterpart below. copy moves both
     * together, but nothing in this class keeps their lengths or order aligned.
     */
    private String[] audio;
    private String[] audioUrls;
    private boolean clinical;
    /**
     * created, edited and timestamp are separate long values. copy carries all three, and none is
     * derived from another here.
     */
    private long created;
    private long edited;
    private String episodeOfCareId;

    private boolean fromPatient;
    private String[] imageUrls;
    private String[] images;
    /**
     * A boolean named with an "is" prefix. Its accessors are isReading and setReading, and under
     * Gson's default field naming it maps to the key "isReading", not "reading".
     */
    private boolean isReading;
    private String localMediaUrl;
    private boolean markedForReading;
    private String mediaGUID;
    /**
     * Maps the JSON key "id" to this field, so the payload's id becomes the message id.
     */
    @SerializedName("id")
    private String messageId;
    private String patientId;
    /**
     * Either sender may be set. fromPatient is a separate flag and is not computed from which
     * sender is non-null.
     */
    private Patient patientSender;
    private String[] pdf;
    private boolean read;
    private boolean system;
    private String systemType;
    private String text;
    private Therapist therapistSender;
    private long timestamp;
    private String uploadUrl;
    private String[] video;
    private String[] videoUrls;

    /**
     * Overwrites all twenty-six fields from the given message. Java assigns arrays and object
     * references directly, so both messages then share the same image, video, audio, pdf and URL
     * arrays and the same sender objects; changing an element in one is seen in the other. A null
     * argument throws NullPointerException on the first field read.
     */
    public void copy(Message message) {

        this.messageId = message.messageId;
        this.created = message.created;
        this.edited = message.edited;
        this.text = message.text;
        this.timestamp = message.timestamp;
        this.therapistSender = message.therapistSender;
        this.patientSender = message.patientSender;
        this.episodeOfCareId = message.episodeOfCareId;
        this.images = message.images;
        this.video = message.video;
        this.audio = message.audio;
        this.pdf = message.pdf;
        this.imageUrls = message.imageUrls;
        this.videoUrls = message.videoUrls;
        this.audioUrls = message.audioUrls;
        this.read = message.read;
        this.uploadUrl = message.uploadUrl;
        this.localMediaUrl = message.localMediaUrl;
        this.mediaGUID = message.mediaGUID;
        this.fromPatient = message.fromPatient;
        this.isReading = message.isReading;
        this.clinical = message.clinical;
        this.patientId = message.patientId;
        this.system = message.system;
        this.systemType = message.systemType;
        // The only field copied through its getter rather than by direct field access; the value
        // is the same either way.
        this.markedForReading = message.isMarkedForReading();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEpisodeOfCareId() {
        return episodeOfCareId;
    }

    public void setEpisodeOfCareId(String episodeOfCareId) {
        this.episodeOfCareId = episodeOfCareId;
    }

    /**
     * The getters return the stored array itself, so callers that modify it change this message
     * too.
     */
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public String[] getVideo() {
        return video;
    }

    public void setVideo(String[] video) {
        this.video = video;
    }

    public String[] getAudio() {
        return audio;
    }

    public void setAudio(String[] audio) {
        this.audio = audio;
    }

    public String[] getPdf() {
        return pdf;
    }

    public void setPdf(String[] pdf) {
        this.pdf = pdf;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getLocalMediaUrl() {
        return localMediaUrl;
    }

    public void setLocalMediaUrl(String localMediaUrl) {
        this.localMediaUrl = localMediaUrl;
    }

    public String getMediaGUID() {
        return mediaGUID;
    }

    public void setMediaGUID(String mediaGUID) {
        this.mediaGUID = mediaGUID;
    }

    public boolean isFromPatient() {
        return fromPatient;
    }

    public void setFromPatient(boolean fromPatient) {
        this.fromPatient = fromPatient;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String[] getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(String[] videoUrls) {
        this.videoUrls = videoUrls;
    }

    public String[] getAudioUrls() {
        return audioUrls;
    }

    public void setAudioUrls(String[] audioUrls) {
        this.audioUrls = audioUrls;
    }

    /**
     * Returns isReading, which is separate from both read and markedForReading. The three flags
     * are set independently, and copy carries each one.
     */
    public boolean isReading() {
        return isReading;
    }

    public void setReading(boolean reading) {
        isReading = reading;
    }

    public Therapist getTherapistSender() {
        return therapistSender;
    }

    public void setTherapistSender(Therapist therapistSender) {
        this.therapistSender = therapistSender;
    }

    public Patient getPatientSender() {
        return patientSender;
    }

    public void setPatientSender(Patient patientSender) {
        this.patientSender = patientSender;
    }

    public boolean isClinical() {
        return clinical;
    }

    public void setClinical(boolean clinical) {
        this.clinical = clinical;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public boolean isMarkedForReading() {
        return markedForReading;
    }

    public void setMarkedForReading(boolean markedForReading) {
        this.markedForReading = markedForReading;
    }
}
