/*
 * Keeps MeasureSummary rows in the local SQLite store keyed by objectId. save inserts or
 * overwrites a row, getMeasureSummaryById reads one back by the same key, and clearTable removes
 * all of them. Every call fetches the shared SQLiteImplementation from the application.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.MeasureSummary;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MeasureSummaryRepository extends BaseRepository {

	private static final String KEY_OBJECT_ID = "objectId";

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A new objectId is inserted with saveObject; if several rows share the objectId, only the
	 * first one returned is updated.
	 */
	public static boolean save(MeasureSummary measureSummary) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_OBJECT_ID + "='" + escapeSql(measureSummary.getObjectId())
				+ "'");
		List<Object> measureSummaries = sqlImpl
				.getObjectsFromClassWithClauses(MeasureSummary.class,
						clauseList);
		if (measureSummaries == null || measureSummaries.size() == 0) {
			return sqlImpl.saveObject(measureSummary);
		} else {
			MeasureSummary resultMeasureSummary = (MeasureSummary) measureSummaries
					.get(0);
			// The identifier goes to the incoming object first, so copy leaves the stored row's
			// identifier in place for updateObject.
			measureSummary.setIdentifier(resultMeasureSummary.getIdentifier());
			resultMeasureSummary.copy(measureSummary);
			return sqlImpl.updateObject(resultMeasureSummary);
		}
	}

	/**
	 * Returns the first stored summary with this objectId, or null when the store returns null or
	 * nothing; a null objectId searches for the text null.
	 */
	public static MeasureSummary getMeasureSummaryById(String objectId) {

		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();

		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_OBJECT_ID + "='" + escapeSql(objectId) + "'");

		List<Object> measureSummaries = sqlImpl
				.getObjectsFromClassWithClauses(MeasureSummary.class,
						clauseList);

		if (measureSummaries != null && !measureSummaries.isEmpty()) {
			MeasureSummary resultMeasureSummary = (MeasureSummary) measureSummaries
					.get(0);

			return resultMeasureSummary;

		} else {
			return null;
		}

	}

	public static void clearTable() {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		sqlImpl.deleteAllObjectsFromClass(MeasureSummary.class.getSimpleName());
	}
}
