/*
 * Defines the single summary unit string, percent, with a source-only marker annotation.
 */
package com.talsadex.therapist.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SummaryUnitDescriptor {

    public static final String PERCENT = "percent";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SummaryUnitDef {}
}
