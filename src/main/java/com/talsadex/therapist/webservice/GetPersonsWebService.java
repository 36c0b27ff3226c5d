/*
 * Lists persons with a GET on the fixed persons path carrying the authorization header, with
 * PersonContainer as the response type. Only a query map is used because the path has no
 * placeholders, so null fills the path-parameter slot. The inner listener forwards the response
 * and error to completed, which reports to the listener given at construction.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.PersonContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetPersonsWebService extends WebService {
    public static final String DEBUG_TAG = GetPersonsWebService.class.getSimpleName();

    public HashMap<String, String> queryParams;
    public String wsUrl;

    /**
     * Accepts only a GetPersonsWebServiceListener, which adds no methods to WebServiceListener.
     * The query map is kept by reference.
     */
    public GetPersonsWebService(HashMap<String, String> queryParams, GetPersonsWebServiceListener listener) {
        super(listener);
        this.queryParams = queryParams;
        this.wsUrl = "/persons";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                                    HeaderBuilder.buildAuthorizationHeader(),
                                    null,
                                    queryParams,
                                    PersonContainer.class,
                                    new WebServiceListener() {
                                        @Override
                                        public void onComplete(Object response, AppError error) {
                                            completed(response, error);
                                        }
                                    });
    }

    /**
     * Empty marker subtype that callers implement so they can pass a listener to the constructor.
     */
    public interface GetPersonsWebServiceListener extends WebServiceListener { }
}
