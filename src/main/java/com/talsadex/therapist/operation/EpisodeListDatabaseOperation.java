/*
 * Loads the clinic's locally stored episodes and fills in each one's metrics and patient by
 * looking them up through the ids the episode carries. It returns the same list, now populated.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.MetricsRepository;
import com.talsadex.therapist.repository.PatientRepository;

import java.util.List;

public class EpisodeListDatabaseOperation extends Operation<List<Episode>> {
    private String clinicId;
    private EpisodeRepository episodeRepository;
    private MetricsRepository metricsRepository;
    private PatientRepository patientRepository;
    private Context context;

    public EpisodeListDatabaseOperation(
            Context context, String clinicId,
            EpisodeRepository episodeRepository,
            MetricsRepository metricsRepository,
            PatientRepository patientRepository
    ) {
        super();
        this.clinicId = clinicId;
        this.episodeRepository = episodeRepository;
        this.metricsRepository = metricsRepository;
        this.patientRepository = patientRepository;
        this.context = context;
    }

    @Override
    public List<Episode> performOperation() {
        List<Episode> depopulatedEpisodes = episodeRepository.getLocalEpisodes(clinicId);
        for (Episode episode : depopulatedEpisodes) {
            // Metrics are looked up by the episode's metricsId and the patient by its patientId,
            // so each episode costs two extra lookups.
            episode.setEpisodeMetrics(MetricsRepository.getMetricsById(episode.getMetricsId()));
            episode.setPatient(patientRepository.getPatientById(episode.getPatientId()));
        }

        return depopulatedEpisodes;
    }
}
