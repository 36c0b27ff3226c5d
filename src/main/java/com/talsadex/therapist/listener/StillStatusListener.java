/*
 * Reports the result of one still upload back to the WizardManager. The key comes from
 * WizardManager.findKey for the still's position, and the still name is read from the manager's
 * array when the upload completes. An error code of 0 gives COMPLETED and any other code gives
 * FAILED.
 */
package com.talsadex.therapist.listener;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;
import com.talsadex.therapist.model.MediaTracker;

public class StillStatusListener implements WebServiceListener {

    private WizardManager wizardManager;
    private int stillPosition;

    public StillStatusListener(int stillPosistion, WizardManager wizardManager) {
        this.stillPosition = stillPosistion;
        this.wizardManager = wizardManager;
    }

    @Override
    public void onComplete(Object genericResponse, AppError firebaseTokenError) {
        // The key is computed before the status check, so both outcomes are reported under the
        // same key.
        String stillKey = WizardManager.findKey(this.stillPosition);
        if (firebaseTokenError.getErrorCode() == 0) {
            // A position outside the stills array throws here instead of reporting a result.
            wizardManager.receiveMediaUploadResult(stillKey, wizardManager.getStills()[this.stillPosition], firebaseTokenError, MediaTracker.MediaUploadStatus.COMPLETED);
        } else {
            wizardManager.receiveMediaUploadResult(stillKey, wizardManager.getStills()[this.stillPosition], firebaseTokenError, MediaTracker.MediaUploadStatus.FAILED);
        }
    }
}
