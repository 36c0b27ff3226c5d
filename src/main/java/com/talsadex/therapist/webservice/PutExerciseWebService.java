/*
 * Updates an exercise with a PUT to its resource path and asks for an Exercise back. Unlike its
 * siblings, it wraps no listener of its own: callbackListener is passed straight through, so
 * nothing runs between the reply and the caller.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PutExerciseWebService extends WebService {

    private static final String URL = "/exercises/{exerciseId}";
    private HashMap<String, String> pathParams;
    private Exercise exercise;

    public PutExerciseWebService(HashMap<String, String> pathParams,
                                 Exercise exercise, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        this.exercise = exercise;
    }

    @Override
    public void execute() {
        // An empty map is sent as the query parameters, because this service takes none.
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, new HashMap<String, String>(), exercise, Exercise.class,
                callbackListener);
    }
}
