package com.talsadex.therapist.model;

/**
 * One row of the settings screen. type picks the row layout, value is the switch state (1 on,
 * 0 off) and identifier tells the listener which setting changed.
 */
public class SettingsDetail {

    private int identifier;
    private int type;
    private String name;
    private String description;
    private int value;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
