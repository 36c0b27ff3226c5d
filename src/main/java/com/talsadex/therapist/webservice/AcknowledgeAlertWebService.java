/*
 * Sends a PUT to the acknowledgement endpoint of one alert, for one staff member in one clinic,
 * and relays the outcome to the listener given at construction. The caller supplies the clinicId,
 * staffId and alertId path values in wsParams. execute() sends a PutAlertAcknowledgementRequest
 * that the constructor builds, asks for the reply as an Alert, and routes the result through
 * completed().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.model.PutAlertAcknowledgementRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class AcknowledgeAlertWebService extends WebService {

    public static final String DEBUG_TAG = "AcknowledgeAlertWebService";
    public HashMap<String, String> wsParams;
    /**
     * Template for the request path; wsParams needs values for clinicId, staffId and alertId to
     * fill its placeholders.
     */
    public String wsUrl = "/clinics/{clinicId}/staff/{staffId}/alerts/{alertId}/acknowledgement";
    private PutAlertAcknowledgementRequest wsRequest;
    public interface AcknowledgeAlertWebServiceListener extends WebServiceListener {
    }

    // 1. Pass "Path Params in HashMap" & callback listener to constructor.
    public AcknowledgeAlertWebService(HashMap<String,String> wsParams,
                                      AcknowledgeAlertWebServiceListener acknowledgeAlertWebServiceListener) {
        super(acknowledgeAlertWebServiceListener);
        this.wsParams = wsParams;
        // The body object is created once per instance and nothing is set on it here, so repeated
        // execute() calls send the same object.
        this.wsRequest = new PutAlertAcknowledgementRequest();
    }

    // 2. Implement execute()
    @Override
    public void execute(){
        // The null sits where the delete and get services pass query parameters, so this PUT sends
        // only path values and the body.
        wsImplementation.executePut(
                ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,
                null, wsRequest, Alert.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject, error);
                    }
                });
    }
    // 3. Implement execute listener
    @Override
    public void completed(Object responseObject, AppError error) {
        // The anonymous listener in execute() forwards here, so any handling of the
        // acknowledgement reply specific to this service belongs in this method.
        super.completed(responseObject, error);
    }

    @Override
    public void cancelWebService() {
        super.cancelWebService();
    }

}
