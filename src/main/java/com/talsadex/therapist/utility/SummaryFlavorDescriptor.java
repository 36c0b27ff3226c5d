/*
 * Holds the string values a summary flavor may take, with a source-retained annotation for marking
 * fields or parameters that carry one of them. The annotation leaves nothing in compiled classes.
 */
package com.talsadex.therapist.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SummaryFlavorDescriptor {

    public static final String FLASH = "flash";
    public static final String HEART = "heart";
    public static final String HOURS = "hourglass";
    public static final String OK_CIRCLE = "ok-circle";
    public static final String THUMBS_UP = "thumbs-up";
    public static final String USER = "user";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SummaryFlavorDef {}
}
