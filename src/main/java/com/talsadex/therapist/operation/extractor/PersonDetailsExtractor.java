package com.talsadex.therapist.operation.extractor;

import android.database.Cursor;

import com.talsadex.therapist.model.Person;

/**
 * Class extracts person details from the application database.
 */
public class PersonDetailsExtractor extends DataExtractor {
    /**
     * Method will take the cursor suppled and retrieve data from a person record for a limited set of columns.
     *
     * @param cursor Cursor to use to retrieve the data.
     * @return Person found in parameter cursor.
     */
     public Person extractPersonDetails(Cursor cursor) {
        Person person = new Person();

        // Column names here carry no prefix, unlike the patient extractor, so the cursor must
        // expose plain person column names. Only these eight fields are filled.
        person.setPersonId(cursor.getString(cursor.getColumnIndex("personId")));
        person.setEdited(cursor.getLong(cursor.getColumnIndex("edited")));
        person.setIdentifier(cursor.getInt(cursor.getColumnIndex("identifier")));
        person.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
        person.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        person.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        person.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
        person.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnailUrl")));

        return person;
    }
}
