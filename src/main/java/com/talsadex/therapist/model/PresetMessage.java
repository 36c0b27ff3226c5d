/*
 * Holds a reusable message text with its id, timestamps, archive flag and clinic data. The clinic
 * data is kept both as a string map and as a separate clinicId. copy overwrites every field from
 * another preset message, and the clinic map ends up shared by reference, not duplicated.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;
import java.util.HashMap;

public class PresetMessage extends BaseModel implements Serializable {

    @SerializedName("id")
    private String presetMessageId;
    private long created;
    private long edited;

    /**
     * Maps the JSON key "clinic" to a string-to-string map. Nothing here links it to clinicId,
     * which is set separately.
     */
    @SerializedName("clinic")
    private HashMap<String, String> clinic;
    private String text;
    /**
     * Boxed so that an absent value stays null. setArchived always stores a non-null value, but
     * copy can bring a null back.
     */
    private Boolean archived;
    private String clinicId;

    public void copy(PresetMessage presetMessage) {
        this.presetMessageId = presetMessage.getPresetMessageId();
        this.created = presetMessage.getCreated();
        this.edited = presetMessage.getEdited();
        this.text = presetMessage.getText();
        this.clinic = presetMessage.getClinic();
        // Reads the field directly rather than through isArchived, so a null in the source stays
        // null here instead of becoming false.
        this.archived = presetMessage.archived;
        this.clinicId = presetMessage.clinicId;
    }

    public String getPresetMessageId() {
        return presetMessageId;
    }

    public void setPresetMessageId(String presetMessageId) {
        this.presetMessageId = presetMessageId;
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

    public HashMap<String, String> getClinic() {
        return clinic;
    }

    public void setClinic(HashMap<String, String> clinic) {
        this.clinic = clinic;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isArchived() {
        // a missing "archived" value counts as not archived
        return archived != null && archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }
}
