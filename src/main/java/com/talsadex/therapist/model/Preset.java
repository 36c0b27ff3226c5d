/*
 * Holds a preset's id, prompt text and float value. copy takes the prompt and value from another
 * preset but keeps this one's objectId.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

public class Preset extends BaseModel {

    /**
     * Filled from the JSON key "id".
     */
    @SerializedName("id")
    private String objectId;
    private String prompt;
    /**
     * Primitive, so it reads 0.0 until set.
     */
    private float value;

    public void copy(Preset preset) {
        this.prompt = preset.getPrompt();
        this.value = preset.getValue();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
