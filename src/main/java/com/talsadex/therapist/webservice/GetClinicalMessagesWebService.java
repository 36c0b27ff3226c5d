/*
 * Fetches the clinical messages of one episode in a clinic with an authorized GET and forwards the
 * reply, requested as MessageResponse, to completed(). The path map supplies clinicId and
 * episodeId, and the query map passes any extra filters the caller sets. The caller may pass any
 * WebServiceListener; the declared subtype is not required.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.MessageResponse;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetClinicalMessagesWebService extends WebService {
    private static final String GET_MESSAGE_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}/clinical-messages";
    /**
     * execute() reads this public field, so a caller that reassigns it before execute() changes
     * the endpoint.
     */
    public String wsUrl = "/clinics/{clinicId}/episodes/{episodeId}/clinical-messages";
    /**
     * Public and held by reference, so entries the caller changes before execute() take effect.
     */
    public HashMap<String, String> wsPathParams;
    public HashMap<String, String> wsQueryParams;

    public interface GetMessagesWebServiceListener extends WebServiceListener {
    }

    public GetClinicalMessagesWebService(HashMap<String, String> wsPathParams, HashMap<String, String> wsQueryParams, WebServiceListener getMessagesWebServiceListener) {
        super(getMessagesWebServiceListener);
        this.wsPathParams = wsPathParams;
        this.wsQueryParams = wsQueryParams;
    }

    @Override
    public void execute() {
        // Both maps are passed as given; wsQueryParams may be null, as other services pass null in
        // this position.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl), HeaderBuilder.buildAuthorizationHeader(),
                wsPathParams, wsQueryParams, MessageResponse.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject, error);
                    }
                });
    }
}
