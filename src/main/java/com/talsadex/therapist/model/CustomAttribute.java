package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * An extra episode field defined by a workflow. type is e.g. "int"; choices, when present, are the
 * values offered; defaultValue is used when the episode holds none.
 */
public class CustomAttribute extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills objectId.
     */
    @SerializedName("id")
    private String objectId;
    private String name;
    private String type;
    private String[] choices;
    private String defaultValue;

    /**
     * Copies every field declared here. The choices array is shared by reference.
     */
    public void copy(CustomAttribute customAttribute) {
        this.objectId = customAttribute.objectId;
        this.name = customAttribute.name;
        this.type = customAttribute.type;
        this.choices = customAttribute.choices;
        this.defaultValue = customAttribute.defaultValue;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String[] getChoices() {
        return choices;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
