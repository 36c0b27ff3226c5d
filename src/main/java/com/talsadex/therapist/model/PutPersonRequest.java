/*
 * Copies six Person values once, at construction, into a flat request, so later changes to that
 * Person are not reflected here.
 */
package com.talsadex.therapist.model;

public class PutPersonRequest {

    String id;
    String firstName;
    String lastName;
    String username;
    String thumbnail;
    long edited;

    public PutPersonRequest(Person person) {
        this.id = person.getPersonId();
        this.firstName = person.getFirstName();
        this.lastName = person.getLastName();
        this.username = person.getUsername();
        this.thumbnail = person.getThumbnail();
        this.edited = person.getEdited();
    }
}
