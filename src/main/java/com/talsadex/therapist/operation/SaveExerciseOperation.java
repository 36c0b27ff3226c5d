/*
 * Replaces one set of exercises with another: every old exercise is marked archived and saved,
 * then each new exercise has its author and clinic ids copied from its linked objects, is marked
 * unarchived and saved.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.repository.ExerciseRepository;

import java.util.List;

public class SaveExerciseOperation extends Operation<Void> {
    private Context context;
    private List<Exercise> oldExercises;
    private List<Exercise> newExercises;
    private ExerciseRepository exerciseRepository;

    public SaveExerciseOperation(
            Context context,
            List<Exercise> oldExercises,
            List<Exercise> newExercises,
            ExerciseRepository exerciseRepository
    ) {
        this.context = context;
        this.newExercises = newExercises;
        this.oldExercises = oldExercises;
        this.exerciseRepository = exerciseRepository;
    }

    @Override
    public Void performOperation() {
        // oldExercises may be null, in which case only the new exercises are saved.
        if (oldExercises != null) {
            for (Exercise oexercise : oldExercises) {
                oexercise.setArchived(true);
                exerciseRepository.saveExercise(oexercise);
            }
        }

        // newExercises must be non-null, and each exercise needs a non-null author and clinic
        // because their ids are read before saving.
        for (Exercise exercise : newExercises) {
            exercise.setAuthorId(exercise.getAuthor().getPersonId());
            exercise.setClinicId(exercise.getClinic().getId());
            exercise.setArchived(false);
            exerciseRepository.saveExercise(exercise);
        }

        return null;
    }
}
