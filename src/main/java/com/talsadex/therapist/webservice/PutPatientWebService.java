/*
 * Updates a patient within a clinic through a PUT to the clinic's patient path. It sends the
 * Patient as the body and names Patient.class as the reply type. The constructor stores the maps
 * and the body, and execute sends the request and passes the outcome to the inherited completed
 * method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PutPatientWebService extends WebService {

    private String wsUrl;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;
    private Patient patient;


    public PutPatientWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, Patient patient, WebServiceListener listener){
        super(listener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        // clinicId and patientId are the braced segments that the stored path map is sent with.
        this.wsUrl = "/clinics/{clinicId}/patients/{patientId}";
        this.patient=patient;

    }

    @Override
    public void execute()
    {
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,queryParams,patient,Patient.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        // Result and error are handed to completed unchanged.
                        completed(webServiceResponse,appError);
                    }
                });
    }
}
