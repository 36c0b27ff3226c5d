/*
 * Holds per-user preference flags for sound effects, background music, a fast private wizard and
 * hiding paper-only patients, exposed through plain getter and setter pairs. The constructor turns
 * all four on.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

public class UserSetting extends BaseModel {
    /**
     * Set only by the constructor, and this class has no getter for it.
     */
    private String userId;

    private boolean soundEffects, backgroundMusicEnabled, fastPrivateWizard, hidePaperOnlyPatients;

    public boolean isSoundEffects() {
        return soundEffects;
    }

    public void setSoundEffects(boolean soundEffects) {
        this.soundEffects = soundEffects;
    }

    public boolean isBackgroundMusicEnabled() {
        return backgroundMusicEnabled;
    }

    public void setBackgroundMusicEnabled(boolean backgroundMusicEnabled) {
        this.backgroundMusicEnabled = backgroundMusicEnabled;
    }

    public boolean isFastPrivateWizard() {
        return fastPrivateWizard;
    }

    public void setFastPrivateWizard(boolean fastPrivateWizard) {
        this.fastPrivateWizard = fastPrivateWizard;
    }

    public boolean isHidePaperOnlyPatients() {
        return hidePaperOnlyPatients;
    }

    public void setHidePaperOnlyPatients(boolean hidePaperOnlyPatients) {
        this.hidePaperOnlyPatients = hidePaperOnlyPatients;
    }

    public UserSetting(String userId) {
        this.userId = userId;
        // The chained assignment runs right to left, so each of the four flags becomes true and
        // every preference is on until a setter turns it off.
        backgroundMusicEnabled = soundEffects = fastPrivateWizard = hidePaperOnlyPatients = true;
    }
}
