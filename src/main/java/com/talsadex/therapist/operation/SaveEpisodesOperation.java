/*
 * Reconciles locally stored episodes with a freshly received list inside one database transaction.
 * It loads the local episodes the current user sees, archives each local episode whose episodeId
 * is absent from the new list, then saves every episode in the new list through an EpisodeManager.
 * The transaction is ended in finally, so it is closed even if a lookup or save throws.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.utility.AssociateUtil;

import java.util.List;

public class SaveEpisodesOperation extends Operation<Void> {
    private Context context;
    private ClinicManager clinicManager;
    private EpisodeRepository episodeRepository;
    private List<Episode> episodeArray;

    public SaveEpisodesOperation(
            Context context,
            ClinicManager clinicManager,
            EpisodeRepository episodeRepository,
            List<Episode> episodeArray
    ) {
        this.context = context;
        this.clinicManager = clinicManager;
        this.episodeRepository = episodeRepository;
        this.episodeArray = episodeArray;
    }


    @Override
    public Void performOperation() {

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        sqLiteImplementation.beginTransaction();
        try {

        EpisodeManager episodeManager = new EpisodeManager(context);
        boolean isExist = false;
        // The query store is built from the current clinic and therapist ids as they are when this
        // runs.
        QueryStore queryStore = new QueryStore(clinicManager.getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId());
        List<Episode> sortedEpisodes;

        // The local set depends on role and sort option: associates get episodes by therapist id,
        // others get the default query, re-sorted by composite when that option is chosen. Order
        // changes only the archiving sequence, not which episodes are archived.
        if (AssociateUtil.isAssociate()) {
            sortedEpisodes = episodeRepository.getEpisodesForAssociate(TherapistManager.getSharedInstance().getCurrentTherapistId());
        } else if (episodeManager.isCompositeSortOption(UsageDataManager.getSharedInstance().getEpisodeSortOption())) {
            sortedEpisodes = episodeManager.sortEpisodesOnComposite(episodeRepository.getSortedEpisodes(queryStore.getDefaultQuery(null)));
        } else {
            sortedEpisodes = episodeRepository.getSortedEpisodes(queryStore.getDefaultQuery(null));
        }

        // Archive local episodes that are no longer in the new list
        for (Episode episode : sortedEpisodes) {

            // isExist starts true and turns false on the first id match, so true here means the
            // local episode is missing from the new list. Example: local A and B with new B and C
            // archives only A.
            isExist = true;
            for (int j = 0; j < episodeArray.size(); j++) {
                if (episodeArray.get(j).getEpisodeId().equals(episode.getEpisodeId())) {
                    isExist = false;
                    break;
                }
            }
            if (isExist) {
                episodeManager.archiveEpisode(episode);
            }

        }

        // Every incoming episode is saved after archiving finishes, including ones already stored
        // locally.
        for (int i = 0; i < episodeArray.size(); i++) {
            episodeManager.saveEpisode(episodeArray.get(i));
        }
        } finally {
            sqLiteImplementation.endTransaction();
        }
        return null;
    }

}
