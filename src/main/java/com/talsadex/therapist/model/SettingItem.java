/*
 * Plain holder with get/set pairs for a section title and its list of rows; nothing is checked or
 * copied.
 */
package com.talsadex.therapist.model;

import java.util.ArrayList;

/**
 * A titled section of the settings screen; settingsDetail holds its rows.
 */
public class SettingItem {

    private String title;
    private ArrayList<SettingsDetail> settingsDetail;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<SettingsDetail> getSettingsDetail() {
        return settingsDetail;
    }

    /**
     * Keeps the list passed in, so later changes to that list also change this section's rows.
     */
    public void setSettingsDetail(ArrayList<SettingsDetail> settingsDetail) {
        this.settingsDetail = settingsDetail;
    }
}
