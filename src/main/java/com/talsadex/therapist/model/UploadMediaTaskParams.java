/*
 * Bundles the inputs of a media upload into one mutable object so they can be handed over as a
 * single parameter: the target URL, the File to send and a media type string. The constructor sets
 * all three without validating any of them.
 */
package com.talsadex.therapist.model;

import java.io.File;

public class UploadMediaTaskParams {
    private String uploadUrl;
    private File uploadFile;
    private String mediatype;

    public UploadMediaTaskParams(String uploadUrl, File uploadFile, String mediatype) {
        this.uploadUrl = uploadUrl;
        this.uploadFile = uploadFile;
        this.mediatype = mediatype;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getMediatype() {
        return mediatype;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }
}
