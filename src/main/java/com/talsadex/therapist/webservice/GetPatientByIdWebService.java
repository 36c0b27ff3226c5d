/*
 * Loads a single patient of a clinic with a GET carrying the authorization header, with Patient as
 * the response type. Only path parameters are sent, alongside the clinicId and patientId
 * placeholders. The result reaches the caller's listener through completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetPatientByIdWebService extends WebService {
    private HashMap<String, String> pathParams;
    private String wsUrl;

    public GetPatientByIdWebService(HashMap<String, String> pathParams, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        wsUrl = "/clinics/{clinicId}/patients/{patientId}";
    }

    @Override
    public void execute() {
        // The query slot receives null because this class keeps no query map.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(), pathParams, null, Patient.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
