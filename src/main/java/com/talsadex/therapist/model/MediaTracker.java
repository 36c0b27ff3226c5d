/*
 * Tracks one media upload: its status from a fixed set of states, a numeric status code, the
 * Command it belongs to, and an untyped response. Every field has a setter, so all holders of the
 * same instance see each other's updates.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.command.Command;

public class MediaTracker {

    public enum MediaUploadStatus {
        NOT_STARTED, NO_NETWORK, MEDIA_CHANGED, IN_PROGRESS, COMPLETED, FAILED
    }

    /**
     * The only constructor always assigns status and statusCode, so these initial values never
     * survive construction.
     */
    private MediaUploadStatus mediaUploadStatus = MediaUploadStatus.NOT_STARTED;
    private int statusCode = -1;
    private Command command;
    /**
     * Stays null until setResponse is called, and callers must cast it back to whatever type they
     * stored.
     */
    private Object response;

    public MediaTracker(int statusCode, MediaUploadStatus mediaUploadStatus, Command command) {
        this.statusCode = statusCode;
        this.command = command;
        this.mediaUploadStatus = mediaUploadStatus;
    }

    public MediaUploadStatus getMediaUploadStatus() {
        return mediaUploadStatus;
    }

    public void setMediaUploadStatus(MediaUploadStatus mediaUploadStatus) {
        this.mediaUploadStatus = mediaUploadStatus;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
