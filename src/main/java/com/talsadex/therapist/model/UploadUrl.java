/*
 * Wraps one upload URL string; the field is package-private, so same-package code can reach it
 * without the accessors.
 */
package com.talsadex.therapist.model;

public class UploadUrl {
    String uploadUrl;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
