/*
 * Holds one tag as read from JSON: an id, a name/value pair, and created and edited numbers. copy
 * overwrites all five from another tag, and only id, name and value have getters here.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;

/**
 * A name/value tag on a clinic, exercise or resource.
 */
public class TagResource extends BaseModel implements Serializable {

    /**
     * The JSON key "id" fills tagResourceId.
     */
    @SerializedName("id")
    private String tagResourceId;
    private String name;
    private String value;
    private long created;
    private long edited;

    /**
     * Assigns only the five fields declared in this class. It does not call into BaseModel, so
     * inherited fields keep their current values.
     */
    public void copy(TagResource tagResource) {
        this.tagResourceId = tagResource.tagResourceId;
        this.name = tagResource.name;
        this.value = tagResource.value;
        this.created = tagResource.created;
        this.edited = tagResource.edited;
    }

    public String getTagResourceId() {
        return tagResourceId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
