/*
 * Copies the current row of a cursor into a new Exercise, looking up every column by name inline
 * and converting integer flags to booleans and the stills text to an array. The cursor must
 * already be on a row; it is neither moved nor closed here.
 */
package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.model.Exercise;

/**
 * Class extracts exercise details from the application database.
 */
public class ExerciseDetailsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from an exercise record for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Exercise found in parameter cursor.
     */
    public Exercise extractExerciseDetails(Cursor cursor) {
        Exercise exercise = new Exercise();

        // Several names differ from the field they fill, such as exerciseName and
        // exerciseThumbnail, so the query must return columns under exactly these names or
        // getColumnIndex yields -1.
        exercise.setExerciseId(cursor.getString(cursor.getColumnIndex("exerciseId")));
        exercise.setIdentifier(cursor.getInt(cursor.getColumnIndex("identifier")));
        exercise.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        exercise.setEdited(cursor.getLong(cursor.getColumnIndex("edited")));
        exercise.setName(cursor.getString(cursor.getColumnIndex("exerciseName")));
        exercise.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        exercise.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
        exercise.setInstructions(cursor.getString(cursor.getColumnIndex("instructions")));
        exercise.setCuesAndTips(cursor.getString(cursor.getColumnIndex("cuesAndTips")));
        exercise.setOverviewVideo(cursor.getString(cursor.getColumnIndex("overviewVideo")));
        exercise.setExerciseVideo(cursor.getString(cursor.getColumnIndex("exerciseVideo")));
        exercise.setAnnouncement(cursor.getString(cursor.getColumnIndex("announcement")));
        // buildArray splits stills on commas without trimming: "a.jpg,b.jpg" gives two elements,
        // while null or empty text gives a null array.
        exercise.setStills(buildArray(cursor.getString(cursor.getColumnIndex("stills"))));
        exercise.setThumbnail(cursor.getString(cursor.getColumnIndex("exerciseThumbnail")));
        exercise.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("exerciseThumbnailUrl")));
        // Each boolean column from here on treats any nonzero integer as true and zero as false.
        exercise.setArchived(cursor.getInt(cursor.getColumnIndex("archived")) != 0);
        exercise.setComplete(cursor.getInt(cursor.getColumnIndex("complete")) != 0);
        exercise.setMarkedForDeletion(cursor.getInt(cursor.getColumnIndex("markedForDeletion")) != 0);
        exercise.setQuantityType(cursor.getString(cursor.getColumnIndex("quantityType")));
        exercise.setTalsaDex(cursor.getInt(cursor.getColumnIndex("talsaDex")) != 0);
        exercise.setShared(cursor.getInt(cursor.getColumnIndex("shared")) != 0);
        // The three counts below are read as ints, whatever quantityType holds.
        exercise.setSets(cursor.getInt(cursor.getColumnIndex("sets")));
        exercise.setRepetitions(cursor.getInt(cursor.getColumnIndex("repetitions")));
        exercise.setSecondsPerRep(cursor.getInt(cursor.getColumnIndex("secondsPerRep")));
        exercise.setPrivateFlag(cursor.getInt(cursor.getColumnIndex("privateFlag")) != 0);
        exercise.setReportOnly(cursor.getInt(cursor.getColumnIndex("reportOnly")) != 0);

        // Every field comes from this one row; no other table is queried.
        return exercise;
    }
}
