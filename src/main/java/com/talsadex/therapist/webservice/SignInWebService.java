/*
 * Signs in by posting a SignInRequest to the sessions endpoint and reading the reply as a Session.
 * Unlike the other services, it sends no authorization header and no path map, only the caller's
 * query parameters and the request body. The outcome is passed to the listener if one is present.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Session;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.WebService;
import com.talsadex.therapist.webservice.request.SignInRequest;

import java.util.HashMap;

/**
 * This is the webservice call that represents Sign In.
 */
public class SignInWebService extends WebService {

    private static final String URL = "/sessions";
    private SignInRequest signInRequest;
    private HashMap<String, String> queryParams;

    public SignInWebService(SignInRequest signInRequest, HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.signInRequest = signInRequest;
        this.queryParams = queryParams;
    }


    @Override
    public void execute() {
        // Headers are null, so no authorization header is built for this call. Path params are
        // null because the sessions path has no braced segments.
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                null,null,queryParams,signInRequest ,Session.class,new WebServiceListener() {
            @Override
            public void onComplete(Object webServiceResponse, AppError appError) {
                if (callbackListener != null) {
                    callbackListener.onComplete(webServiceResponse, appError);
                }
            }
        });
    }

}
