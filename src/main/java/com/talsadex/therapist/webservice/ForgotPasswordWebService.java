/*
 * Starts a password reset by POSTing the given ForgotPasswordRequest to /passwords. It sends no
 * authorization header, no path or query parameters and no response type. The reply goes straight
 * to the listener instead of through completed(), so none of the base completion step runs for
 * this request.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.WebService;
import com.talsadex.therapist.webservice.request.ForgotPasswordRequest;

public class ForgotPasswordWebService extends WebService {

    private static final String URL = "/passwords";
    private ForgotPasswordRequest forgotPasswordRequest;

    public ForgotPasswordWebService(ForgotPasswordRequest forgotPasswordRequest, WebServiceListener forgotPasswordWebServiceListener) {
        super(forgotPasswordWebServiceListener);
        this.forgotPasswordRequest = forgotPasswordRequest;
    }

    @Override
    public void execute() {
        // The three nulls take the header, path and query positions, the same order the authorized
        // calls in the other services use.
        wsImplementation.executePost(
                ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                null,
                null,
                null,
                forgotPasswordRequest, null, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        // The check lets the service run with no listener; in that case the reply
                        // is dropped.
                        if (callbackListener != null) {
                            callbackListener.onComplete(responseObject, error);
                        }
                    }
                });
    }
}
