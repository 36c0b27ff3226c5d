/*
 * Gson target for a response whose "items" array fills the care group list, plus a resume string;
 * either stays null when absent from the JSON.
 */
package com.talsadex.therapist.model.container;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.CareGroup;

import java.util.List;

public class CareGroupContainer {
    @SerializedName("items")
    private List<CareGroup> careGroups;
    private String resume;

    public String getResume() {
        return resume;
    }

    public List<CareGroup> getCareGroups() {
        return careGroups;
    }
}
