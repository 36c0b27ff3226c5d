/*
 * Returns the therapists linked to the person in the current user session, asking the repository
 * with the session's person id.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.TherapistRepository;

import java.util.List;

public class FetchTherapistsOperation extends Operation<List<Therapist>> {
    private Context context;
    private TherapistRepository therapistRepository;

    public FetchTherapistsOperation(Context context, TherapistRepository therapistRepository) {
        this.context = context;
        this.therapistRepository = therapistRepository;
    }

    @Override
    public List<Therapist> performOperation() {
        // The person id is read when performOperation runs, so a session change after construction
        // is reflected in the result.
        List<Therapist> fetchedTherapists = TherapistRepository.getPersonTherapists(
                UserSessionManager.getSharedUserSessionManager().getPersonId()
        );

        return fetchedTherapists;
    }
}
