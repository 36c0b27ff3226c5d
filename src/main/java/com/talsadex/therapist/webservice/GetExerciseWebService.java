/*
 * Lists exercises with a GET on the fixed exercises path, sending the authorization header and
 * ExerciseContainer as the response type. The result is forwarded through completed to the
 * listener given at construction.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.ExerciseContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetExerciseWebService extends WebService {

    private static final String URL = "/exercises";
    private HashMap<String, String> queryParams;

    /**
     * queryParams is stored by reference and read only when execute runs.
     */
    public GetExerciseWebService(HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.queryParams = queryParams;
    }

    @Override
    public void execute() {
        // Null goes in the path-parameter slot because this path has no placeholders, so only
        // queryParams shapes the request.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL), HeaderBuilder.buildAuthorizationHeader(), null, queryParams,
                ExerciseContainer.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
