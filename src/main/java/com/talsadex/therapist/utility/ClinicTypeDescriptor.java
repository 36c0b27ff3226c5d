/*
 * Holds string constants for clinic types and an app flavour, plus a marker annotation with no
 * members that is kept only in source.
 */
package com.talsadex.therapist.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ClinicTypeDescriptor {

    public static final String ORTHODONTICS = "orthodontics";
    public static final String PHYSICAL_THERAPY = "physicalTherapy";
    public static final String IHH_ESSENTIALS_FLAVOUR = "ihhtherapist";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ClinicTypeDef {
    }
}
