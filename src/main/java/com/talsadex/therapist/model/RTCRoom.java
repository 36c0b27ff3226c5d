package com.talsadex.therapist.model;

/**
 * A video-call room created on the server for an episode. token is the access token for joining
 * it.
 */
public class RTCRoom {

    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
