/*
 * Uploads one still image from the wizard. The position indexes the manager's array of still names
 * at execute time, and the name is turned into a path under the app's private files directory.
 */
package com.talsadex.therapist.command;

import android.content.Context;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;

/**
 * Command that uploads a single still image of the wizard, chosen by its position.
 */

public class PutStillsCommand implements Command {

    /**
     * Appended directly after the files directory path, together with the still name and a .jpg
     * suffix.
     */
    private static final String MEDIA_FILE_PATH = "//IHH/Therapist/Media/wizard_files/image/";

    private Context context;
    private WebServiceListener webServiceListener;
    private WizardManager wizardManager;
    int position;

    public PutStillsCommand(Context context, WizardManager wizardManager, int position, WebServiceListener webServiceListener) {
        this.context = context;
        this.webServiceListener = webServiceListener;
        this.wizardManager = wizardManager;
        this.position = position;
    }

    @Override
    public void execute() {
        // A position outside the bounds of the stills array throws ArrayIndexOutOfBoundsException.
        String imageName = this.wizardManager.getStills()[this.position];
        String documentUri = generateLocalStillUri(imageName);
        this.wizardManager.putStill(documentUri, imageName, webServiceListener);
    }

    // Builds the local file path of a still image.
    private String generateLocalStillUri(String stillName) {
        // Example: with a files dir of "/files" and the name "still1", the result is
        // "/files//IHH/Therapist/Media/wizard_files/image/still1.jpg".
        String dirPath = context.getFilesDir().toString();
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(dirPath);
        fullPath.append(MEDIA_FILE_PATH);
        fullPath.append(stillName);
        fullPath.append(".jpg");
        return fullPath.toString();
    }
}
