/*
 * Runs an episode search through EpisodeRepository and turns each row of the returned joined
 * cursor into a populated Episode. The extractors are created once in the constructor and reused
 * for every row, reading the episode, metrics, patient, person and care-group columns. Private
 * helpers read the clinic columns and the ids used for the measure summary and episode-of-care
 * type lookups. The parts are then wired onto the episode, and the cursor is closed after the last
 * row.
 */
package com.talsadex.therapist.operation;

import android.content.Context;
import android.database.Cursor;

import com.talsadex.therapist.model.CareGroup;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeMetrics;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.SearchEpisode;
import com.talsadex.therapist.operation.extractor.CareGroupsListExtractor;
import com.talsadex.therapist.operation.extractor.EpisodeDetailsExtractor;
import com.talsadex.therapist.operation.extractor.EpisodeMetricsExtractor;
import com.talsadex.therapist.operation.extractor.PatientDetailsExtractor;
import com.talsadex.therapist.operation.extractor.PersonDetailsExtractor;
import com.talsadex.therapist.repository.EpisodeOfCareTypeRepository;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.MeasureSummaryRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchEpisodeOperation extends Operation<List<Episode>> {

    private String patientName;
    private String clinicId;
    private String currentTherapistId;
    private SearchEpisode searchEpisode;
    private EpisodeRepository episodeRepository;
    private Context context;

    private EpisodeDetailsExtractor episodeDetailsExtractor;
    private EpisodeMetricsExtractor episodeMetricsExtractor;
    private PatientDetailsExtractor patientDetailsExtractor;
    private PersonDetailsExtractor personDetailsExtractor;
    private CareGroupsListExtractor careGroupsListExtractor;

    public SearchEpisodeOperation(Context context, String patientName, String clinicId, String currentTherapistId,
            EpisodeRepository episodeRepository, SearchEpisode searchEpisode) {
        this.patientName = patientName;
        this.clinicId = clinicId;
        this.currentTherapistId = currentTherapistId;
        this.searchEpisode = searchEpisode;
        this.episodeRepository = episodeRepository;
        this.context = context;

        episodeDetailsExtractor = new EpisodeDetailsExtractor();
        episodeMetricsExtractor = new EpisodeMetricsExtractor();
        patientDetailsExtractor = new PatientDetailsExtractor();
        personDetailsExtractor = new PersonDetailsExtractor();
        careGroupsListExtractor = new CareGroupsListExtractor();
    }

    @Override
    public List<Episode> performOperation() {
        Cursor dataCursor = episodeRepository.searchEpisodes(patientName, clinicId, currentTherapistId, searchEpisode);
        List<Episode> episodeList = new ArrayList<>();
        // A null cursor or one with no rows yields an empty list. Otherwise the do/while visits
        // each row once, starting from the first.
        if ((null != dataCursor) && (dataCursor.moveToFirst())) {
            do {
                Clinic clinic = extractClinicDetails(dataCursor);
                EpisodeMetrics episodeMetrics = episodeMetricsExtractor.extractEpisodeMetrics(dataCursor);
            	Patient patient = patientDetailsExtractor.extractPatientDetails(dataCursor);
                Episode episode = episodeDetailsExtractor.extractEpisodeDetails(dataCursor);
                Person person = personDetailsExtractor.extractPersonDetails(dataCursor);
                List<CareGroup> careGroupList = careGroupsListExtractor.extractCareGroupsList(dataCursor);

                // Care groups are set only when the extractor returns a non-empty list; otherwise
                // the episode keeps the care-group value it was extracted with.
                if ((null != careGroupList) && (!careGroupList.isEmpty()))
                    episode.setCareGroups(careGroupList);

                // SELECT * gives one "identifier" column per joined table and getColumnIndex
                // answers with the last one (Person's). Episode's columns come first; the metrics
                // row is the one the episode's metricsId joined.
                episode.setIdentifier(dataCursor.getInt(Arrays.asList(dataCursor.getColumnNames()).indexOf("identifier")));
                // The metrics row is the one joined by the episode's metricsId, so that id is
                // copied as the metrics identifier instead of being read from the shared
                // "identifier" column.
                episodeMetrics.setIdentifier(episode.getMetricsId());
                episode.setClinic(clinic);
                episode.setEpisodeMetrics(episodeMetrics);
                episode.setPatient(patient);
            	// This relies on setPatient having run just above. A person extracted with a null
            	// personId is stored on the patient as null rather than as an object with empty
            	// fields.
            	episode.getPatient().setPerson(person.getPersonId() == null ? null : person);
                // Measure summary and episode type are resolved by id through static repository
                // lookups, so each row makes two lookups beyond the search query.
                episode.setMeasureSummary(MeasureSummaryRepository.getMeasureSummaryById(extractMeasureSummaryId(dataCursor)));
            	episode.setType(EpisodeOfCareTypeRepository.getEpisodeOfCareTypeById(extractEpisodeOfCareTypeId(dataCursor)));

                episodeList.add(episode);
            } while (dataCursor.moveToNext());
        }
        if (null != dataCursor) {
            dataCursor.close();
        }
        return episodeList;
    }

    /**
     * Reads the clinic columns by name. getColumnIndex returns -1 for a missing name, so the
     * search result must provide the clinicId, clinicEdited, clinicThumbnail and
     * clinicThumbnailUrl columns.
     */
    private Clinic extractClinicDetails (Cursor dataCursor) {
        Clinic clinic = new Clinic();
        clinic.setId(dataCursor.getString(dataCursor.getColumnIndex("clinicId")));
        clinic.setEdited(dataCursor.getLong(dataCursor.getColumnIndex("clinicEdited")));
        clinic.setName(dataCursor.getString(dataCursor.getColumnIndex("name")));
        clinic.setEmail(dataCursor.getString(dataCursor.getColumnIndex("email")));
        clinic.setThumbnail(dataCursor.getString(dataCursor.getColumnIndex("clinicThumbnail")));
        clinic.setThumbnailUrl(dataCursor.getString(dataCursor.getColumnIndex("clinicThumbnailUrl")));
        return clinic;
    }

	/**
	 * Reads the row's measureSummaryId column, used as the key for
	 * MeasureSummaryRepository.getMeasureSummaryById.
	 */
	private String extractMeasureSummaryId(Cursor dataCursor) {
		return dataCursor.getString(dataCursor.getColumnIndex("measureSummaryId"));
	}

	/**
	 * Reads the row's typeId column, used as the key for
	 * EpisodeOfCareTypeRepository.getEpisodeOfCareTypeById.
	 */
	private String extractEpisodeOfCareTypeId(Cursor dataCursor) {
		return dataCursor.getString(dataCursor.getColumnIndex("typeId"));
	}

}
