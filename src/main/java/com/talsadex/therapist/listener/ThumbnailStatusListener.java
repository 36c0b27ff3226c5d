/*
 * Reports the result of a thumbnail upload back to the WizardManager under the key "thumbnail",
 * together with the exercise's thumbnail name. Error code 0 maps to COMPLETED and any other code
 * to FAILED, and the same AppError is passed on.
 */
package com.talsadex.therapist.listener;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;
import com.talsadex.therapist.model.MediaTracker;

public class ThumbnailStatusListener implements WebServiceListener {

    private WizardManager wizardManager;

    public ThumbnailStatusListener(WizardManager wizardManager){
        this.wizardManager = wizardManager;
    }

    @Override
    public void onComplete(Object genericResponse, AppError firebaseTokenError) {
        // The AppError must be non-null even when the upload succeeds, since its code decides the
        // status.
        if(firebaseTokenError.getErrorCode() == 0){
            wizardManager.receiveMediaUploadResult("thumbnail", wizardManager.getExercise().getThumbnail(), firebaseTokenError, MediaTracker.MediaUploadStatus.COMPLETED);
        } else{
            wizardManager.receiveMediaUploadResult("thumbnail", wizardManager.getExercise().getThumbnail(), firebaseTokenError, MediaTracker.MediaUploadStatus.FAILED);
        }
    }
}
