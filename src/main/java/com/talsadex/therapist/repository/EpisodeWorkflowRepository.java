/*
 * Keeps one local SQLite row per EpisodeWorkflow objectId. save inserts a workflow whose objectId
 * is not stored yet and otherwise overwrites the stored row. clearTable empties the whole table,
 * and both methods go through the application-wide SQLiteImplementation.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.EpisodeWorkflow;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class EpisodeWorkflowRepository extends BaseRepository {

	private static final String KEY_OBJECT_ID = "objectId";

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Upsert keyed on objectId that returns the boolean from saveObject or updateObject. A null
	 * objectId is concatenated as the text null, giving objectId='null'.
	 */
	public static boolean save(EpisodeWorkflow episodeWorkflow) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_OBJECT_ID + "='" + escapeSql(episodeWorkflow.getObjectId())
				+ "'");
		List<Object> episodeWorkflows = sqlImpl.getObjectsFromClassWithClauses(
				EpisodeWorkflow.class, clauseList);
		if (episodeWorkflows == null || episodeWorkflows.size() == 0) {
			return sqlImpl.saveObject(episodeWorkflow);
		} else {
			EpisodeWorkflow resultWorkflow = (EpisodeWorkflow) episodeWorkflows
					.get(0);
			// The incoming object takes the stored identifier before copy, so afterwards both
			// objects carry the row's identifier and updateObject works on the existing row.
			episodeWorkflow.setIdentifier(resultWorkflow.getIdentifier());
			resultWorkflow.copy(episodeWorkflow);
			return sqlImpl.updateObject(resultWorkflow);
		}
	}

	public static void clearTable() {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		sqlImpl.deleteAllObjectsFromClass(EpisodeWorkflow.class
				.getSimpleName());
	}
}
