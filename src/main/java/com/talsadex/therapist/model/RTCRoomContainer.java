/*
 * Holds a list of RTC rooms together with a resume string.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RTCRoomContainer {
    private String resume;

    /**
     * The JSON key "items" fills this list, which stays null if the key is absent.
     */
    @SerializedName("items")
    private List<RTCRoom> rtcRooms;

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public List<RTCRoom> getRtcRooms() {
        return rtcRooms;
    }

    public void setRtcRooms(List<RTCRoom> rtcRooms) {
        this.rtcRooms = rtcRooms;
    }
}
