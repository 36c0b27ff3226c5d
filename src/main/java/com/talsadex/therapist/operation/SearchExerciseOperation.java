/*
 * Runs an exercise search through ExerciseRepository and builds one Exercise per row of the
 * returned cursor. Extractors created once in the constructor read the exercise and clinic
 * columns. Each exercise gets the extracted clinic and, as its author, the therapist looked up by
 * the therapistId given to the constructor, so every result carries the same author. An empty list
 * is returned when the cursor is null or has no rows, and any non-null cursor is closed before
 * returning.
 */
package com.talsadex.therapist.operation;

import android.content.Context;
import android.database.Cursor;

import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.operation.extractor.ClinicDetailsExtractor;
import com.talsadex.therapist.operation.extractor.ExerciseDetailsExtractor;
import com.talsadex.therapist.operation.extractor.PatientDetailsExtractor;
import com.talsadex.therapist.repository.ExerciseRepository;
import com.talsadex.therapist.repository.TherapistRepository;

import java.util.ArrayList;
import java.util.List;

public class SearchExerciseOperation extends Operation<List<Exercise>> {

    private Context context;
    private String exerciseName;
    private String therapistId;
    private String clinicId;
    private String clinicGroupId;
    private String orderBy;
    private ExerciseRepository exerciseRepository;
    private ExerciseDetailsExtractor exerciseDetailsExtractor;
    private ClinicDetailsExtractor clinicDetailsExtractor;
    private PatientDetailsExtractor patientDetailsExtractor;

    public SearchExerciseOperation(Context context, String exerciseName, String therapistId, String clinicId,
            String clinicGroupId, ExerciseRepository exerciseRepository, String orderBy) {
        this.context = context;
        this.exerciseName = exerciseName;
        this.therapistId = therapistId;
        this.clinicId = clinicId;
        this.clinicGroupId = clinicGroupId;
        this.orderBy = orderBy;
        this.exerciseRepository = exerciseRepository;

        exerciseDetailsExtractor = new ExerciseDetailsExtractor();
        clinicDetailsExtractor = new ClinicDetailsExtractor();
        patientDetailsExtractor = new PatientDetailsExtractor();
    }

    @Override
    public List<Exercise> performOperation() {
        // therapistId is not passed to the query; only the exercise name, clinic, clinic group and
        // orderBy narrow or sort the rows.
        Cursor dataCursor = exerciseRepository.searchExercises(exerciseName, clinicId, clinicGroupId, orderBy);
        List<Exercise> exerciseList = new ArrayList<>();
        if ((null != dataCursor) && (dataCursor.moveToFirst())) {
            do {
                Clinic clinic = clinicDetailsExtractor.extractClinicDetails(dataCursor);
                // A new TherapistRepository is created and queried on every row with the same id.
                // A search returning five rows therefore performs five identical therapist
                // lookups.
                Therapist therapist = new TherapistRepository().getTherapist(therapistId);
                Exercise exercise = exerciseDetailsExtractor.extractExerciseDetails(dataCursor);
                exercise.setClinic(clinic);
                exercise.setAuthor(therapist);

                exerciseList.add(exercise);
            } while (dataCursor.moveToNext());
        }
        if (null != dataCursor) {
            dataCursor.close();
        }
        return exerciseList;
    }

}
