package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

/**
 * Reference to the exercise another exercise was derived from.
 */
public class ParentExercise extends BaseModel {

    private String id;

    public void copy(ParentExercise parentExercise) {
        this.id = parentExercise.id;
    }

    public String getId() {
        return id;
    }
}
