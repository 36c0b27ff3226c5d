/*
 * Copies the current row of a cursor into a new Episode, resolving each column by name, turning
 * integer flags into booleans and JSON text into maps through Gson. The cursor must already sit on
 * a row; this code neither moves nor closes it, so the caller owns its position and lifetime.
 */
package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.google.gson.Gson;
import com.talsadex.therapist.model.Episode;

import java.util.HashMap;

/**
 * Class used to extract episode details from the application database.
 */
public class EpisodeDetailsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from episode records for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Episode found in parameter cursor.
     */
    public Episode extractEpisodeDetails(Cursor cursor) {
        Episode episode = new Episode();

        int columnIndex;

        // getColumnIndex gives -1 for a name missing from the query's projection, so each column
        // named below must be selected.
        columnIndex = getColumnIndexFromCursor("identifier", cursor);
        episode.setIdentifier(cursor.getInt(columnIndex));

        columnIndex = getColumnIndexFromCursor("episodeId", cursor);
        episode.setEpisodeId(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("beginDate", cursor);
        episode.setBeginDate(cursor.getLong(columnIndex));

        columnIndex = getColumnIndexFromCursor("created", cursor);
        episode.setCreated(cursor.getLong(columnIndex));

        columnIndex = getColumnIndexFromCursor("edited", cursor);
        episode.setEdited(cursor.getLong(columnIndex));

        columnIndex = getColumnIndexFromCursor("archived", cursor);
        // Any nonzero integer counts as archived, not only 1.
        episode.setArchived(cursor.getInt(columnIndex) != 0);

        columnIndex = getColumnIndexFromCursor("episodeDescription", cursor);
        episode.setDescription(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("clinicId", cursor);
        episode.setClinicId(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("metricsId", cursor);
        episode.setMetricsId(cursor.getInt(columnIndex));

        columnIndex = getColumnIndexFromCursor("patientId", cursor);
        episode.setPatientId(cursor.getString(columnIndex));

        Gson gson = new Gson();

        columnIndex = getColumnIndexFromCursor("customValues", cursor);
        // Null or empty text leaves customValues null instead of an empty map; with a raw HashMap
        // target Gson returns numbers as Double, so {"reps":3} yields 3.0.
        episode.setCustomValues(cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("") ? gson.fromJson(cursor.getString(columnIndex), HashMap.class) : null);

        columnIndex = getColumnIndexFromCursor("measureValues", cursor);
        // measureValues follows the same null-or-empty rule and the same Gson typing.
        episode.setMeasureValues(cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("") ? gson.fromJson(cursor.getString(columnIndex), HashMap.class) : null);

        return episode;
    }

    /**
     * Thin wrapper over getColumnIndex, kept private to this class.
     */
    private int getColumnIndexFromCursor(String columnKey, Cursor cursor) {
        return cursor.getColumnIndex(columnKey);
    }
}
