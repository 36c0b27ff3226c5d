/*
 * Stores and reads EpisodeMetrics rows through the shared SQLite implementation. saveMetric keeps
 * rows keyed by episodeId: it updates the first match or inserts when there is none.
 * getMetricsById looks a row up by its identifier column, and clearTable empties the table.
 */
package com.talsadex.therapist.repository;

import android.content.Context;
import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.EpisodeMetrics;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MetricsRepository extends BaseRepository{

    private static final String KEY_ID = "identifier";
    private static final String KEY_EPISODE_ID = "episodeId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private Context context;

    public MetricsRepository (Context context){
        this.context = context;
    }

    /**
     * Upsert keyed on episodeId. When a row matches, the incoming object first takes the stored
     * identifier, then the stored object takes the incoming values and is updated. With no match,
     * or a null list, a new row is inserted. The result is the status returned by the SQLite
     * implementation.
     */
    public boolean saveMetric(EpisodeMetrics episodeMetrics){
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_EPISODE_ID + "=" + sqlLiteral(episodeMetrics.getEpisodeId()));
        List<Object> savedEpisodeMetrics = sqLiteImplementation.getObjectsFromClassWithClauses(EpisodeMetrics.class, queryStrings);
        if (savedEpisodeMetrics != null && !savedEpisodeMetrics.isEmpty()){
            EpisodeMetrics existingEpisodeMetrics = (EpisodeMetrics) savedEpisodeMetrics.get(0);
            episodeMetrics.setIdentifier(existingEpisodeMetrics.getIdentifier());
            existingEpisodeMetrics.copy(episodeMetrics);
            status = sqLiteImplementation.updateObject(existingEpisodeMetrics);
        }else{
            status = sqLiteImplementation.saveObject(episodeMetrics);
        }
        return status;
    }

    public static EpisodeMetrics getMetricsById(int id){
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        // The int is written as a quoted text literal, so id 7 gives identifier='7'. No escaping
        // is needed because an int's text holds only digits and a minus sign.
        queryStrings.add(KEY_ID + "=" + "'" + id + "'");
        List<Object> savedEpisodeMetrics = sqLiteImplementation.getObjectsFromClassWithClauses(EpisodeMetrics.class, queryStrings);
        // Returns the first match, or null when the list is null or empty.
        if (savedEpisodeMetrics != null && !savedEpisodeMetrics.isEmpty()){
            return (EpisodeMetrics) savedEpisodeMetrics.get(0);
        }else{
            return null;
        }
    }

    public static void clearTable() {
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("EpisodeMetrics");
    }

}
