/*
 * Deletes from the repository only those exercises in the given list that are flagged archived;
 * unarchived ones are left untouched.
 */
package com.talsadex.therapist.operation;

import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.repository.ExerciseRepository;

import java.util.List;

public class DeleteExerciseOperation extends Operation<Void> {
    private List<Exercise> exercises;
    private ExerciseRepository exerciseRepository;

    public DeleteExerciseOperation(List<Exercise> exercises, ExerciseRepository exerciseRepository) {
        this.exercises = exercises;
        this.exerciseRepository = exerciseRepository;
    }

    @Override
    public Void performOperation() {

        for (Exercise exercise : exercises) {
            if (exercise.isArchived()) {
                exerciseRepository.deleteExercise(exercise);
            }
        }

        // The Void result means callers always receive null.
        return null;
    }


}
