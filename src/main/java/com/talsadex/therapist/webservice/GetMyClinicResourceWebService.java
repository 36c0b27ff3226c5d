/*
 * Retrieves resource materials for one clinic through a GET carrying the authorization header,
 * with ResourceContainer as the response type. The caller supplies the map sent with the
 * {clinicId} path, plus a query map. execute sends both with the built address and passes the
 * response and error straight to completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.ResourceContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetMyClinicResourceWebService extends WebService {
    private HashMap<String, String> queryParams;
    private HashMap<String, String> pathParams;
    private String wsUrl;

    /**
     * The maps are kept by reference, so changes made after construction but before execute still
     * reach the request.
     */
    public GetMyClinicResourceWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        wsUrl = "/clinic/clinics/{clinicId}/resource-materials";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(), pathParams, queryParams, ResourceContainer.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
