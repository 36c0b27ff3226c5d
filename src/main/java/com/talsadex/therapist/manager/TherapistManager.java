/*
 * Tracks which therapist is currently selected and reads therapist records. The selected id lives
 * in preferences under one fixed key, through PreferenceManager. Lookups go straight to a
 * TherapistRepository, and the full list is fetched by running FetchTherapistsOperation on an
 * asynchronous task. The lazily created instance owns the repository and the application context.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.operation.FetchTherapistsOperation;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.task.PerformOperationTaskNew;

import java.util.List;

public class TherapistManager {

    private Context context = null;
    private static TherapistManager sharedInstance = null;
    private TherapistRepository therapistRepository;

    /**
     * The shared instance of the therapist manager.
     *
     * @return Therapist manager instance.
     */
    public static TherapistManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TherapistManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
            // The repository is created once with the instance; resetManager drops both together.
            sharedInstance.therapistRepository = new TherapistRepository();
        }
        return sharedInstance;
    }

    /**
     * Reset the Therapist manager.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Returns the current therapist ID saved in preferences.
     *
     * @return id of the current therapist.
     */
    public String getCurrentTherapistId() {
        // Reads the key "IHH_Therapist_Current_Therapist". StatisticsManager sends this value with
        // associate requests.
        return PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Therapist");
    }

    /**
     * Save the current therapist ID in preferences.
     *
     * @param currentTherapistId - Current therapist id selected by user.
     */
    public void saveCurrentTherapistId(String currentTherapistId) {
        PreferenceManager.getInstance().saveKeyValue(context, "IHH_Therapist_Current_Therapist", currentTherapistId);
    }

    public void getTherapists(final TherapistFetchListener therapistFetchListener) {
        FetchTherapistsOperation fetchTherapistsOperation = new FetchTherapistsOperation(context, therapistRepository);
        // The operation runs through PerformOperationTaskNew, and its completion hands the
        // listener whatever list the operation produced.
        PerformOperationTaskNew<List<Therapist>> performOperationTaskNew = new PerformOperationTaskNew<>(fetchTherapistsOperation, new PerformOperationTaskNew.OperationCompletionListener<List<Therapist>>() {
            @Override
            public void onComplete(List<Therapist> therapists) {
                // A null listener is allowed. Only onComplete is called here, never onError.
                if (therapistFetchListener != null)
                    therapistFetchListener.onComplete(therapists);
            }
        });

        performOperationTaskNew.executeTaskAsync();
    }


    public interface TherapistFetchListener {
        void onComplete(List<Therapist> therapists);

        void onError(AppError appError);
    }

    public Therapist getTherapistByClinic(Clinic clinic) {
        // A synchronous repository lookup with no network call, so it returns only what sign-in or
        // an earlier fetch stored.
        return therapistRepository.getTherapistByClinic(clinic);
    }

    public Therapist getTherapistFromDatabaseById(String id) {
        return therapistRepository.getTherapist(id);
    }

}
