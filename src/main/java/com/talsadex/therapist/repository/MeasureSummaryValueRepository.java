/*
 * Upserts MeasureSummaryValue rows in the local SQLite store by objectId and can delete all of
 * them through clearTable.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MeasureSummaryValueRepository extends BaseRepository {

	private static final String KEY_OBJECT_ID = "objectId";

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Looks up rows whose objectId equals the escaped value, so a'b becomes a''b. With no match it
	 * inserts; otherwise it copies the new values into the first stored row and returns
	 * updateObject's result.
	 */
	public static boolean save(MeasureSummaryValue measureSummaryValue) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_OBJECT_ID + "='" + escapeSql(measureSummaryValue.getObjectId())
				+ "'");
		List<Object> measureSummaryValues = sqlImpl
				.getObjectsFromClassWithClauses(MeasureSummaryValue.class,
						clauseList);
		if (measureSummaryValues == null || measureSummaryValues.size() == 0) {
			return sqlImpl.saveObject(measureSummaryValue);
		} else {
			MeasureSummaryValue resultMeasureSummary = (MeasureSummaryValue) measureSummaryValues
					.get(0);
			// Sharing the stored identifier before copy keeps the update pointed at the existing
			// row.
			measureSummaryValue
					.setIdentifier(resultMeasureSummary.getIdentifier());
			resultMeasureSummary.copy(measureSummaryValue);
			return sqlImpl.updateObject(resultMeasureSummary);
		}
	}

	public static void clearTable() {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		// The table name comes from getSimpleName, MeasureSummaryValue.
		sqlImpl.deleteAllObjectsFromClass(MeasureSummaryValue.class
				.getSimpleName());
	}
}
