/*
 * Request body carrying an email and an application name, both set only by the constructor.
 */
package com.talsadex.therapist.webservice.request;

public class ForgotPasswordRequest {

    public ForgotPasswordRequest(String email, String application) {
        this.email = email;
        this.application = application;
    }

    private String email;
    private String application;
}
