/*
 * Uploads either the overview video or the exercise video through the given WizardManager, as
 * chosen by a flag fixed at construction. The local path is read from the manager when execute
 * runs. Both the completion listener and the progress listener are passed straight to the
 * manager's upload call.
 */
package com.talsadex.therapist.command;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;

public class PutVideosCommand implements Command {

    private WebServiceListener webServiceListener;
    private WizardManager wizardManager;
    private boolean isOverviewVideo;
    private WizardManager.UploadProgressListener uploadProgressListener;

    public PutVideosCommand(WizardManager wizardManager, WebServiceListener webServiceListener, boolean isOverviewVideo, WizardManager.UploadProgressListener uploadProgressListener) {
        this.webServiceListener = webServiceListener;
        this.wizardManager = wizardManager;
        this.isOverviewVideo = isOverviewVideo;
        this.uploadProgressListener = uploadProgressListener;
    }

    @Override
    public void execute() {
        // True selects the overview path and the overview upload; false selects the exercise video
        // path and its upload.
        if(isOverviewVideo) {
            String exerciseVideoLocalPath = this.wizardManager.getLocalOverviewVideoPath();
            this.wizardManager.putOverviewVideo(exerciseVideoLocalPath, webServiceListener, this.uploadProgressListener);
        } else {
            String exerciseVideoLocalPath = this.wizardManager.getLocalExerciseVideoPath();
            this.wizardManager.putExerciseVideo(exerciseVideoLocalPath, webServiceListener, this.uploadProgressListener);
        }
    }
}
