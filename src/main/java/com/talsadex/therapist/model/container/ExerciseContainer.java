/*
 * Gson target for a response whose "items" array fills the exercise list, plus a resume string;
 * either stays null when absent from the JSON.
 */
package com.talsadex.therapist.model.container;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.Exercise;

import java.util.List;

public class ExerciseContainer {
    @SerializedName("items")
    private List<Exercise> exercises;
    private String resume;

    public String getResume() {
        return resume;
    }

    public List<Exercise> getExercises() {
        return exercises;
    }
}
