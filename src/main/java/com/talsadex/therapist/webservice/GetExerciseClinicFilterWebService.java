/*
 * Requests the exercises of one clinic with a GET carrying the authorization header from
 * HeaderBuilder, with ExerciseContainer as the response type. The path holds a {clinicId}
 * placeholder and is sent alongside pathParams, while queryParams carries any filters. The inner
 * listener only forwards the response and error to completed, which reports to the caller's
 * listener.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.ExerciseContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetExerciseClinicFilterWebService extends WebService {
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;
    private String wsUrl;

    public GetExerciseClinicFilterWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        // The path is fixed for every instance, so only the two maps vary between requests.
        wsUrl = "/clinic/clinics/{clinicId}/exercises";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(), pathParams, queryParams, ExerciseContainer.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
