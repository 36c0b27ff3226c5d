/*
 * Saves a single exercise through the repository inside a database transaction that is ended in
 * finally even if the save throws.
 */
package com.talsadex.therapist.operation;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.repository.ExerciseRepository;

public class SaveNewExerciseOperation extends Operation<Void> {

    private final Exercise exercise;
    private final ExerciseRepository exerciseRepository;

    public SaveNewExerciseOperation(
            Exercise exercise,
            ExerciseRepository exerciseRepository
    ) {
        this.exercise = exercise;
        this.exerciseRepository = exerciseRepository;
    }

    @Override
    public Void performOperation() {

        IHHTherapistApplication.getSqLiteImplementation().beginTransaction();
        try {
            // The exercise is saved as given; no fields are set or defaulted here.
            exerciseRepository.saveExercise(exercise);
        } finally {
            IHHTherapistApplication.getSqLiteImplementation().endTransaction();
        }
        return null;
    }
}
