/*
 * Fetches one person with a GET on the person path carrying the authorization header, with Person
 * as the response type. Only path parameters are sent, and the query slot is null. When the reply
 * arrives, the inner listener checks the error code: zero counts as success and the response is
 * cast to Person. Both branches then hand the response and error to completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetPersonWebService extends WebService {
    public static final String DEBUG_TAG = GetPersonWebService.class.getSimpleName();

    public HashMap<String, String> wsParams;
    public String wsUrl;

    /**
     * Requires a GetPersonWebServiceListener, an empty subtype of WebServiceListener.
     */
    public GetPersonWebService(HashMap<String, String> wsParams, GetPersonWebServiceListener listener) {
        super(listener);
        this.wsParams = wsParams;
        this.wsUrl = "/persons/{personId}";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                                    HeaderBuilder.buildAuthorizationHeader(),
                                    wsParams,
                                    null,
                                    Person.class,
                                    new WebServiceListener() {
                                        @Override
                                        public void onComplete(Object response, AppError error) {
                                            // An error code of 0 marks success; any other code
                                            // forwards the raw response unchanged.
                                            if (error.getErrorCode() == 0) {
                                                // verify no errors
                                                Person returnedPerson = (Person) response;

                                                completed(returnedPerson, error);
                                            }
                                            else {
                                                completed(response, error);
                                            }
                                        }
                                    });
    }

    public interface GetPersonWebServiceListener extends WebServiceListener { }
}
