/*
 * Loads one session with a GET on the session path carrying the authorization header, with Session
 * as the response type. Both a path map for the {sessionId} placeholder and a query map are sent.
 * The inner listener checks the error code: zero counts as success and the response is cast to
 * Session. Both branches then pass the response and error to completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Session;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetSessionWebService extends WebService {
    public static final String DEBUG_TAG = GetSessionWebService.class.getSimpleName();

    public HashMap<String, String> wsParams;
    public String wsUrl;
    public HashMap<String, String> wsQueryParams;

    /**
     * Requires a GetSessionWebServiceListener. The second argument is stored as wsQueryParams.
     */
    public GetSessionWebService(HashMap<String, String> wsParams, HashMap<String, String> queryParams, GetSessionWebServiceListener listener) {
        super(listener);
        this.wsParams = wsParams;
        this.wsUrl = "/sessions/{sessionId}";
        this.wsQueryParams = queryParams;
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                                    HeaderBuilder.buildAuthorizationHeader(),
                                    wsParams,
                                    wsQueryParams,
                                    Session.class,
                                    new WebServiceListener() {
                                        @Override
                                        public void onComplete(Object response, AppError error) {
                                            // Only error code 0 goes through the cast; a nonzero
                                            // code forwards the raw response.
                                            if (error.getErrorCode() == 0) {
                                                // The cast throws ClassCastException if the response
                                                // is not a Session; otherwise the same object is
                                                // passed on.
                                                Session returnedSession = (Session) response;
                                                completed(returnedSession, error);
                                            }
                                            else {
                                                completed(response, error);
                                            }
                                        }
                                    });
    }

    public interface GetSessionWebServiceListener extends WebServiceListener { }
}
