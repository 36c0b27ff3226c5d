/*
 * Checks the inputs of individual wizard steps; each method returns true when its step's data is
 * acceptable.
 */
package com.talsadex.therapist.utility;

import java.util.List;

public class WizardValidationUtil {

    public static boolean isNameFragmentValid(String title, String description) {

        // Both fields need at least three characters; for example, title "Arm" passes and "Up"
        // fails.
        return !(title == null || title.length() < 3 || description == null || description.length() < 3) ;
    }

    public static boolean isVideoFragmentValid(String videoPath, String videoThumb) {

        // Passes when either the video path or the thumbnail is non-empty; it fails only when both
        // are missing.
        return !((videoPath == null  || videoPath.contentEquals("")) && (videoThumb == null || videoThumb.contentEquals("")));
    }

    public static boolean isStillsFragmentValid(List<String> stills) {

        return stills != null && !stills.isEmpty();
    }

    public static boolean isAnnouncementFragmentValid(String announcement) {

        return !(announcement == null  || announcement.contentEquals(""));
    }

    public static boolean isInstructionsFragmentValid(String instructions, String exercise) {

        // Accepts any input, including null.
        return true;
    }
}
