/*
 * Holds a named prescription with instructions, prescribed and per-day frequency text, a flag, and
 * a list of prescribed exercise resources. Every field is plain state with a getter and a setter,
 * and nothing is validated or derived.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

import java.util.List;

public class Prescription extends BaseModel {


    private String name;
    private String instructions;
    private String prescribed;
    /**
     * Kept as a String here, whereas PrescriptionResource stores its frequencyPerDay as a Double,
     * so moving a value between them needs a conversion.
     */
    private String frequencyPerDay;
    /**
     * Stored and returned by reference and null until set, so edits made through the getter change
     * this prescription's list.
     */
    private List<PrescriptionExerciseResource> prescriptionExercises;
    private boolean trustClaimedAllDone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrustClaimedAllDone() {
        return trustClaimedAllDone;
    }

    public void setTrustClaimedAllDone(boolean trustClaimedAllDone) {
        this.trustClaimedAllDone = trustClaimedAllDone;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getPrescribed() {
        return prescribed;
    }

    public void setPrescribed(String prescribed) {
        this.prescribed = prescribed;
    }

    public String getFrequencyPerDay() {
        return frequencyPerDay;
    }

    public void setFrequencyPerDay(String frequencyPerDay) {
        this.frequencyPerDay = frequencyPerDay;
    }

    public List<PrescriptionExerciseResource> getPrescriptionExercises() {
        return prescriptionExercises;
    }

    public void setPrescriptionExercises(List<PrescriptionExerciseResource> prescriptionExercises) {
        this.prescriptionExercises = prescriptionExercises;
    }
}
