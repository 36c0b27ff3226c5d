package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.CareGroup;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to extract list of care group records from the application database.
 */
public class CareGroupsListExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from care group records for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return CareGroup List found in parameter cursor.
     */
    public List<CareGroup> extractCareGroupsList(Cursor cursor) {

        // The result is never null. A missing value, no numeric identifiers or no matching rows
        // all give an empty list.
        List<CareGroup> careGroups = new ArrayList<>();
        SQLiteImplementation dal = IHHTherapistApplication.getSqLiteImplementation();

        int columnIndex;
        // The cursor must already sit on a row and expose a column named exactly "careGroups".
        columnIndex = getColumnIndexFromCursor("careGroups", cursor);

        if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("")) {
            String carGroupsString = cursor.getString(columnIndex);
            // Example: a stored value of "12__ 7__x" becomes "12, 7".
            String identifiers = buildIdentifierList(carGroupsString);
            if (!identifiers.isEmpty()) {
                List<Object> dbData;
                List<String> clauses = new ArrayList<>();
                // Only values that went through Long.parseLong reach this clause, so the IN list
                // holds nothing but re-formatted numbers.
                clauses.add(" identifier in (" + identifiers + ")");
                dbData = dal.getObjectsFromClassWithClauses(CareGroup.class, clauses);

                if (dbData != null && !dbData.isEmpty()) {
                    // The cast relies on the returned objects being CareGroup instances, as
                    // requested. Rows are kept in the order returned.
                    for (CareGroup note : (List<CareGroup>)(List<?>) dbData) {
                        careGroups.add(note);
                    }
                }
            }
        }

        return careGroups;
    }

    private int getColumnIndexFromCursor(String columnKey, Cursor cursor) {
        return cursor.getColumnIndex(columnKey);
    }

    /**
     * Splits on "__", trims each part and keeps only parts that parse as a long, joined by ", ".
     * Duplicates are kept. Empty parts and values outside long range are dropped.
     */
    private String buildIdentifierList(String carGroupsString) {
        StringBuilder identifiers = new StringBuilder();
        for (String part : carGroupsString.split("__")) {
            try {
                long identifier = Long.parseLong(part.trim());
                // The separator goes only between entries, so the IN list never starts or ends
                // with a comma.
                if (identifiers.length() > 0) {
                    identifiers.append(", ");
                }
                identifiers.append(identifier);
            } catch (NumberFormatException e) {
                // Entries that are not numeric identifiers are skipped.
            }
        }
        return identifiers.toString();
    }

}
