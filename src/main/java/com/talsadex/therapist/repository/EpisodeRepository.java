/*
 * Stores and queries Episode rows. Saving works as an insert-or-update keyed on episodeId, after
 * the ids of the nested clinic, metrics and patient are copied into flat columns that the queries
 * filter and join on. Reads either pass lists of equality clauses to the SQLite helper or build
 * raw SQL joining Patient, Clinic, EpisodeMetrics and related tables. Therapist membership is
 * tested with instr on a "__"-wrapped therapistIds column. Episodes where the user is an associate
 * are found in memory by loading unarchived episodes and scanning each one's associates.
 */
package com.talsadex.therapist.repository;

import android.content.Context;
import android.database.Cursor;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.SearchEpisode;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class EpisodeRepository extends BaseRepository {
	private static final String KEY_EPISODE_ID = "episodeId";
	private static final String KEY_CLINIC_ID = "clinicId";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_ARCHIVED = "archived";

	private Context context;

	public EpisodeRepository(Context context) {
		this.context = context;
	}

	/**
	 * Returns the stored episodes whose clinicId equals the argument, archived ones included; the
	 * untyped lookup result is cast to a typed list.
	 */
	public List<Episode> getLocalEpisodes(String selectedClinicId) {
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<String> selectionFilter = new ArrayList<String>();
		selectionFilter.add(KEY_CLINIC_ID + "='" + escapeSqlLiteral(selectedClinicId) + "'");
		List<Episode> episodeList = (List<Episode>) (List) sqLiteImplementation.getObjectsFromClassWithClauses(Episode.class, selectionFilter);
		return episodeList;
	}

	/**
	 * Saves each episode in turn through saveEpisode; the boolean results are not collected, and a
	 * false result does not stop the loop.
	 */
	public void saveEpisodes(List<Episode> episodes) {
		for (Episode episode : episodes) {
			saveEpisode(episode);
		}
	}

	public boolean saveEpisode(Episode episode) {
		boolean success;
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		// Copies nested ids into the flat columns used elsewhere, e.g. clinicId for the clinic
		// filters and metricsId for the EpisodeMetrics join.
		if(episode.getClinic() != null)
		{
			episode.setClinicId(episode.getClinic().getId());
		}
		
		if (episode.getEpisodeMetrics() != null) {
			episode.setMetricsId(episode.getEpisodeMetrics().getIdentifier());
		}
		
		// Unlike clinic and metrics, the patient is read without a null check, so an episode must
		// carry a patient or this throws NullPointerException.
		episode.setPatientId(episode.getPatient().getId());

		List<String> selectionFilter = new ArrayList<String>();
		selectionFilter.add(KEY_EPISODE_ID + "='" + escapeSqlLiteral(episode.getEpisodeId()) + "'");
		List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Episode.class, selectionFilter);
		// A null or empty result means no stored episode has this episodeId, so the episode is
		// inserted.
		if (objects == null || objects.isEmpty()) {
			success = sqLiteImplementation.saveObject(episode);
		} else {
			Episode existingEpisode = (Episode) objects.get(0);
			// The identifier is set before copy, so the caller's episode and the updated row share
			// the stored identifier.
			episode.setIdentifier(existingEpisode.getIdentifier());
			existingEpisode.copy(episode);
			
			success = sqLiteImplementation.updateObject(existingEpisode);
		}
		return success;
	}
	
	/**
	 * Runs the SQL text unchanged; the caller builds and escapes it and must close the returned
	 * Cursor.
	 */
	public Cursor getCursor(String sql)
	{
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		return sqLiteImplementation.rawQuery(sql);
	}

	/**
	 * Returns the first episode with this episodeId, or null when none is stored.
	 */
	public Episode getEpisode(String episodeId) {
		List<String> selectionFilter = new ArrayList<String>();
		selectionFilter.add(KEY_EPISODE_ID + " = '" + escapeSqlLiteral(episodeId) + "'");

		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Episode.class, selectionFilter);

		if (objects == null || objects.size() < 1) {
			return null;
		}
		return (Episode) objects.get(0);
	}

	/**
	 * The query is run as given, so any ordering or filtering comes from the caller's text; each
	 * returned object is cast into a typed list in the order returned.
	 */
	public List<Episode> getSortedEpisodes(String query) {
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<Episode> episodeList = new ArrayList<Episode>();
		List<Object> episodes = sqLiteImplementation.rawGetQuery(Episode.class, query);
	
		for(int i = 0; i < episodes.size(); i++)
		{
			episodeList.add((Episode) episodes.get(i));
		}
		return episodeList;
	}

	public List<Episode> getAllEpisodesOfSelectedClinic(String selectedClinicId, String userClinicProfessionalId) {
		// therapistIds holds the ids joined by "__", so both sides are wrapped in "__" and only a
		// whole id matches; e.g. id 12 does not pass when therapistIds holds 312. The inner join
		// drops episodes without a metrics row.
		String query = "SELECT * FROM Episode INNER JOIN EpisodeMetrics, Patient ON Episode.metricsId = EpisodeMetrics.identifier"
				+ " AND Episode.patientId = Patient.patientId WHERE clinicId = '"
				+ escapeSqlLiteral(selectedClinicId)
				+ "' AND instr('__' || therapistIds || '__', '__" + escapeSqlLiteral(userClinicProfessionalId) +"__') AND Episode.archived = 0";
		
		List<Episode> episodeList = new ArrayList<Episode>();
		List<Object> episodes = IHHTherapistApplication.getSqLiteImplementation().rawGetQuery(Episode.class, query);
		for(int i = 0; i < episodes.size(); i++)
		{
			episodeList.add((Episode) episodes.get(i));
		}
		
		// Associate episodes of the selected clinic are appended, skipping ones already found above.
		for (Episode associateEpisode : getEpisodesForAssociate(userClinicProfessionalId)) {
			// String.valueOf turns null into the text null, so a null clinic id on either side
			// does not throw; two nulls compare equal.
			if (!String.valueOf(selectedClinicId).equals(String.valueOf(associateEpisode.getClinicId()))) {
				continue;
			}
			boolean alreadyListed = false;
			for (Episode listed : episodeList) {
				// An associate episode with a null episodeId never matches here and is always
				// appended.
				if (associateEpisode.getEpisodeId() != null && associateEpisode.getEpisodeId().equals(listed.getEpisodeId())) {
					alreadyListed = true;
					break;
				}
			}
			if (!alreadyListed) {
				episodeList.add(associateEpisode);
			}
		}
		return episodeList;
	}

    /**
     * Returns unarchived episodes whose patient is not a lead and where some associate's
     * clinicProfessionalId equals the argument; the result is empty, never null.
     */
    public List<Episode> getEpisodesForAssociate(String userClinicProfessionalId) {
        List<Episode> episodesForAssociate = new ArrayList<Episode>();
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> selectionFilter = new ArrayList<String>();
        // The filter holds only the archived clause, with no clinic condition, so every unarchived
        // episode is loaded and checked in memory.
        selectionFilter.add(KEY_ARCHIVED + "=0");
        
        List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Episode.class, selectionFilter, null);
        if (objects == null || objects.size() < 1) {
            return episodesForAssociate;
        }else{
            for(int i = 0; i < objects.size(); i++){
                Episode episode = (Episode) objects.get(i);
                // Episodes with no patient, or with a lead patient, are skipped.
                if(episode.getPatient() == null || episode.getPatient().isLead()){
                    continue;
                }
                boolean associateAvailable = false;
                if(episode.getAssociates() != null){
                    for(Associate associate : episode.getAssociates()){
                        // Associates with a null clinicProfessionalId are ignored, and a null
                        // argument matches none, so a null id gives an empty result.
                        if(associate.getClinicProfessionalId() != null && associate.getClinicProfessionalId().equals(userClinicProfessionalId)){
                            associateAvailable = true;
                        }
                    }
                }
                if(associateAvailable){
                    episodesForAssociate.add((Episode) objects.get(i));
                }
            }
            return episodesForAssociate;
        }
    }

	public List<Episode> getEpisodesForPatient(String selectedClinicId, String lead, Boolean selectionFilter) {
		List<Episode> episodesForPatient = new ArrayList<Episode>();
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		List<String> selectionFilterList = new ArrayList<String>();
		// Rows must match the clinic, be unarchived and have a patientId equal to the lead
		// argument.
		selectionFilterList.add("clinicId = '" + escapeSqlLiteral(selectedClinicId) + "'");
		selectionFilterList.add(KEY_ARCHIVED + "=0");
		selectionFilterList.add("patientId = '" + escapeSqlLiteral(lead) + "'");
		List<Object> objects = sqLiteImplementation.getObjectsFromClassWithClauses(Episode.class, selectionFilterList);
		if (objects == null || objects.size() < 1) {
			return episodesForPatient;
		}else{
			for(int i = 0; i < objects.size(); i++){
				Episode episode = (Episode) objects.get(i);
				if(episode.getPatient() == null){
					continue;
				}
				// selectionFilter has three states: null keeps every episode, true keeps only
				// those with a lead patient, and false keeps only those without one; episodes with
				// no patient were skipped above.
				if(selectionFilter == null || selectionFilter == true ){
					if(selectionFilter == null){
						episodesForPatient.add((Episode) objects.get(i));
					}else if(selectionFilter){
						if(episode.getPatient().isLead()){
							episodesForPatient.add((Episode) objects.get(i));
						}
					}
				}else if(selectionFilter != true){
					if(!episode.getPatient().isLead()){
						episodesForPatient.add((Episode) objects.get(i));
					}
				}
			}
			return episodesForPatient;
		}
	}
	/**
	 * Returns an open Cursor over the joined rows for the user's unarchived episodes in one clinic
	 * whose patient's first or last name starts with the search text.
	 */
	public Cursor searchEpisodes(String searchText, String selectedClinicId, String userCPId, SearchEpisode filter) {
		// Double single quotes so the search text stays inside the SQL string literal
		String escapedSearchText = searchText == null ? null : searchText.replace("'", "''");
		// Both ids are escaped in place, so the parameters hold the quoted-safe text from here on.
		selectedClinicId = escapeSqlLiteral(selectedClinicId);
		userCPId = escapeSqlLiteral(userCPId);
		String query = "";
		// The two branches build the same query except for Patient.lead = 1 or 0, chosen by
		// filter.isLead().
		if (filter.isLead()) {
			// The aliases separate columns that share a name across the joined tables, such as
			// edited, firstName and description. Inner joins drop episodes missing a patient,
			// clinic, metrics, measure summary or type row. Person is left joined, so a patient
			// without a Person still appears. The name test is a prefix match, e.g. search text Jo
			// matches John and Jones. getSearchClause is appended unchanged after the closing
			// parenthesis, so it must be text that can follow the WHERE conditions.
			query = "SELECT *, Clinic.edited as clinicEdited, Clinic.thumbnail as clinicThumbnail, Clinic.thumbnailUrl as clinicThumbnailUrl,"
					+ " Patient.created as patientCreated, Patient.edited as patientEdited, "
					+ "Patient.firstName as patientFirstName, Patient.lastName as patientLastName, MeasureSummary.objectId as measureSummaryId,"
					+ " EpisodeOfCareType.objectId as typeId, Episode.description as episodeDescription, EpisodeOfCareType.description as typeDescription"
                    + " FROM Episode INNER JOIN Patient, Clinic,"
					+ " EpisodeMetrics, MeasureSummary, EpisodeOfCareType ON Episode.patientId = Patient.patientId AND Episode.clinicId = Clinic.clinicId"
					+ " AND Episode.metricsId = EpisodeMetrics.identifier AND Episode.measureSummary = MeasureSummary.identifier AND "
					+ "Episode.type = EpisodeOfCareType.identifier "
					+ "LEFT JOIN Person ON Patient.person = Person.identifier "
					+ "WHERE Episode.clinicId = '"
					+ selectedClinicId
					+ "' AND instr('__' || therapistIds || '__', '__"
					+ userCPId
					+ "__') AND Patient.lead = 1 AND Episode.archived = 0 AND (Patient.firstName LIKE '"
					+ escapedSearchText
					+ "%' OR Patient.lastName LIKE '"
					+ escapedSearchText
					+ "%') "
					+ filter.getSearchClause();
		} else {
			query = "SELECT *, Clinic.edited as clinicEdited, Clinic.thumbnail as clinicThumbnail, Clinic.thumbnailUrl as clinicThumbnailUrl,"
					+ " Patient.created as patientCreated, Patient.edited as patientEdited, "
					+ "Patient.firstName as patientFirstName, Patient.lastName as patientLastName, MeasureSummary.objectId as measureSummaryId,"
					+ " EpisodeOfCareType.objectId as typeId, Episode.description as episodeDescription, EpisodeOfCareType.description as typeDescription"
                    + " FROM Episode INNER JOIN Patient, Clinic,"
					+ " EpisodeMetrics, MeasureSummary, EpisodeOfCareType ON Episode.patientId = Patient.patientId AND Episode.clinicId = Clinic.clinicId"
					+ " AND Episode.metricsId = EpisodeMetrics.identifier AND Episode.measureSummary = MeasureSummary.identifier AND "
					+ "Episode.type = EpisodeOfCareType.identifier "
					+ "LEFT JOIN Person ON Patient.person = Person.identifier "
					+ "WHERE Episode.clinicId = '"
					+ selectedClinicId
					+ "' AND instr('__' || therapistIds || '__', '__"
					+ userCPId
					+ "__') AND Patient.lead = 0 AND Episode.archived = 0 AND (Patient.firstName LIKE '"
					+ escapedSearchText
					+ "%' OR Patient.lastName LIKE '"
					+ escapedSearchText
					+ "%') "
					+ filter.getSearchClause();
		}
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		// The open Cursor goes to the caller, who must close it.
		return sqLiteImplementation.rawQuery(query);
	}

	/**
	 * Runs the same query as searchEpisodes but has rawGetQuery map the rows to Episode objects
	 * instead of returning a Cursor.
	 */
	public List<Episode> searchEpisodesForPatientTab(String searchText,String selectedClinicId, String userCPId, SearchEpisode filter) {
		// Double single quotes so the search text stays inside the SQL string literal
		String escapedSearchText = searchText == null ? null : searchText.replace("'", "''");
		selectedClinicId = escapeSqlLiteral(selectedClinicId);
		userCPId = escapeSqlLiteral(userCPId);
		String query = "";
		// Both branches match those in searchEpisodes exactly and differ only in Patient.lead.
		if (filter.isLead()) {
			query = "SELECT *, Clinic.edited as clinicEdited, Clinic.thumbnail as clinicThumbnail, Clinic.thumbnailUrl as clinicThumbnailUrl,"
					+ " Patient.created as patientCreated, Patient.edited as patientEdited, "
					+ "Patient.firstName as patientFirstName, Patient.lastName as patientLastName, MeasureSummary.objectId as measureSummaryId,"
					+ " EpisodeOfCareType.objectId as typeId, Episode.description as episodeDescription, EpisodeOfCareType.description as typeDescription"
                    + " FROM Episode INNER JOIN Patient, Clinic,"
					+ " EpisodeMetrics, MeasureSummary, EpisodeOfCareType ON Episode.patientId = Patient.patientId AND Episode.clinicId = Clinic.clinicId"
					+ " AND Episode.metricsId = EpisodeMetrics.identifier AND Episode.measureSummary = MeasureSummary.identifier AND "
					+ "Episode.type = EpisodeOfCareType.identifier "
					+ "LEFT JOIN Person ON Patient.person = Person.identifier "
					+ "WHERE Episode.clinicId = '"
					+ selectedClinicId
					+ "' AND instr('__' || therapistIds || '__', '__"
					+ userCPId
					+ "__') AND Patient.lead = 1 AND Episode.archived = 0 AND (Patient.firstName LIKE '"
					+ escapedSearchText
					+ "%' OR Patient.lastName LIKE '"
					+ escapedSearchText
					+ "%') "
					+ filter.getSearchClause();
		} else {
			query = "SELECT *, Clinic.edited as clinicEdited, Clinic.thumbnail as clinicThumbnail, Clinic.thumbnailUrl as clinicThumbnailUrl,"
					+ " Patient.created as patientCreated, Patient.edited as patientEdited, "
					+ "Patient.firstName as patientFirstName, Patient.lastName as patientLastName, MeasureSummary.objectId as measureSummaryId,"
					+ " EpisodeOfCareType.objectId as typeId, Episode.description as episodeDescription, EpisodeOfCareType.description as typeDescription"
                    + " FROM Episode INNER JOIN Patient, Clinic,"
					+ " EpisodeMetrics, MeasureSummary, EpisodeOfCareType ON Episode.patientId = Patient.patientId AND Episode.clinicId = Clinic.clinicId"
					+ " AND Episode.metricsId = EpisodeMetrics.identifier AND Episode.measureSummary = MeasureSummary.identifier AND "
					+ "Episode.type = EpisodeOfCareType.identifier "
					+ "LEFT JOIN Person ON Patient.person = Person.identifier "
					+ "WHERE Episode.clinicId = '"
					+ selectedClinicId
					+ "' AND instr('__' || therapistIds || '__', '__"
					+ userCPId
					+ "__') AND Patient.lead = 0 AND Episode.archived = 0 AND (Patient.firstName LIKE '"
					+ escapedSearchText
					+ "%' OR Patient.lastName LIKE '"
					+ escapedSearchText
					+ "%') "
					+ filter.getSearchClause();
		}
		SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
		
		List<Episode> episodeList = new ArrayList<Episode>();
		List<Object> episodes = sqLiteImplementation.rawGetQuery(Episode.class, query);
		
		for(int i = 0; i < episodes.size(); i++)
		{
			episodeList.add((Episode) episodes.get(i));
		}
		
		return episodeList;
	}	

	/**
	 * Filters the associate episodes in memory by patient name prefix; unlike the SQL searches
	 * there is no clinic or therapist condition.
	 */
	public List<Episode> searchEpisodesForAssociate(String searchText, String userClinicProfessionalId) {
	    List<Episode> episodeList = getEpisodesForAssociate(userClinicProfessionalId);
	    List<Episode> filteredEpisodeList = new ArrayList<Episode>();
	    for(Episode episode : episodeList){
	        if(isPatientNameMatching(searchText, episode.getPatient())){
	            filteredEpisodeList.add(episode);
	        }
	    }
	    return filteredEpisodeList;
    }

    /**
     * Lowercases both sides with the default locale, so the match ignores case. searchText and
     * both patient names must be non-null or this throws NullPointerException. An empty searchText
     * matches every patient.
     */
    private boolean isPatientNameMatching(String searchText, Patient patient) {
        return patient.getFirstName().toLowerCase().startsWith(searchText.toLowerCase()) || patient.getLastName().toLowerCase().startsWith(searchText.toLowerCase());
    }

    public boolean isEpisodeTableEmpty() {
		return IHHTherapistApplication.getSqLiteImplementation().isTableEmpty("Episode");
	}
	
	/**
	 * Removes every Episode row regardless of clinic or archive state.
	 */
	public static void clearTable() {
		IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Episode");
	}

	/**
	 * Doubles single quotes so the value stays inside the literal, e.g. O'Neil becomes O''Neil;
	 * null becomes the text null.
	 */
	private static String escapeSqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

}
