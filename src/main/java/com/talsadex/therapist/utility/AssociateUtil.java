/*
 * Decides from the current therapist's stored roles whether the user acts only as an associate,
 * and uses that to choose a path key. It also checks an associate's permission list. Both checks
 * turn the role or permission arrays into lists and test membership by string equality.
 */
package com.talsadex.therapist.utility;

import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.Therapist;

import java.util.Arrays;

public final class AssociateUtil {

    public static final String IHH_ROLE_ASSOCIATE = "associate";
    public static final String IHH_ROLE_THERAPIST = "therapist";

    public static final String IHH_PERMISSION_READ_CLINIC_PATIENT = "read.clinic.patient";
    public static final String IHH_PERMISSION_READ_CLINIC_EPISODE = "read.clinic.episode";
    public static final String IHH_PERMISSION_READ_THERAPY_MESSAGES = "read.therapy-messages";
    public static final String IHH_PERMISSION_UPDATE_THERAPY_MESSAGE = "update.therapy-message";
    public static final String IHH_PERMISSION_CREATE_THERAPY_MESSAGE = "create.therapy-message";

    private static final String PATH_KEY_ASSOCIATE_PROFESSIONAL_ID = "associateProfessionalId";
    private static final String PATH_KEY_THERAPIST_ID = "therapistId";

    /**
     * Returns "associateProfessionalId" when isAssociate is true, otherwise "therapistId". For
     * example, roles {"associate","therapist"} give "therapistId", because holding the therapist
     * role wins.
     */
    public static String getKeyForSelectedRole() {

        if (isAssociate()) {
            return PATH_KEY_ASSOCIATE_PROFESSIONAL_ID;
        } else {
            return PATH_KEY_THERAPIST_ID;
        }

    }

    /**
     * returns true if user role is associate and role is not therapist
     */
    public static boolean isAssociate() {
        String therapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();
        Therapist currentTherapist = TherapistManager.getSharedInstance().getTherapistFromDatabaseById(therapistId);
        // A missing therapist record or a null roles array yields false, so such users fall back
        // to the therapist path key.
        return (currentTherapist != null && currentTherapist.getRoles() != null && Arrays.asList(currentTherapist.getRoles()).contains(IHH_ROLE_ASSOCIATE) && !Arrays.asList(currentTherapist.getRoles()).contains(IHH_ROLE_THERAPIST));
    }

    /**
     * Check If Permission Present or not
     */

    public static boolean isPermissionPresent(Associate associate, String permission) {

        // The associate itself must be non-null; a null permissions array yields false rather than
        // throwing.
        return (associate.getPermissions() != null && Arrays.asList(associate.getPermissions()).contains(permission));
    }


}
