/*
 * Starts the announcement upload through the given WizardManager. The local announcement path is
 * looked up when execute runs, not when the command is built, and the listener receives the
 * result.
 */
package com.talsadex.therapist.command;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.WizardManager;

public class PutAnnouncementCommand implements Command {

    private WebServiceListener webServiceListener;
    private WizardManager wizardManager;

    public PutAnnouncementCommand(WizardManager wizardManager, WebServiceListener webServiceListener) {
        this.webServiceListener = webServiceListener;
        this.wizardManager = wizardManager;
    }

    @Override
    public void execute() {
        this.wizardManager.putAnnouncement(this.wizardManager.getLocalAnnouncementPath(), webServiceListener);
    }
}
