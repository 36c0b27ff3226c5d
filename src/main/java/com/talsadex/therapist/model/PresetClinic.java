/*
 * Holds a single clinic id, and copy replaces this instance's id with another's.
 */
package com.talsadex.therapist.model;

public class PresetClinic {

    private String id;

    public void copy(PresetClinic presetClinic) {
        this.id = presetClinic.id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
