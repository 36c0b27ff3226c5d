package com.talsadex.therapist.model;

/**
 * One exercise entry of a prescription.
 */
public class PrescriptionExerciseResource {

    private Exercise exercise;

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }
}
