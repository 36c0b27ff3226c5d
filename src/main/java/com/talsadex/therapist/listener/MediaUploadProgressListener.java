/*
 * Receives upload progress for a key as bytes transferred out of the total.
 */
package com.talsadex.therapist.listener;

public interface MediaUploadProgressListener {
    void transferred(String key, long transferredBytes, long totalBytes);
}
