/*
 * Gson model of one episode's metric values: pain, recovery, compliance, composite and pre-workout
 * pain as strings, satisfaction as an int, a grace-period flag, a numeric id and the owning
 * episode's id. None of the fields carries a name annotation. copy overwrites all nine fields from
 * another instance. Because every field is a String, an int or a boolean, the result shares no
 * mutable state with its source.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

public class EpisodeMetrics extends BaseModel implements Serializable {

    /**
     * Numeric, while episodeId is a String, so the two identifiers cannot be compared directly.
     */
    private int id;
    private String episodeId;
    private String pain;
    private String recovery;
    private String compliance;
    private String composite;
    private boolean withinGracePeriod;
    private String preWorkoutPain;
    /**
     * Defaults to 0 when never set, which is the same as a recorded score of 0.
     */
    private int satisfaction;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes all nine fields, with episodeId last, and a null argument throws
     * NullPointerException.
     */
    public void copy(EpisodeMetrics episodeMetrics) {
        this.id = episodeMetrics.id;
        this.pain = episodeMetrics.pain;
        this.recovery = episodeMetrics.recovery;
        this.compliance = episodeMetrics.compliance;
        this.composite = episodeMetrics.composite;
        this.withinGracePeriod = episodeMetrics.withinGracePeriod;
        this.preWorkoutPain = episodeMetrics.preWorkoutPain;
        this.satisfaction = episodeMetrics.satisfaction;
        this.episodeId = episodeMetrics.episodeId;
    }

    public String getPain() {
        return pain;
    }

    public void setPain(String pain) {
        this.pain = pain;
    }

    public String getRecovery() {
        return recovery;
    }

    public void setRecovery(String recovery) {
        this.recovery = recovery;
    }

    public String getCompliance() {
        return compliance;
    }

    public void setCompliance(String compliance) {
        this.compliance = compliance;
    }

    public String getComposite() {
        return composite;
    }

    public void setComposite(String composite) {
        this.composite = composite;
    }

    public boolean isWithinGracePeriod() {
        return withinGracePeriod;
    }

    public void setWithinGracePeriod(boolean withinGracePeriod) {
        this.withinGracePeriod = withinGracePeriod;
    }

    public String getPreWorkoutPain() {
        return preWorkoutPain;
    }

    public void setPreWorkoutPain(String preWorkoutPain) {
        this.preWorkoutPain = preWorkoutPain;
    }

    public int getSatisfaction() {
        return satisfaction;
    }

    public void setSatisfaction(int satisfaction) {
        this.satisfaction = satisfaction;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }
}
