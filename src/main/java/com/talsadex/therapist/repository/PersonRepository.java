/*
 * Saves and reads Person rows through the shared SQLite implementation, keyed on the personId
 * column. savePerson updates the first stored match in place or inserts a new row. getPerson
 * returns the first match, and clearTable deletes every Person row.
 */
package com.talsadex.therapist.repository;

import android.database.DatabaseUtils;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class PersonRepository extends BaseRepository{

    private static final String KEY_PERSON_ID = "personId";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Upsert by personId. On a match, the stored identifier is set on the incoming person first,
     * so both objects share it. The stored object then takes the incoming values and is updated.
     * With no match, or a null list, the person is inserted.
     */
    public boolean savePerson(Person person){
        boolean status;
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_PERSON_ID + "=" + sqlLiteral(person.getPersonId()));
        List<Object> savedPerson = sqLiteImplementation.getObjectsFromClassWithClauses(Person.class, queryStrings);
        if (savedPerson != null && savedPerson.size() != 0){
            Person existingRequest = (Person) savedPerson.get(0);
            person.setIdentifier(existingRequest.getIdentifier());
            existingRequest.copy(person);
            status = sqLiteImplementation.updateObject(existingRequest);
        }else{
            status = sqLiteImplementation.saveObject(person);
        }
        return status;
    }

    /**
     * Reads index 0 of the result list directly, with no null or size check, so the personId
     * passed in is expected to have a stored row.
     */
    public Person getPerson(String personId){
        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();
        List<String> queryStrings = new ArrayList<>();
        queryStrings.add(KEY_PERSON_ID + "=" + sqlLiteral(personId));
        List<Object> persons = sqLiteImplementation.getObjectsFromClassWithClauses(Person.class, queryStrings);
        return (Person) persons.get(0);
    }

    public static void clearTable(){
        IHHTherapistApplication.getSqLiteImplementation().deleteAllObjectsFromClass("Person");
    }

}
