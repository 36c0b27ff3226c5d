/*
 * Fetches one clinic by id with an authorized GET and passes the reply, requested as Clinic, to
 * completed(). The path map given to the constructor must hold clinicId.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetClinicWebService extends WebService {
    private String wsUrl;
    private HashMap<String,String> pathParams;
    public GetClinicWebService(HashMap<String,String> pathParams, WebServiceListener getClinicWSListener) {
        super(getClinicWSListener);
        this.pathParams = pathParams;
        // Assigned in the constructor and never changed here, so every instance calls the same
        // endpoint.
        wsUrl = "/clinics/{clinicId}";
    }

    @Override
    public void execute() {
        // The null query map means only the clinic id shapes the request.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, null,
                Clinic.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject,error);
                    }
                });
    }
}
