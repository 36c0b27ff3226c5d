/*
 * Sends a receipt PUT for each alert id in a batch, with every request reusing the single
 * PutAlertReceiptRequest body built in the constructor. For each id, buildPathParams creates a
 * fresh map that combines the stored clinic and therapist ids with that alert id, so the requests
 * share no path state. Each request's outcome goes separately to the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.PutAlertReceiptRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;
import java.util.List;

public class PutAlertReceiptWebService extends WebService{

    private static final String URL = "/clinics/{clinicId}/staff/{staffId}/alerts/{alertId}/receipt";

    private PutAlertReceiptRequest wsRequest;
    private List<String> alertIds;
    private String clinicId;
    private String therapistId;

    public PutAlertReceiptWebService(List<String> alertIds, String clinicId, String therapistId,
                                     WebServiceListener callbackListener) {
        super(callbackListener);
        this.alertIds = alertIds;
        this.clinicId = clinicId;
        this.therapistId = therapistId;

        wsRequest = new PutAlertReceiptRequest();
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        // With two alert ids, two PUTs are issued and completed is reached once per reply. An
        // empty list issues no request and never reaches completed, and a null list throws
        // NullPointerException here.
        for (String alertId : alertIds) {
            wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                    HeaderBuilder.buildAuthorizationHeader(),
                    buildPathParams(alertId),
                    null,
                    wsRequest,
                    null,
                    new WebServiceListener() {
                        @Override
                        public void onComplete(Object wsResponseObject, AppError appError) {
                            completed(wsResponseObject, appError);
                        }
                    });
        }
    }

    /**
     * The therapist id goes under the key staffId to match the URL placeholder. For alert id a2
     * the map holds clinicId, staffId and alertId, with a2 as the last value.
     */
    private HashMap<String, String> buildPathParams(String alertId) {
        HashMap<String, String> pathParams = new HashMap<>();

        pathParams.put("clinicId", clinicId);
        pathParams.put("staffId", therapistId);
        pathParams.put("alertId", alertId);

        return pathParams;
    }
}
