/*
 * Loads the messages of one clinic episode with a GET carrying the authorization header, with
 * MessageResponse as the response type. The constructor stores the path map, the query map and the
 * messages path. execute sends them and relays the response and error through completed to the
 * listener given at construction.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.MessageResponse;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetPatientMessagesWebService extends WebService {
    public static final String DEBUG_TAG = GetPatientMessagesWebService.class.getSimpleName();

    /**
     * Path with clinicId and episodeId placeholders, copied into wsUrl by the constructor.
     */
    private static final String GET_MESSAGE_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}/messages";
    public HashMap<String, String> wsPathParams;
    public HashMap<String, String> wsQueryParams;
    public String wsUrl;

    /**
     * Takes any WebServiceListener, so the GetMessagesWebServiceListener declared below is not
     * required here.
     */
    public GetPatientMessagesWebService(HashMap<String, String> wsParams, HashMap<String, String> wsQueryParams, WebServiceListener listener) {
        super(listener);
        this.wsPathParams = wsParams;
        this.wsQueryParams = wsQueryParams;
        this.wsUrl = GET_MESSAGE_PATH_URL;
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                                    HeaderBuilder.buildAuthorizationHeader(),
                                    wsPathParams,
                                    wsQueryParams,
                                    MessageResponse.class,
                                    new WebServiceListener() {
                                        @Override
                                        public void onComplete(Object response, AppError error) {
                                            completed(response, error);
                                        }
                                    });
    }

    /**
     * Marker subtype that adds no methods to WebServiceListener and can be passed to the
     * constructor like any other listener.
     */
    public interface GetMessagesWebServiceListener extends WebServiceListener { }
}
