package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.model.EpisodeMetrics;

/**
 * Class extracts episode metrics data from the database.
 */
public class EpisodeMetricsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from episode metrics records for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Episode metrics found in parameter cursor.
     */
    public EpisodeMetrics extractEpisodeMetrics(Cursor cursor) {
        EpisodeMetrics episodeMetrics = new EpisodeMetrics();

        int columnIndex;

        // "id" and "identifier" are separate columns and are read into separate fields.
        columnIndex = getColumnIndexFromCursor("id", cursor);
        episodeMetrics.setId(cursor.getInt(columnIndex));

        columnIndex = getColumnIndexFromCursor("identifier", cursor);
        episodeMetrics.setIdentifier(cursor.getInt(columnIndex));

        // Compliance, composite, pain, pre-workout pain and recovery are kept as text, while
        // satisfaction is read as an int.
        columnIndex = getColumnIndexFromCursor("compliance", cursor);
        episodeMetrics.setCompliance(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("composite", cursor);
        episodeMetrics.setComposite(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("pain", cursor);
        episodeMetrics.setPain(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("preWorkoutPain", cursor);
        episodeMetrics.setPreWorkoutPain(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("recovery", cursor);
        episodeMetrics.setRecovery(cursor.getString(columnIndex));

        columnIndex = getColumnIndexFromCursor("satisfaction", cursor);
        episodeMetrics.setSatisfaction(cursor.getInt(columnIndex));

        columnIndex = getColumnIndexFromCursor("withinGracePeriod", cursor);
        // Any non-zero stored value sets withinGracePeriod to true.
        episodeMetrics.setWithinGracePeriod(cursor.getInt(columnIndex) != 0);

        columnIndex = getColumnIndexFromCursor("episodeId", cursor);
        episodeMetrics.setEpisodeId(cursor.getString(columnIndex));

        return episodeMetrics;
    }

    private int getColumnIndexFromCursor(String columnKey, Cursor cursor) {
        return cursor.getColumnIndex(columnKey);
    }
}
