/*
 * Sends a POST to "passwords" carrying the email and a fixed application value. The result goes to
 * WebService.completed for its cancel, session and retry handling.
 */
package com.talsadex.therapist.webservice.request;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.webservice.common.WebService;

public class ForgotPasswordWebService extends WebService {

    /**
     * Sent as the application field of every request.
     */
    public static final String FORGOT_PASSWORD_KEY_PATIENT = "therapist";

    public String wsUrl = "passwords";
    public ForgotPasswordRequest forgotPasswordRequest;

    public ForgotPasswordWebService(String email, ForgotPasswordWebServiceListener listener) {
        super(listener);

        forgotPasswordRequest = new ForgotPasswordRequest(email, FORGOT_PASSWORD_KEY_PATIENT);
    }

    @Override
    public void execute() {
        // The body is the nested ForgotPasswordRequest, which shadows the package-level class of
        // the same name.
        wsImplementation.executePost(wsUrl, null, null, null, forgotPasswordRequest, null, new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError error) {
                completed(o, error);
            }
        });
    }

    /**
     * Adds nothing to WebServiceListener; it only narrows what the constructor accepts.
     */
    public interface ForgotPasswordWebServiceListener extends WebServiceListener {
    }

    private class ForgotPasswordRequest {
        String email;
        String application;

        public ForgotPasswordRequest(String email, String application) {
            this.email = email;
            this.application = application;
        }
    }
}
