/*
 * Delegates a patient-tab episode search straight to
 * EpisodeRepository.searchEpisodesForPatientTab. It passes the patient name, clinic id, current
 * therapist id and search criteria given to the constructor, and returns the repository's list
 * unchanged.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.SearchEpisode;
import com.talsadex.therapist.repository.EpisodeRepository;

import java.util.List;

public class SearchEpisodeForPatientTabOperation extends Operation<List<Episode>> {

    private String patientName;
    private String clinicId;
    private String currentTherapistId;
    private SearchEpisode searchEpisode;
    private EpisodeRepository episodeRepository;
    private Context context;

    public SearchEpisodeForPatientTabOperation(Context context, String patientName, String clinicId, String currentTherapistId,
            EpisodeRepository episodeRepository, SearchEpisode searchEpisode) {
        this.patientName = patientName;
        this.clinicId = clinicId;
        this.currentTherapistId = currentTherapistId;
        this.searchEpisode = searchEpisode;
        this.episodeRepository = episodeRepository;
        this.context = context;
    }


    /**
     * Unlike SearchEpisodeOperation, no cursor is read here, because the repository returns
     * finished Episode objects. The stored context is not used by this method.
     */
    @Override
    public List<Episode> performOperation() {
        return episodeRepository.searchEpisodesForPatientTab(patientName, clinicId, currentTherapistId, searchEpisode);
    }
}
