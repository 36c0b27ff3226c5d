/*
 * Session record filled by Gson, with the JSON key id mapped onto sessionId. It holds an
 * expiration, the associated person, a session type string and an AppError slot, each exposed
 * through a plain getter and setter.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.retrofitimplementation.AppError;

public class Session {
    private AppError error;
    @SerializedName("id")
    private String sessionId;
    /**
     * Raw long value; nothing in this class converts it or checks it against the clock.
     */
    private long expiration;
    private long created;
    private Person person;
    private String sessionType;


    public AppError getError() {
        return error;
    }

    public void setError(AppError error) {
        this.error = error;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }
}
