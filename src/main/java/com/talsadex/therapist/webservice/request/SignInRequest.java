package com.talsadex.therapist.webservice.request;

/**
 * Body of the sign-in request: the user's e-mail as username and the password.
 */
public class SignInRequest {

    private String username;
    private String password;

    public SignInRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
