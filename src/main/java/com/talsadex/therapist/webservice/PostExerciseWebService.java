/*
 * Creates an exercise with an authorized POST to a top-level path that carries no placeholders.
 * Both the path and query maps are fresh empty HashMaps built on each execute, so the Exercise
 * body given at construction is the only input. The reply is read as an Exercise and passed with
 * any error to the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the Post Exercise Web Service.
 */
public class PostExerciseWebService extends WebService {
    private static final String URL = "/exercises";

    /**
     * Package-private rather than private, so classes in the same package can read or swap the
     * body before execute.
     */
    Exercise exercise;

    public PostExerciseWebService(Exercise exercise, WebServiceListener callbackListener) {
        super(callbackListener);
        this.exercise = exercise;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                new HashMap<String, String>(),
                new HashMap<String, String>(),
                exercise,
                Exercise.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
