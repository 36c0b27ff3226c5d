/*
 * Holds a prescription resource's id with an optional per-day frequency and next exercise day,
 * both boxed so they may be null.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

public class PrescriptionResource extends BaseModel {

    /**
     * The JSON key "id" fills this field.
     */
    @SerializedName("id")
    private String objectId;
    private Double frequencyPerDay;
    private Integer nextExerciseDay;

    /**
     * Copies only frequencyPerDay and nextExerciseDay. objectId is left as it was, so the target
     * keeps its own id.
     */
    public void copy(PrescriptionResource prescriptionResource) {
        this.frequencyPerDay = prescriptionResource.getFrequencyPerDay();
        this.nextExerciseDay = prescriptionResource.getNextExerciseDay();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Double getFrequencyPerDay() {
        return frequencyPerDay;
    }

    public void setFrequencyPerDay(Double frequencyPerDay) {
        this.frequencyPerDay = frequencyPerDay;
    }

    public Integer getNextExerciseDay() {
        return nextExerciseDay;
    }

    public void setNextExerciseDay(Integer nextExerciseDay) {
        this.nextExerciseDay = nextExerciseDay;
    }
}
