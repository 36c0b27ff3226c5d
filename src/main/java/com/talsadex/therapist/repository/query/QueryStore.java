/*
 * Builds SQLite query text for listing and searching a therapist's episodes, and ORDER BY
 * expressions for resources and exercises, by matching an option string against localized strings
 * from Resources. Episode templates carry the placeholder words currentClinicId and
 * currentTherapistId, which getReplacedQuery swaps for quoted literals of the ids given to the
 * constructor. As a result, every full episode query is limited to one clinic and one therapist
 * and leaves out archived episodes. The search methods return a SearchEpisode that holds only a
 * clause fragment and a lead flag, which the caller joins to its own query. The static methods
 * need no instance or ids.
 */
package com.talsadex.therapist.repository.query;

import android.content.res.Resources;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.SearchEpisode;

import java.util.ArrayList;
import java.util.Arrays;

public class QueryStore {

    /**
     * Bare sort expressions without the ORDER BY keyword, returned as they are by getResourceQuery
     * and getExerciseQuery. COLLATE NOCASE on created means created is compared as text.
     */
    private static final String RESOURCE_CREATED_OLDEST = "created COLLATE NOCASE",
            RESOURCE_CREATED_NEWEST = "created COLLATE NOCASE DESC",
            RESOURCE_DESCRIPTION_ASC = "title COLLATE NOCASE",
            RESOURCE_DESCRIPTION_DESC = "title COLLATE NOCASE DESC",
            RESOURCE_NAME_ASC = "name COLLATE NOCASE",
            RESOURCE_NAME_DESC = "name COLLATE NOCASE DESC",
            EXERCISE_CREATED_OLDEST = "created COLLATE NOCASE",
            EXERCISE_CREATED_NEWEST = "created COLLATE NOCASE DESC",
            EXERCISE_DESCRIPTION_ASC = "title COLLATE NOCASE",
            EXERCISE_DESCRIPTION_DESC = "title COLLATE NOCASE DESC",
            EXERCISE_NAME_ASC = "exerciseName COLLATE NOCASE",
            EXERCISE_NAME_DESC = "exerciseName COLLATE NOCASE DESC";

    /**
     * Placeholder words written into every episode template below. They must be declared above the
     * templates, because the templates concatenate them during field initialization.
     * getReplacedQuery later finds these exact, case-sensitive words and replaces them.
     */
    private String CURRENT_CLINIC_ID = "currentClinicId",
            CURRENT_THERAPIST_ID = "currentTherapistId";
    /**
     * instr() returns 0, which counts as false, unless the therapist id is one of the ids in the
     * therapistIds text. Both are wrapped in the "__" that joins those ids, so a whole id matches.
     */
    private String MOST_RECENT = "SELECT * FROM Episode INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0 ORDER BY Episode.created COLLATE NOCASE DESC";
    /**
     * The filter is the same as MOST_RECENT: the clinic, the therapist, not archived and not a
     * lead. Only the ORDER BY column and direction change, here and in the next three templates.
     */
    private String PATIENT_FIRST_NAME_ASC = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0 ORDER BY Patient.firstName COLLATE NOCASE";
    private String PATIENT_FIRST_NAME_DESC = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0 ORDER BY Patient.firstName COLLATE NOCASE DESC";
    private String PATIENT_LAST_NAME_ASC = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0 ORDER BY Patient.lastName COLLATE NOCASE";
    private String PATIENT_LAST_NAME_DESC = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0 ORDER BY Patient.lastName COLLATE NOCASE DESC";
    /**
     * Has no ORDER BY, so row order is left to SQLite. The same holds for ACTIVE, the BOTH
     * variants, LEADS and DEFAULT.
     */
    private String CONTINUING_CARE = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.subscribed = 1 AND Patient.lead = 0";
    private String ACTIVE = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.inPlan = 1 AND Patient.lead = 0";
    /**
     * getEpisodeQuery uses this for the "both" option and getDefaultQuery uses it for false. The
     * result is active patients with leads excluded.
     */
    private String BOTH_WITHOUT_LEADS = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.active = 1 AND Patient.lead = 0";
    /**
     * Used by getDefaultQuery(true): active patients who are leads.
     */
    private String BOTH_WITH_LEADS = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.active = 1 AND Patient.lead = 1";
    /**
     * Used by getDefaultQuery(null). It has no lead condition, so active leads and non-leads both
     * appear.
     */
    private String BOTH = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.active = 1";
    private String LEADS = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 1";
    /**
     * Fallback for null or unmatched options: every non-archived, non-lead episode of the clinic
     * and therapist, unsorted.
     */
    private String DEFAULT = "SELECT * FROM Episode " +
            "INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0 AND Patient.lead = 0";
    /**
     * Prefix for getEpisodeQueryForPatientTab, which appends at most one filter fragment and then
     * at most one ORDER BY fragment. It has no lead condition of its own.
     */
    private String baseQuery = "SELECT * FROM Episode INNER JOIN Patient ON Episode.patientId = Patient.patientId " +
            "WHERE clinicId = " + CURRENT_CLINIC_ID + " AND " +
            "instr('__' || therapistIds || '__', '__' || " + CURRENT_THERAPIST_ID + " || '__') AND Episode.archived = 0";
    /**
     * Each fragment starts with a space and AND, so it can follow baseQuery directly. The
     * patient-tab search also places these fragments at the start of its clause, so they begin
     * with " AND".
     */
    private String lead = " AND Patient.lead = 1", noLead = " AND Patient.lead = 0",
            continuingCare = " AND Patient.subscribed = 1", active = " AND Patient.inPlan = 1",
            both = " AND Patient.active = 1", bothWithLead = " AND Patient.active = 1 AND Patient.lead = 1",
            bothWithoutLead = " AND Patient.active = 1 AND Patient.lead = 0";
    /**
     * Leading space keeps these fragments separate from a preceding filter or from baseQuery.
     */
    private String mostRecentOrder = " ORDER BY Episode.created COLLATE NOCASE DESC",
            firstNameAscendingOrder = " ORDER BY Patient.firstName COLLATE NOCASE",
            firstNameDescendingOrder = " ORDER BY Patient.firstName COLLATE NOCASE DESC",
            lastNameAscendingOrder = " ORDER BY Patient.lastName COLLATE NOCASE",
            lastNameDescendingOrder = " ORDER BY Patient.lastName COLLATE NOCASE DESC";

    //ONLY FOR SEARCHING//
    private String MOST_RECENT_SEARCH = "ORDER BY Episode.created COLLATE NOCASE DESC",
            PATIENT_FIRST_NAME_ASC_SEARCH = "ORDER BY Patient.firstName COLLATE NOCASE",
            PATIENT_FIRST_NAME_DESC_SEARCH = "ORDER BY Patient.firstName COLLATE NOCASE DESC",
            PATIENT_LAST_NAME_ASC_SEARCH = "ORDER BY Patient.lastName COLLATE NOCASE",
            PATIENT_LAST_NAME_DESC_SEARCH = "ORDER BY Patient.lastName COLLATE NOCASE DESC";
    /**
     * Unlike the fragments above, the search fragments have no leading space, so the caller must
     * add spacing before joining them.
     */
    private String CONTINUING_CARE_SEARCH = "AND Patient.subscribed = 1";
    private String ACTIVE_SEARCH = "AND Patient.inPlan = 1";
    private String BOTH_SEARCH = "AND Patient.active = 1";

    /**
     * Fixed by the constructor. They are read on every getReplacedQuery call and are never changed
     * afterwards.
     */
    private String currentClinicId, currentTherapistId;

    public QueryStore(String clinicId, String therapistId) {
        currentClinicId = clinicId;
        currentTherapistId = therapistId;
    }

    /**
     * Each matched option selects one complete template, and the options are tested in the order
     * shown. A null option, or text that equals none of the localized strings ignoring case, falls
     * through to DEFAULT.
     */
    public String getEpisodeQuery(String option, Resources res) {
        if (option != null) {
            if (option.equalsIgnoreCase(res.getString(R.string.most_recent))) {
                return getReplacedQuery(MOST_RECENT);
            } else if (option.equalsIgnoreCase(res.getString(R.string.first_name_ascending))) {
                return getReplacedQuery(PATIENT_FIRST_NAME_ASC);
            } else if (option.equalsIgnoreCase(res.getString(R.string.first_name_descending))) {
                return getReplacedQuery(PATIENT_FIRST_NAME_DESC);
            } else if (option.equalsIgnoreCase(res.getString(R.string.last_name_ascending))) {
                return getReplacedQuery(PATIENT_LAST_NAME_ASC);
            } else if (option.equalsIgnoreCase(res.getString(R.string.last_name_descending))) {
                return getReplacedQuery(PATIENT_LAST_NAME_DESC);
            } else if (option.equalsIgnoreCase(res.getString(R.string.continuing_care))) {
                return getReplacedQuery(CONTINUING_CARE);
            } else if (option.equalsIgnoreCase(res.getString(R.string.active))) {
                return getReplacedQuery(ACTIVE);
            } else if (option.equalsIgnoreCase(res.getString(R.string.both))) {
                return getReplacedQuery(BOTH_WITHOUT_LEADS);
            } else if (option.equalsIgnoreCase(res.getString(R.string.leads))) {
                return getReplacedQuery(LEADS);
            }
        }
        return getReplacedQuery(DEFAULT);
    }

    // ignoredOption is not used when building the query
    public String getEpisodeQueryForPatientTab(String option, String ignoredOption, String sortOption, Resources res) {
        // The filter and the sort are appended in that order, so the WHERE conditions always come
        // before ORDER BY.
        StringBuilder query = new StringBuilder(baseQuery);
        boolean isFilterOptionWrong = false;
        boolean isSortOptionWrong = false;
        // option and sortOption must be non-null, because equalsIgnoreCase is called on them
        // directly.
        if (option.equalsIgnoreCase(res.getString(R.string.active))) {
            query.append(active);
        } else if (option.equalsIgnoreCase(res.getString(R.string.continuing_care))) {
            query.append(continuingCare);
        } else if (option.equalsIgnoreCase(res.getString(R.string.both))) {
            query.append(bothWithoutLead);
        } else if (option.equalsIgnoreCase(res.getString(R.string.leads))) {
            query.append(lead);
        } else {
            // An unmatched filter appends nothing, leaving only baseQuery's conditions, and that
            // includes leads.
            isFilterOptionWrong = true;
        }
        if (sortOption.equalsIgnoreCase(res.getString(R.string.most_recent))) {
            query.append(mostRecentOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.first_name_ascending))) {
            query.append(firstNameAscendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.first_name_descending))) {
            query.append(firstNameDescendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.last_name_ascending))) {
            query.append(lastNameAscendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.last_name_descending))) {
            query.append(lastNameDescendingOrder);
        } else {
            isSortOptionWrong = true;
        }
        // Falls back to DEFAULT only when both the filter and the sort fail to match. For example,
        // "leads" with an unknown sort gives baseQuery plus " AND Patient.lead = 1" with no ORDER
        // BY. An unknown filter with "most recent" gives every non-archived episode, leads
        // included, newest first.
        return getReplacedQuery((isFilterOptionWrong && isSortOptionWrong) ? DEFAULT : query.toString());
    }

    public SearchEpisode getEpisodeQueryForSearch(String option, Resources res) {
        // The clause starts empty, so a null or unmatched option returns an empty clause. The
        // method never sets the lead flag in that case.
        SearchEpisode searchEpisode = new SearchEpisode();
        searchEpisode.setSearchClause("");
        if (option != null) {
            if (option.equalsIgnoreCase(res.getString(R.string.most_recent))) {
                searchEpisode.setSearchClause(MOST_RECENT_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.first_name_ascending))) {
                searchEpisode.setSearchClause(PATIENT_FIRST_NAME_ASC_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.first_name_descending))) {
                searchEpisode.setSearchClause(PATIENT_FIRST_NAME_DESC_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.last_name_ascending))) {
                searchEpisode.setSearchClause(PATIENT_LAST_NAME_ASC_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.last_name_descending))) {
                searchEpisode.setSearchClause(PATIENT_LAST_NAME_DESC_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.continuing_care))) {
                searchEpisode.setSearchClause(CONTINUING_CARE_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.active))) {
                searchEpisode.setSearchClause(ACTIVE_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.both))) {
                searchEpisode.setSearchClause(BOTH_SEARCH);
                return searchEpisode;
            } else if (option.equalsIgnoreCase(res.getString(R.string.leads))) {
                // For leads, no clause is set; only the flag is raised, so the caller applies the
                // lead condition itself. Control then falls through to the shared return.
                searchEpisode.setLead(true);
            }
        }
        return searchEpisode;
    }

    public SearchEpisode getEpisodeQueryForSearchForPatientTab(String option, String sortOption, Resources res) {
        SearchEpisode searchEpisode = new SearchEpisode();
        searchEpisode.setSearchClause("");
        // The builder starts empty, so a built clause begins with " AND …" or " ORDER BY …" and is
        // meant to follow the caller's own WHERE conditions.
        StringBuilder query = new StringBuilder();
        boolean isFilterOptionWrong = false;
        boolean isSortOptionWrong = false;
        if (option.equalsIgnoreCase(res.getString(R.string.active))) {
            query.append(active);
        } else if (option.equalsIgnoreCase(res.getString(R.string.continuing_care))) {
            query.append(continuingCare);
        } else if (option.equalsIgnoreCase(res.getString(R.string.both))) {
            query.append(bothWithoutLead);
        } else {
            // Leads raises the lead flag but still counts as an unmatched filter. This prevents
            // the clause from being set below.
            if (option.equalsIgnoreCase(res.getString(R.string.leads))) {
                searchEpisode.setLead(true);
            }
            isFilterOptionWrong = true;
        }
        if (sortOption.equalsIgnoreCase(res.getString(R.string.most_recent))) {
            query.append(mostRecentOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.first_name_ascending))) {
            query.append(firstNameAscendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.first_name_descending))) {
            query.append(firstNameDescendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.last_name_ascending))) {
            query.append(lastNameAscendingOrder);
        } else if (sortOption.equalsIgnoreCase(res.getString(R.string.last_name_descending))) {
            query.append(lastNameDescendingOrder);
        } else {
            isSortOptionWrong = true;
        }
        // The clause is kept only when both the filter and the sort matched, otherwise it stays
        // "". For example, "active" with "first name ascending" gives " AND Patient.inPlan = 1
        // ORDER BY Patient.firstName COLLATE NOCASE". "leads" with any sort gives an empty clause
        // and lead true, so the sort choice is dropped.
        if (!isFilterOptionWrong && !isSortOptionWrong)
            searchEpisode.setSearchClause(query.toString());
        return searchEpisode;
    }

    // ids are embedded as SQL string literals, so single quotes are doubled
    private String getReplacedQuery(String query) {
        // The clinic placeholder is replaced first, then the therapist placeholder. String.valueOf
        // turns a null id into the text null, so the literal becomes 'null' instead of an
        // exception being thrown. For example, O'Neil becomes 'O''Neil'.
        return query.replace(CURRENT_CLINIC_ID, "'" + String.valueOf(currentClinicId).replace("'", "''") + "'")
                .replace(CURRENT_THERAPIST_ID, "'" + String.valueOf(currentTherapistId).replace("'", "''") + "'");
    }

    /**
     * Returns one of the bare resource sort expressions, or null when the option is null or
     * matches nothing. The caller must handle null before building ORDER BY.
     */
    public static String getResourceQuery(String option, Resources res) {
        if (option != null) {
            if (option.equalsIgnoreCase(res.getString(R.string.name_ascending)))
                return RESOURCE_NAME_ASC;
            else if (option.equalsIgnoreCase(res.getString(R.string.name_descending)))
                return RESOURCE_NAME_DESC;
            else if (option.equalsIgnoreCase(res.getString(R.string.description_ascending)))
                return RESOURCE_DESCRIPTION_ASC;
            else if (option.equalsIgnoreCase(res.getString(R.string.description_descending)))
                return RESOURCE_DESCRIPTION_DESC;
            else if (option.equalsIgnoreCase(res.getString(R.string.created_ascending)))
                return RESOURCE_CREATED_NEWEST;
            else if (option.equalsIgnoreCase(res.getString(R.string.created_descending)))
                return RESOURCE_CREATED_OLDEST;
        }
        return null;
    }

    /**
     * Works like getResourceQuery, but the name sorts use the exerciseName column instead of name.
     * It also returns null when nothing matches.
     */
    public static String getExerciseQuery(String option, Resources res) {
        if (option != null) {
            if (option.equalsIgnoreCase(res.getString(R.string.name_ascending)))
                return EXERCISE_NAME_ASC;
            else if (option.equalsIgnoreCase(res.getString(R.string.name_descending)))
                return EXERCISE_NAME_DESC;
            else if (option.equalsIgnoreCase(res.getString(R.string.description_ascending)))
                return EXERCISE_DESCRIPTION_ASC;
            else if (option.equalsIgnoreCase(res.getString(R.string.description_descending)))
                return EXERCISE_DESCRIPTION_DESC;
            else if (option.equalsIgnoreCase(res.getString(R.string.created_ascending)))
                return EXERCISE_CREATED_NEWEST;
            else if (option.equalsIgnoreCase(res.getString(R.string.created_descending)))
                return EXERCISE_CREATED_OLDEST;
        }
        return null;
    }

    /**
     * Returns -1 when option is absent or null. The match is exact and case-sensitive, unlike the
     * equalsIgnoreCase checks in the query methods.
     */
    public static int getSortOptionPosition(String[] options, String option) {
        return Arrays.asList(options).indexOf(option);
    }

    /**
     * List form of getSortOptionPosition, with the same exact match and -1 when absent.
     */
    public static int getFilterSortOptionPosition(ArrayList<String> options, String option) {
        return options.indexOf(option);
    }

    /**
     * Three-state flag: null selects all active patients whatever their lead state, true selects
     * only active leads, and false selects only active non-leads.
     */
    public String getDefaultQuery(Boolean flag) {
        if (flag == null)
            return getReplacedQuery(BOTH);
        else if (flag)
            return getReplacedQuery(BOTH_WITH_LEADS);
        else
            return getReplacedQuery(BOTH_WITHOUT_LEADS);
    }

    /**
     * The clause is always the active-patient fragment, and the lead flag is copied from the
     * argument unchanged.
     */
    public SearchEpisode getDefaultQuerySearch(boolean isLead) {
        SearchEpisode searchEpisode = new SearchEpisode();
        searchEpisode.setSearchClause(BOTH_SEARCH);
        searchEpisode.setLead(isLead);
        return searchEpisode;
    }
}
