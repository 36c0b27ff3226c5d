/*
 * Defines four wizard type string values with a source-retained marker annotation for holders of
 * one. The annotation has no members and no effect on compiled code.
 */
package com.talsadex.therapist.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WizardTypeDescriptor {

    public static final String EXERCISE_COMPLETE = "exerciseComplete";
    public static final String ACTIVITY_VIDEO = "activityVideo";
    public static final String ACTIVITY_IMAGE = "activityImage";
    public static final String EXERCISE_QUICK = "exerciseQuick";

    @Retention(RetentionPolicy.SOURCE)
    public @interface WizardTypeDef {}
}
