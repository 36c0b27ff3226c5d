/*
 * Reads the clinic's exercises through a repository cursor and builds one Exercise per row,
 * attaching the clinic extracted from the same row and the therapist looked up by the id given at
 * construction. The extractors are created once per operation and each reads the cursor's current
 * row. The result is null when the cursor is null or empty, and the cursor is closed in finally
 * once all rows are read.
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

public class FetchExerciseOperation extends Operation<List<Exercise>> {

    private String clinicId;
    private String therapistId;
    private ExerciseRepository exerciseRepository;
    private ExerciseDetailsExtractor exerciseDetailsExtractor;
    private ClinicDetailsExtractor clinicDetailsExtractor;
    private PatientDetailsExtractor patientDetailsExtractor;
    private Context context;

    public FetchExerciseOperation(
            Context context,
            String therapistId,
            String clinicId,
            ExerciseRepository exerciseRepository
    ) {
        this.context = context;
        this.therapistId = therapistId;
        this.clinicId = clinicId;
        this.exerciseRepository = exerciseRepository;
        this.exerciseDetailsExtractor = new ExerciseDetailsExtractor();
        this.clinicDetailsExtractor = new ClinicDetailsExtractor();
        this.patientDetailsExtractor = new PatientDetailsExtractor();
    }

    @Override
    public List<Exercise> performOperation() {
        List<Exercise> fetchedExercises = null;
        Cursor exercisesCursor = exerciseRepository.getExercises(clinicId);

        try {
            if (exercisesCursor != null && exercisesCursor.moveToFirst()) {
                fetchedExercises = new ArrayList<Exercise>(exercisesCursor.getCount());

                do {
                    Clinic fetchedClinic = clinicDetailsExtractor.extractClinicDetails(exercisesCursor);
                    // The therapist lookup is repeated for every row with the same therapistId, so
                    // each exercise receives its own lookup result.
                    Therapist fetchedTherapist = new TherapistRepository().getTherapist(therapistId);
                    Exercise fetchedExercise = exerciseDetailsExtractor.extractExerciseDetails(exercisesCursor);
                    fetchedExercise.setClinic(fetchedClinic);
                    fetchedExercise.setAuthor(fetchedTherapist);
                    // A null therapist leaves authorId as the extractor set it, while the author
                    // itself is set to null.
                    if (fetchedTherapist != null) {
                        fetchedExercise.setAuthorId(fetchedTherapist.getTherapistId());
                    }
                    // clinicId is copied from the extracted clinic so the id and the linked clinic
                    // agree.
                    fetchedExercise.setClinicId(fetchedClinic.getId());
                    fetchedExercises.add(fetchedExercise);
                } while (exercisesCursor.moveToNext());
            }
        } finally {
            if (exercisesCursor != null) {
                exercisesCursor.close();
            }
        }

        return fetchedExercises;
    }
}
