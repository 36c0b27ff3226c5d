/*
 * Runs a caller-supplied query through the episode repository and turns each cursor row into an
 * Episode with its EpisodeMetrics and Patient attached. The three extract helpers read columns by
 * name from the same current row, so the query must return joined episode, metrics and patient
 * columns under the names used below. The cursor is closed in finally once it exists, and the
 * result is null rather than empty when the cursor is null or has no rows.
 */
package com.talsadex.therapist.operation;

import android.database.Cursor;

import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeMetrics;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.repository.EpisodeRepository;

import java.util.ArrayList;
import java.util.List;

public class FetchEpisodesOperation extends Operation<List<Episode>> {
    private EpisodeRepository episodeRepository;
    private String query;

    public FetchEpisodesOperation(String query, EpisodeRepository episodeRepository) {
        this.episodeRepository = episodeRepository;
        this.query = query;
    }

    @Override
    public List<Episode> performOperation() {
        // Stays null when there are no rows, so callers must handle a null list.
        List<Episode> episodes = null;
        Cursor episodesCursor = episodeRepository.getCursor(query);
        try {
            // moveToFirst returns false for an empty result, so an empty cursor skips the loop and
            // leaves episodes null.
            if (episodesCursor != null && episodesCursor.moveToFirst()) {
                // Capacity is sized to the row count so adding every row needs no regrowth.
                episodes = new ArrayList<>(episodesCursor.getCount());
                do {
                    // All three extracts read the current row, so they must all run before
                    // moveToNext advances the cursor.
                    EpisodeMetrics serverMetrics = extractEpisodeMetrics(episodesCursor);

                    Patient serverPatient = extractPatient(episodesCursor);

                    Episode serverEpisode = extractEpisode(episodesCursor);
                    serverEpisode.setEpisodeMetrics(serverMetrics);
                    serverEpisode.setPatient(serverPatient);
                    episodes.add(serverEpisode);

                } while (episodesCursor.moveToNext());
            }
        } finally {
            if (episodesCursor != null) {
                episodesCursor.close();
            }
        }
        return episodes;
    }

    private EpisodeMetrics extractEpisodeMetrics(Cursor episodesCursor) {
        EpisodeMetrics serverMetrics = new EpisodeMetrics();
        serverMetrics.setId(episodesCursor.getInt(getColumnIndexFromCursor("id", episodesCursor)));
        // Reads the same "identifier" column that the patient and episode extracts read, so all
        // three objects get the same value from one row.
        serverMetrics.setIdentifier(episodesCursor.getInt(getColumnIndexFromCursor("identifier", episodesCursor)));
        serverMetrics.setCompliance(episodesCursor.getString(getColumnIndexFromCursor("compliance", episodesCursor)));
        serverMetrics.setComposite(episodesCursor.getString(getColumnIndexFromCursor("composite", episodesCursor)));
        serverMetrics.setPain(episodesCursor.getString(getColumnIndexFromCursor("pain", episodesCursor)));
        serverMetrics.setPreWorkoutPain(episodesCursor.getString(getColumnIndexFromCursor("preWorkoutPain", episodesCursor)));
        serverMetrics.setRecovery(episodesCursor.getString(getColumnIndexFromCursor("recovery", episodesCursor)));
        serverMetrics.setSatisfaction(episodesCursor.getInt(getColumnIndexFromCursor("satisfaction", episodesCursor)));
        // Any nonzero stored integer counts as true: 0 gives false, while 1 or 2 give true.
        serverMetrics.setWithinGracePeriod(episodesCursor.getInt(getColumnIndexFromCursor("withinGracePeriod", episodesCursor)) == 0 ? false : true);
        serverMetrics.setEpisodeId(episodesCursor.getString(getColumnIndexFromCursor("episodeId", episodesCursor)));
        return serverMetrics;
    }

    private Patient extractPatient(Cursor episodesCursor) {
        Patient serverPatient = new Patient();
        serverPatient.setIdentifier(episodesCursor.getInt(getColumnIndexFromCursor("identifier", episodesCursor)));
        // The patient id comes from the "patientId" column, which the episode extract also reads
        // into its patientId.
        serverPatient.setId(episodesCursor.getString(getColumnIndexFromCursor("patientId", episodesCursor)));
        serverPatient.setCreated(episodesCursor.getLong(getColumnIndexFromCursor("created", episodesCursor)));
        serverPatient.setDateOfBirth(episodesCursor.getLong(getColumnIndexFromCursor("dateOfBirth", episodesCursor)));
        serverPatient.setEdited(episodesCursor.getLong(getColumnIndexFromCursor("edited", episodesCursor)));
        serverPatient.setFirstName(episodesCursor.getString(getColumnIndexFromCursor("firstName", episodesCursor)));
        serverPatient.setLastName(episodesCursor.getString(getColumnIndexFromCursor("lastName", episodesCursor)));
        serverPatient.setUserName(episodesCursor.getString(getColumnIndexFromCursor("username", episodesCursor)));
        serverPatient.setThumbnail(episodesCursor.getString(getColumnIndexFromCursor("thumbnail", episodesCursor)));
        serverPatient.setThumbnailUrl(episodesCursor.getString(getColumnIndexFromCursor("thumbnailUrl", episodesCursor)));
        return serverPatient;
    }

    private Episode extractEpisode(Cursor episodesCursor) {
        Episode serverEpisode = new Episode();
        serverEpisode.setIdentifier(episodesCursor.getInt(getColumnIndexFromCursor("identifier", episodesCursor)));
        serverEpisode.setEpisodeId(episodesCursor.getString(getColumnIndexFromCursor("episodeId", episodesCursor)));
        serverEpisode.setEdited(episodesCursor.getLong(getColumnIndexFromCursor("edited", episodesCursor)));
        serverEpisode.setCreated(episodesCursor.getLong(getColumnIndexFromCursor("created", episodesCursor)));
        serverEpisode.setBeginDate(episodesCursor.getLong(getColumnIndexFromCursor("beginDate", episodesCursor)));
        // Same rule as the grace period flag: only 0 means not archived.
        serverEpisode.setArchived(episodesCursor.getInt(getColumnIndexFromCursor("archived", episodesCursor)) == 0 ? false : true);
        serverEpisode.setDescription(episodesCursor.getString(getColumnIndexFromCursor("episodeDescription", episodesCursor)));
        serverEpisode.setClinicId(episodesCursor.getString(getColumnIndexFromCursor("clinicId", episodesCursor)));
        serverEpisode.setMetricsId(episodesCursor.getInt(getColumnIndexFromCursor("metricsId", episodesCursor)));
        serverEpisode.setPatientId(episodesCursor.getString(getColumnIndexFromCursor("patientId", episodesCursor)));
        return serverEpisode;
    }

    /**
     * getColumnIndex returns -1 when the name is not in the result set, and cursor getters do not
     * accept -1, so every name used here must be selected by the query.
     */
    private int getColumnIndexFromCursor(String columnName, Cursor cursor) {
        return cursor.getColumnIndex(columnName);
    }
}
