/*
 * Requests a single exercise: a GET on the exercise path with the authorization header from
 * HeaderBuilder, both caller-supplied maps, and Exercise as the response type. execute passes the
 * maps through unchanged, and the inner listener hands the response and error to completed for the
 * listener given at construction.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetExerciseByIdWebService extends WebService {
    /**
     * The exercise ID path parameter will replace the {exerciseId} in the URL
     */
    private static final String URL = "/exercises/{exerciseId}";

    private HashMap<String, String> queryParams;
    private HashMap<String, String> pathParams;

    /**
     * Both maps are kept by reference rather than copied, so changes the caller makes after
     * construction but before execute still reach the request.
     */
    public GetExerciseByIdWebService(HashMap<String, String> queryParams, HashMap<String, String> pathParams, WebServiceListener listener) {
        super(listener);
        this.queryParams = queryParams;
        this.pathParams = pathParams;
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(), pathParams, queryParams, Exercise.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
