/*
 * Creates a prescription inside an episode with an authorized POST whose body is the Prescription
 * stored at construction. The path map, which is paired with the clinicId and episodeId
 * placeholders, and the query map are passed through as given. The reply is read as a Prescription
 * and forwarded with any error, untouched, to the inherited completed method. Nothing is
 * transformed on the way in or out, so the request and the response share one model type.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the PostPrescription Web Service.
 */
public class PostPrescriptionWebService extends WebService {

    private static final String URL = "/clinics/{clinicId}/episodes/{episodeId}/prescriptions";

    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;
    private Prescription prescriptionRequest;

    /**
     * Stores references only and checks no argument, so a null map or body is carried into execute
     * as it is.
     */
    public PostPrescriptionWebService(HashMap<String, String> pathParams,
                                      HashMap<String, String> queryParams,
                                      Prescription prescriptionRequest,
                                      WebServiceListener callbackListener) {

        super(callbackListener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.prescriptionRequest = prescriptionRequest;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                prescriptionRequest,
                Prescription.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
