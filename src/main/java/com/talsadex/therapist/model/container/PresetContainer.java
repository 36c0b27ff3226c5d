/*
 * Gson target for a response whose "items" array fills the preset message list, plus a resume
 * string; either stays null when absent from the JSON.
 */
package com.talsadex.therapist.model.container;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.PresetMessage;

import java.util.List;

public class PresetContainer {
    @SerializedName("items")
    private List<PresetMessage> presetMessages;
    private String resume;

    public String getResume() {
        return resume;
    }

    public List<PresetMessage> getPresetMessages() {
        return presetMessages;
    }
}
