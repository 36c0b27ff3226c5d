/*
 * Reads and writes Exercise and ParentExercise rows in the local SQLite store. Listing and
 * searching depend on the exercise filter option held by UsageDataManager, which is compared with
 * three strings from the Context's resources to choose the saved, clinic or clinic-group rules.
 * The Cursor methods build full queries joined with Clinic, while the List methods hand clause
 * lists to getObjectsFromClassWithClauses. The save methods insert or overwrite by key, and values
 * placed inside quotes pass through escapeSql first.
 */
package com.talsadex.therapist.repository;

import android.content.Context;
import android.database.Cursor;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.ParentExercise;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class ExerciseRepository extends BaseRepository {

	/**
	 * Column names for WHERE clauses; KEY_CLINIC_NAME and KEY_CLINIC_TITLE hold the Exercise
	 * columns exerciseName and title that the search clauses match against.
	 */
	private static final String KEY_EXERCISE_ID = "exerciseId";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_PRIVATE_FLAG = "privateFlag";
	private static final String KEY_CLINIC_TITLE = "title";
	private static final String KEY_CLINIC_SHARED = "clinicShared";
	private static final String KEY_CLINIC_GROUP_SHARED = "clinicGroupShared";
	private static final String KEY_CLINIC_NAME = "exerciseName";
	private static final String KEY_ARCHIVED = "archived";
	private static final String KEY_CLINIC_ID = "clinicId";
	private static final String KEY_CLINIC_GROUP_ID = "clinicGroupId";
	private static final String KEY_AUTHOR_ID = "authorId";
	
	/**
	 * Used only to read the three filter option strings from resources, so it must be non-null
	 * before any list or search method runs.
	 */
	private Context context;

	public ExerciseRepository(Context context) {
		this.context = context;
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		// For example knee's becomes knee''s; null stays null and would later be concatenated as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns a cursor over the clinic's non-archived exercises, each joined to its Clinic row, so
	 * an exercise whose clinicId has no Clinic row is left out by the INNER JOIN.
	 */
	public Cursor getExercises(String clinicId) {
		clinicId = escapeSql(clinicId);
		// The aliases expose the Exercise table's thumbnail columns under their own names next to
		// the columns that SELECT * brings from both tables.
		String rawQuery = "SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail"
				+ " FROM Exercise INNER JOIN Clinic ON Exercise.clinicId = Clinic.clinicId"
				+ " WHERE Exercise.clinicId = '"
				+ clinicId
				+ "' AND Exercise.archived = 0";
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		return sqlImpl.rawQuery(rawQuery);
	}
	
	/**
	 * Picks clauses for the current filter option and returns the matches as a new list, empty
	 * rather than null when nothing matches; orderBy is passed through unchanged.
	 */
	public List<Exercise> getLocalExercises(String therapistId, String clinicId, String clinicGroupId, String orderBy) {
		therapistId = escapeSql(therapistId);
		clinicId = escapeSql(clinicId);
		clinicGroupId = escapeSql(clinicGroupId);
		List<Exercise> exercises = new ArrayList<Exercise>();
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		
		// The three checks are separate ifs, not else-if; if the option equals none of the three
		// strings, clauseList stays empty when it is handed on.
		if (context.getResources().getString(R.string.my_saved)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			// My saved: exercises of this clinic that this therapist authored and that are not
			// archived.
			clauseList.add(KEY_CLINIC_ID + "='" + clinicId + "'");
			clauseList.add(KEY_AUTHOR_ID + "='" + therapistId + "'");
			clauseList.add(KEY_ARCHIVED + "=0");
		}
		if (context.getResources().getString(R.string.my_clinic)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			// My clinic: complete, non-private, clinic-shared and unarchived exercises of this
			// clinic, whoever the author is.
			clauseList.add(KEY_CLINIC_ID + "='" + clinicId + "'");
			clauseList.add(KEY_COMPLETE + "=1");
			clauseList.add(KEY_PRIVATE_FLAG + "=0");
			clauseList.add(KEY_CLINIC_SHARED + "=1");
			clauseList.add(KEY_ARCHIVED + "=0");
		}
		if (context.getResources().getString(R.string.my_clinic_group)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			// My clinic group: the same rules as the clinic branch, but keyed on clinicGroupId and
			// clinicGroupShared.
			clauseList.add(KEY_CLINIC_GROUP_ID + "='" + clinicGroupId + "'");
			clauseList.add(KEY_COMPLETE + "=1");
			clauseList.add(KEY_PRIVATE_FLAG + "=0");
			clauseList.add(KEY_CLINIC_GROUP_SHARED + "=1");
			clauseList.add(KEY_ARCHIVED + "=0");
		}
		List<Object> result = sqlImpl.getObjectsFromClassWithClauses(Exercise.class, clauseList, orderBy);
		// Each element is cast to Exercise; a null or empty result leaves the list empty.
		if (result != null && result.size() >= 1) {
			for (int i = 0; i < result.size(); i++) {
				Exercise exercise = (Exercise) result.get(i);
				exercises.add(exercise);
			}
		}
		
		return exercises;
	}
	
	/**
	 * Uses the same filter rules as getLocalExercises plus a text match, so each mode returns the
	 * part of that method's result whose exerciseName or title contains searchVar.
	 */
	public List<Exercise> getSearchLocalExercises(String searchVar, String therapistId, String clinicId, String clinicGroupId, String orderBy) {
		List<Exercise> exercises = new ArrayList<Exercise>();
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		searchVar = escapeSql(searchVar);
		therapistId = escapeSql(therapistId);
		clinicId = escapeSql(clinicId);
		clinicGroupId = escapeSql(clinicGroupId);
		
		if (context.getResources().getString(R.string.my_saved)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			clauseList.add(KEY_CLINIC_ID + "='" + clinicId + "'");
			clauseList.add(KEY_AUTHOR_ID + "='" + therapistId + "'");
			clauseList.add(KEY_ARCHIVED + "=0");
			// The parentheses keep the OR as a single clause; with searchVar knee it yields
			// (exerciseName LIKE '%knee%' OR title LIKE '%knee%'), a substring match in either
			// column.
			clauseList.add("(" + KEY_CLINIC_NAME + " LIKE '%" + searchVar + "%'" + " OR " + KEY_CLINIC_TITLE + " LIKE '%" + searchVar + "%')");
		}
		if (context.getResources().getString(R.string.my_clinic)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			clauseList.add(KEY_CLINIC_ID + "='" + clinicId + "'");
			clauseList.add(KEY_COMPLETE + "=1");
			clauseList.add(KEY_PRIVATE_FLAG + "=0");
			clauseList.add(KEY_CLINIC_SHARED + "=1");
			clauseList.add(KEY_ARCHIVED + "=0");
			clauseList.add("(" + KEY_CLINIC_NAME + " LIKE '%" + searchVar + "%'" + " OR " + KEY_CLINIC_TITLE + " LIKE '%" + searchVar + "%')");
		}
		if (context.getResources().getString(R.string.my_clinic_group)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			clauseList.add(KEY_CLINIC_GROUP_ID + "='" + clinicGroupId + "'");
			clauseList.add(KEY_COMPLETE + "=1");
			clauseList.add(KEY_PRIVATE_FLAG + "=0");
			clauseList.add(KEY_CLINIC_GROUP_SHARED + "=1");
			clauseList.add(KEY_ARCHIVED + "=0");
			clauseList.add("(" + KEY_CLINIC_NAME + " LIKE '%" + searchVar + "%'" + " OR " + KEY_CLINIC_TITLE + " LIKE '%" + searchVar + "%')");
		}
		List<Object> result = sqlImpl.getObjectsFromClassWithClauses(Exercise.class, clauseList, orderBy);
		if (result != null && result.size() >= 1) {
			for (int i = 0; i < result.size(); i++) {
				Exercise exercise = (Exercise) result.get(i);
				exercises.add(exercise);
			}
		}
		
		return exercises;
	}

	/**
	 * Cursor version of the search: it builds one complete SQL string for the current filter
	 * option, joined to Clinic as in getExercises, and runs it through rawQuery.
	 */
	public Cursor searchExercises(String searchString, String clinicId,
			String clinicGroupId, String orderBy) {
		String rawQuery = null;
		searchString = escapeSql(searchString);
		clinicId = escapeSql(clinicId);
		clinicGroupId = escapeSql(clinicGroupId);
		// Each branch assigns rawQuery, so a later matching branch replaces an earlier one; if
		// none matches, rawQuery is still null when it is passed to rawQuery.
		if (context.getResources().getString(R.string.my_saved)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			// A non-null orderBy is appended as a column of Exercise, so title gives ORDER BY
			// Exercise.title; a null orderBy adds no ORDER BY and leaves row order unspecified.
			if(orderBy != null) {
				rawQuery = 
						"SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail "
								+ "FROM Exercise "
								+ "INNER JOIN Clinic "
								+ "ON Exercise.clinicId = Clinic.clinicId "
								+ "WHERE Exercise.clinicId = '" + clinicId + "' "
								+ "AND Exercise.authorId = '" + escapeSql(TherapistManager.getSharedInstance().getCurrentTherapistId()) + "' "
								+ "AND Exercise.archived = 0 "
								+ "AND (Exercise.exerciseName LIKE "
								+ "'%"
								+ searchString
								+ "%'" 
								+ " OR "
								+ "Exercise.title LIKE "
								+ "'%" 
								+ searchString
								+ "%')" 
								+ " ORDER BY " + "Exercise." + orderBy;
			} else {
				rawQuery = "SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail"
								+ " FROM Exercise"
								+ " INNER JOIN Clinic"
								+ " ON Exercise.clinicId = Clinic.clinicId"
								+ " WHERE Exercise.clinicId = '"
								+ clinicId
								+ "' "
								+ "AND Exercise.authorId = '"
								+ escapeSql(TherapistManager
										.getSharedInstance().getCurrentTherapistId())
								+ "' AND Exercise.archived = 0 "
								+ "AND (Exercise.exerciseName LIKE '%"
								+ searchString
								+ "%' OR Exercise.title LIKE '%"
								+ searchString
								+ "%')";
			}
			
		}
		// My clinic branch: same conditions as the list search, but with the Exercise. prefix
		// because the join also brings Clinic's clinicId column into the query.
		if (context.getResources().getString(R.string.my_clinic)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			if(orderBy != null) {
				rawQuery = 
						"SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail "
								+ "FROM Exercise "
								+ "INNER JOIN Clinic "
								+ "ON Exercise.clinicId = Clinic.clinicId "
								+ "WHERE Exercise.clinicId = '" + clinicId + "' "
								+ "AND Exercise.complete = 1 "
								+ "AND Exercise.privateFlag = 0 "
								+ "AND Exercise.clinicShared = 1 "
								+ "AND Exercise.archived = 0 "
								+ "AND (Exercise.exerciseName LIKE "
								+ "'%"
								+ searchString
								+ "%'" 
								+ " OR "
								+ "Exercise.title LIKE "
								+ "'%" 
								+ searchString
								+ "%')" 
								+ " ORDER BY " + "Exercise." + orderBy;
			} else {
				rawQuery = "SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail"
						+ " FROM Exercise"
						+ " INNER JOIN Clinic"
						+ " ON Exercise.clinicId = Clinic.clinicId"
						+ " WHERE Exercise.clinicId = '"
						+ clinicId
						+ "' AND Exercise.complete = 1 "
						+ "AND Exercise.privateFlag = 0 "
						+ "AND Exercise.clinicShared = 1 "
						+ "AND Exercise.archived = 0 "
						+ "AND (Exercise.exerciseName LIKE '%"
						+ searchString
						+ "%' OR Exercise.title LIKE '%" + searchString + "%')";
			}
			
		}

		// This branch filters on clinicGroupId, yet the join still needs each exercise's clinicId
		// to match a Clinic row.
		if (context.getResources().getString(R.string.my_clinic_group)
				.equals(UsageDataManager.getSharedInstance().getExerciseFilterOption())) {
			if(orderBy != null) {
				rawQuery = 
						"SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail "
								+ "FROM Exercise "
								+ "INNER JOIN Clinic "
								+ "ON Exercise.clinicId = Clinic.clinicId "
								+ "WHERE Exercise.clinicGroupId = '" + clinicGroupId + "' "
								+ "AND Exercise.complete = 1 "
								+ "AND Exercise.privateFlag = 0 "
								+ "AND Exercise.clinicGroupShared = 1 "
								+ "AND Exercise.archived = 0 "
								+ "AND (Exercise.exerciseName LIKE "
								+ "'%"
								+ searchString
								+ "%'" 
								+ " OR "
								+ "Exercise.title LIKE "
								+ "'%" 
								+ searchString
								+ "%')" 
								+ " ORDER BY " + "Exercise." + orderBy;
			} else {
				rawQuery = "SELECT *, Exercise.thumbnailUrl as exerciseThumbnailUrl, Exercise.thumbnail as exerciseThumbnail"
						+ " FROM Exercise"
						+ " INNER JOIN Clinic"
						+ " ON Exercise.clinicId = Clinic.clinicId"
						+ " WHERE Exercise.clinicGroupId = '"
						+ clinicGroupId
						+ "' AND Exercise.complete = 1 "
						+ "AND Exercise.privateFlag = 0 "
						+ "AND Exercise.clinicGroupShared = 1 "
						+ "AND Exercise.archived = 0 "
						+ "AND (Exercise.exerciseName LIKE '%"
						+ searchString
						+ "%' OR Exercise.title LIKE '%" 
						+ searchString
						+ "%')";
			}
			
		}

		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		return sqlImpl.rawQuery(rawQuery);
	}

	/**
	 * Upsert keyed on exerciseId: it inserts when no row has that id, and otherwise copies the new
	 * values onto the first stored match and updates it; the store's boolean results are
	 * discarded.
	 */
	public void saveExercise(Exercise exercise) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList
				.add(KEY_EXERCISE_ID + "='" + escapeSql(exercise.getExerciseId()) + "'");
		List<Object> result = sqlImpl.getObjectsFromClassWithClauses(
				Exercise.class, clauseList);
		if (result == null || result.isEmpty()) {
			sqlImpl.saveObject(exercise);
		} else {
			Exercise resultExercise = (Exercise) result.get(0);
			// Giving the incoming object the stored identifier before copy leaves both objects
			// with the same identifier, so updateObject works on the existing row.
			exercise.setIdentifier(resultExercise.getIdentifier());
			resultExercise.copy(exercise);
			sqlImpl.updateObject(resultExercise);
		}
	}

	/**
	 * Same upsert, keyed on the id column; the numeric id is turned into text, so id 42 gives the
	 * clause id='42'.
	 */
	public void saveParentExercise(ParentExercise exercise) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList
				.add("id" + "='" + escapeSql(String.valueOf(exercise.getId())) + "'");
		List<Object> result = sqlImpl.getObjectsFromClassWithClauses(
				ParentExercise.class, clauseList);
		if (result == null || result.isEmpty()) {
			sqlImpl.saveObject(exercise);
		} else {
			ParentExercise resultExercise = (ParentExercise) result.get(0);
			exercise.setIdentifier(resultExercise.getIdentifier());
			resultExercise.copy(exercise);
			sqlImpl.updateObject(resultExercise);
		}
	}

	/**
	 * Removal is handed entirely to SQLiteImplementation.deleteExercise.
	 */
	public void deleteExercise(Exercise exercise) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		sqlImpl.deleteExercise(exercise);
	}

	/**
	 * Returns the first row whose exerciseId matches, or null when the store returns null or
	 * nothing; any further matches are ignored.
	 */
	public Exercise getExercise(String exerciseId) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_EXERCISE_ID + " = '" + escapeSql(exerciseId) + "'");
		List<Object> result = sqlImpl.getObjectsFromClassWithClauses(
				Exercise.class, clauseList);
		if (result == null || result.size() < 1) {
			return null;
		} else {
			return (Exercise) result.get(0);
		}
	}

	/**
	 * Deletes every row of the table named by the class's simple name, Exercise.
	 */
	public static void clearTable() {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		sqlImpl.deleteAllObjectsFromClass(Exercise.class.getSimpleName());
	}
}
