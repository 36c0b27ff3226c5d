/*
 * Issues a PUT request for an exercise's media. The exercise id and name become path parameters
 * and the content type becomes a query parameter. The outcome is handed back through a
 * PutCompleteListener. The request starts as soon as putMedia is called.
 */
package com.talsadex.therapist.webservice.common;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.webservice.PutExerciseMediaWebService;

import java.util.HashMap;

public class ExerciseMediaHelper {

    /**
     * A null putCompleteListener is allowed; the response is then dropped without notice.
     */
    public void putMedia(String sourceGuid, String exerciseId, String name, String contentType, final PutCompleteListener putCompleteListener) {
        // An empty Exercise is passed to the web service alongside the two parameter maps.
        PutExerciseMediaWebService putExerciseMediaWebService = new PutExerciseMediaWebService(buildPathParams(exerciseId, name), buildQueryParams(contentType),
                new Exercise(), new WebServiceListener() {
            @Override
            public void onComplete(Object responseObject, AppError error) {
                if (putCompleteListener != null) {
                    putCompleteListener.onComplete(responseObject, error);
                }
            }
        });
        putExerciseMediaWebService.execute();
    }

    /**
     * Builds a new map on each call, keyed "exerciseId" and "name"; null values are stored as
     * given, since HashMap accepts them.
     */
    private HashMap<String, String> buildPathParams(String exerciseId, String name) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("exerciseId", exerciseId);
        pathParams.put("name", name);
        return pathParams;
    }

    private HashMap<String, String> buildQueryParams(String contentType) {
        HashMap<String, String> queryStringParams = new HashMap<>();
        queryStringParams.put("contentType", contentType);
        return queryStringParams;
    }
}
