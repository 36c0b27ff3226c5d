/*
 * Uploads a thumbnail through the given WizardManager. Unlike the other wizard commands, the file
 * path and file name are fixed when the command is built rather than looked up from the manager at
 * execute time.
 */
package com.talsadex.therapist.command;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;

public class PutThumbnailCommand implements Command {

    private WizardManager wizardManager;
    private String filePath;
    private String fileName;
    private WebServiceListener webServiceListener;

    public PutThumbnailCommand(WizardManager wizardManager, String filePath, String fileName, WebServiceListener webServiceListener) {
        this.wizardManager = wizardManager;
        this.filePath = filePath;
        this.fileName = fileName;
        this.webServiceListener = webServiceListener;
    }

    @Override
    public void execute() {
        this.wizardManager.putThumbnail(this.filePath, this.fileName, this.webServiceListener);
    }
}
