/*
 * Lists the two summary format strings, numeric and progress, with a source-only annotation for
 * tagging values that hold one.
 */
package com.talsadex.therapist.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SummaryFormatDescriptor {
    public static final String NUMERIC = "numeric";
    public static final String PROGRESS = "progress";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SummaryFormatDef {}
}
