/*
 * Stores Measure objects in the local SQLite table by objectId. save inserts an unknown objectId
 * or overwrites the first stored row that has it, and clearTable deletes the table's rows.
 */
package com.talsadex.therapist.repository;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Measure;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MeasureRepository extends BaseRepository {

	private static final String KEY_OBJECT_ID = "objectId";

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns whatever saveObject or updateObject reports; the identifier is taken from the stored
	 * row first, so after copy the update applies to that row.
	 */
	public static boolean save(Measure measure) {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		List<String> clauseList = new ArrayList<String>();
		clauseList.add(KEY_OBJECT_ID + "='" + escapeSql(measure.getObjectId()) + "'");
		List<Object> measures = sqlImpl.getObjectsFromClassWithClauses(
				Measure.class, clauseList);
		if (measures == null || measures.size() == 0) {
			return sqlImpl.saveObject(measure);
		} else {
			Measure resultMeasure = (Measure) measures.get(0);
			measure.setIdentifier(resultMeasure.getIdentifier());
			resultMeasure.copy(measure);
			return sqlImpl.updateObject(resultMeasure);
		}
	}

	public static void clearTable() {
		SQLiteImplementation sqlImpl = IHHTherapistApplication
				.getSqLiteImplementation();
		// The table is addressed by the class's simple name, Measure.
		sqlImpl.deleteAllObjectsFromClass(Measure.class.getSimpleName());
	}
}
