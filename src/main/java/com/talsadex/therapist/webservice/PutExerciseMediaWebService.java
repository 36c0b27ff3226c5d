/*
 * Posts media for an exercise and expects an UploadUrl in reply, although the class name says Put.
 * The in-flight Call is kept in the CancelWebServiceManager singleton under the media name taken
 * from the path map, so other code can reach it by that key. The same key is removed when the
 * reply arrives, and the listener, if any, is then notified.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.CancelWebServiceManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.UploadUrl;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

import retrofit2.Call;

public class PutExerciseMediaWebService extends WebService {

    /**
     * Both braced segments come from the path map, and its name entry also serves as the registry
     * key below.
     */
    private static final String URL = "/exercises/{exerciseId}/media/{name}";
    Exercise exercise;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;

    public PutExerciseMediaWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams,
                                     Exercise exercise, WebServiceListener listener) {
        super(listener);
        this.queryParams = queryParams;
        this.pathParams = pathParams;
        this.exercise = exercise;
    }

    @Override
    public void execute() {
       Call uploadUrl = wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, queryParams, exercise, UploadUrl.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        // The registry entry is removed before the listener runs, so the key no
                        // longer refers to a finished call.
                        CancelWebServiceManager.getInstance().removeCall(pathParams.get("name"));
                        if(callbackListener != null) {
                            callbackListener.onComplete(webServiceResponse, appError);
                        }
                    }
                });
        // The Call is registered only after executePost returns it. If the path map has no name
        // entry, get returns null, and that null is the key used here and in the removal above.
        CancelWebServiceManager.getInstance().storeCall(pathParams.get("name"), uploadUrl);
    }
}
