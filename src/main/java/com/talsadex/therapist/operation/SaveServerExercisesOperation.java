/*
 * Reconciles the local exercise store with an exercise list received from the server, inside one
 * transaction on the shared SQLite implementation. Local exercises for the therapist, clinic and
 * current clinic group whose id is absent from the server list are archived through
 * ExerciseManager. Every server exercise then has its id fields copied from its nested author,
 * clinic, clinic group and patient objects, and is saved along with its parent exercise, tags and
 * resistance item. The transaction is ended in a finally block, so it is closed even when a step
 * throws.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.ExerciseManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.container.ExerciseContainer;
import com.talsadex.therapist.repository.ExerciseRepository;
import com.talsadex.therapist.repository.query.QueryStore;

import java.util.List;

public class SaveServerExercisesOperation extends Operation<Void> {

    private Context context;
    private ExerciseContainer exerciseContainer;
    private String therapistId;
    private String clinicId;
    private ExerciseRepository exerciseRepository;

    public SaveServerExercisesOperation(Context context, ExerciseContainer exerciseContainer, String therapistId, String clinicId, ExerciseRepository exerciseRepository) {
        this.context = context;
        this.exerciseContainer = exerciseContainer;
        this.therapistId = therapistId;
        this.clinicId = clinicId;
        this.exerciseRepository = exerciseRepository;
    }

    @Override
    public Void performOperation() {
        List<Exercise> exercises = exerciseContainer.getExercises();
        ExerciseManager exerciseManager = new ExerciseManager(context);
        ClinicManager clinicManager = new ClinicManager(context);

        IHHTherapistApplication.getSqLiteImplementation().beginTransaction();
        try {

        // Archive local exercises that are no longer on server
        List<Exercise> localExercises = exerciseRepository.getLocalExercises(
                therapistId,
                clinicId,
                clinicManager.getCurrentClinicGroupResourceId(),
                QueryStore.getExerciseQuery(UsageDataManager.getSharedInstance().getExerciseSortOption(), context.getResources())
        );
        // Each local exercise is checked against the whole server list by exerciseId equality, so
        // the cost is local count times server count. A local exercise is kept if its id appears
        // anywhere in the server list. With an empty server list, every local exercise the query
        // returns is archived.
        for (Exercise localExercise : localExercises) {
            boolean missing = true;
            for (int i = 0; i < exercises.size(); i++) {
                Exercise serverExercise = exercises.get(i);
                if (serverExercise.getExerciseId().equals(localExercise.getExerciseId())) {
                    missing = false;
                    break;
                }
            }
            if (missing) {
                exerciseManager.archiveExercise(localExercise);
            }
        }

        // Add / save exercises from server
        for (int i = 0; i < exercises.size(); i++) {
            Exercise exercise = exercises.get(i);
            // Author and clinic are dereferenced without null checks, so each server exercise must
            // carry both. Clinic group and patient ids are copied only when present; otherwise
            // their id fields are left as received.
            exercise.setAuthorId(exercise.getAuthor().getTherapistId());
            exercise.setClinicId(exercise.getClinic().getId());
            if(exercise.getClinicGroup() != null && exercise.getClinicGroup().getClinicGroupId() != null){
                exercise.setClinicGroupId(exercise.getClinicGroup().getClinicGroupId());
            }
            if (exercise.getPatient() != null) {
                exercise.setPatientId(exercise.getPatient().getId());
            }
            // The parent exercise, the tags and the resistance item are all written before
            // saveExercise, so the records the exercise refers to are stored ahead of it.
            if (null != exercise.getParentExercise()) {
                exerciseRepository.saveParentExercise(exercise.getParentExercise());
            }

            exerciseManager.saveTags(exercise);

            if (null != exercise.getResistanceItem())
                exerciseManager.saveResistanceItemResource(exercise.getResistanceItem());

            exerciseRepository.saveExercise(exercise);

        }

        } finally {
            IHHTherapistApplication.getSqLiteImplementation().endTransaction();
        }
        return null;
    }

}
