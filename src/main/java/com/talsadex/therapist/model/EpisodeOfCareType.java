package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * The kind of treatment an episode follows. compositeMeasureId names the measure shown as the
 * episode's summary, and workflow the steps and attributes it tracks.
 */
public class EpisodeOfCareType extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills objectId.
     */
    @SerializedName("id")
    private String objectId;
    private String name;
    private String description;
    private String compositeMeasureId;
    private EpisodeWorkflow workflow;

    /**
     * Copies every field declared here. The workflow is shared by reference.
     */
    public void copy(EpisodeOfCareType episodeOfCareType) {
        this.objectId = episodeOfCareType.objectId;
        this.name = episodeOfCareType.name;
        this.description = episodeOfCareType.description;
        this.compositeMeasureId = episodeOfCareType.compositeMeasureId;
        this.workflow = episodeOfCareType.workflow;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getCompositeMeasureId() {
        return compositeMeasureId;
    }

    public EpisodeWorkflow getWorkflow() {
        return workflow;
    }
}
