/*
 * Reports the result of a resource upload back to the shared ResourceManager under the key given
 * at construction. The key chooses which name of the current resource material is reported, and
 * the error code chooses the status: 0 gives COMPLETED and any other code gives FAILED. The
 * material is read from the singleton when the upload completes, not when the listener is created.
 */
package com.talsadex.therapist.listener;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.model.MediaTracker;

public class ResourceMediaStatusListener implements WebServiceListener {

    private String key;

    public ResourceMediaStatusListener(String key){
        this.key = key;
    }

    @Override
    public void onComplete(Object genericResponse, AppError firebaseTokenError) {
        if(firebaseTokenError.getErrorCode() == 0){
            // Only the exact key "resourceThumbnail" reports the thumbnail name; every other key
            // reports the media name instead.
            if(key.equals("resourceThumbnail")) {
                ResourceManager.getSharedInstance().receiveMediaUploadResult(key, ResourceManager.getSharedInstance().getResourceMaterial().getThumbnail(), firebaseTokenError, MediaTracker.MediaUploadStatus.COMPLETED);
            } else {
                ResourceManager.getSharedInstance().receiveMediaUploadResult(key,ResourceManager.getSharedInstance().getResourceMaterial().getMediaName(), firebaseTokenError, MediaTracker.MediaUploadStatus.COMPLETED);
            }
        } else{
            // The same key split applies on failure, so the reported name matches the one used on
            // success.
            if(key.equals("resourceThumbnail")) {
                ResourceManager.getSharedInstance().receiveMediaUploadResult(key, ResourceManager.getSharedInstance().getResourceMaterial().getThumbnail(), firebaseTokenError, MediaTracker.MediaUploadStatus.FAILED);
            } else {
                ResourceManager.getSharedInstance().receiveMediaUploadResult(key, ResourceManager.getSharedInstance().getResourceMaterial().getMediaName(), firebaseTokenError, MediaTracker.MediaUploadStatus.FAILED);
            }
        }
    }
}
