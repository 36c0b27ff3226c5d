/*
 * Creates a patient under a clinic by POSTing the Patient given at construction, with the
 * authorization header and the clinicId path map. The query map argument is null rather than
 * empty, unlike the services that pass a new HashMap. The reply is read as a Patient and handed
 * with any error to the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PostPatientWebService extends WebService {
    private static final String URL = "/clinics/{clinicId}/patients";

    /**
     * Package-private, so code in the same package can read or replace the body before execute.
     */
    Patient patient;
    private HashMap<String, String> pathParams;

    public PostPatientWebService(HashMap<String,String> pathParams, Patient patient,
                                 WebServiceListener callbackListener) {
        super(callbackListener);
        this.patient = patient;
        this.pathParams = pathParams;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                null,
                patient,
                Patient.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
