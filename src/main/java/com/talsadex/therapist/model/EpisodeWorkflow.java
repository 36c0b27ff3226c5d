/*
 * Gson model of a workflow: its name, the ids of its tracked, next-change and completed measures,
 * a scale attribute id, and a list of custom attributes. The JSON "id" key fills objectId. copy
 * takes over every field except objectId, so the target keeps its own identity while adopting
 * another workflow's settings.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.util.ArrayList;

public class EpisodeWorkflow extends BaseModel {

    /**
     * Mapped from the JSON "id" key and left untouched by copy.
     */
    @SerializedName(value = "id")
    private String objectId;

    private String name;

    private String trackedMeasureId;

    private String scaleAttributeId;

    private String nextChangeMeasureId;

    private String completedMeasureId;

    private ArrayList<CustomAttribute> attributes;

    /**
     * Skips objectId on purpose, so copying A into B leaves B's id as it was. The attributes list
     * is shared by reference, so adding an attribute through either workflow shows on both. A null
     * argument throws NullPointerException.
     */
    public void copy(EpisodeWorkflow episodeWorkflow) {
        this.name = episodeWorkflow.getName();
        this.trackedMeasureId = episodeWorkflow.getTrackedMeasureId();
        this.scaleAttributeId = episodeWorkflow.getScaleAttributeId();
        this.nextChangeMeasureId = episodeWorkflow.getNextChangeMeasureId();
        this.completedMeasureId = episodeWorkflow.getCompletedMeasureId();
        this.attributes = episodeWorkflow.getAttributes();
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTrackedMeasureId() {
        return this.trackedMeasureId;
    }

    public void setTrackedMeasureId(String trackedMeasureId) {
        this.trackedMeasureId = trackedMeasureId;
    }

    public String getScaleAttributeId() {
        return this.scaleAttributeId;
    }

    public void setScaleAttributeId(String scaleAttributeId) {
        this.scaleAttributeId = scaleAttributeId;
    }

    public String getNextChangeMeasureId() {
        return this.nextChangeMeasureId;
    }

    public void setNextChangeMeasureId(String nextChangeMeasureId) {
        this.nextChangeMeasureId = nextChangeMeasureId;
    }

    public String getCompletedMeasureId() {
        return this.completedMeasureId;
    }

    public void setCompletedMeasureId(String completedMeasureId) {
        this.completedMeasureId = completedMeasureId;
    }

    /**
     * Returns the live list, or null if none was set, and edits through it reach every workflow
     * that shares it.
     */
    public ArrayList<CustomAttribute> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(ArrayList<CustomAttribute> attributes) {
        this.attributes = attributes;
    }
}
