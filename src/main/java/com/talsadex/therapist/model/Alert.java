package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A notice for the current therapist. issued is epoch milliseconds as text, and data holds the
 * push-notification keys that say where tapping the alert leads.
 */
public class Alert {

    /**
     * The JSON key "id" fills objectId.
     */
    @SerializedName("id")
    private String objectId;
    private String heading;
    private String message;
    private String issued;
    private boolean read;
    private Map<String, String> data;
    /**
     * Local list state only.
     */
    private boolean markedForDeletion;
    private boolean swipedForDeletion;

    public String getObjectId() {
        return objectId;
    }

    public String getHeading() {
        return heading;
    }

    public String getMessage() {
        return message;
    }

    public String getIssued() {
        return issued;
    }

    public boolean isRead() {
        return read;
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public boolean isSwipedForDeletion() {
        return swipedForDeletion;
    }

    public void setSwipedForDeletion(boolean swipedForDeletion) {
        this.swipedForDeletion = swipedForDeletion;
    }
}
