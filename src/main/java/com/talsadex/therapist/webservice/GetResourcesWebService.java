/*
 * Lists resource materials with a GET carrying the authorization header, on a fixed path with no
 * placeholders, with ResourceContainer as the response type. Null fills the path-parameter slot
 * and queryParams carries any filtering. The inner listener hands the response and error to
 * completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.ResourceContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetResourcesWebService extends WebService {
    private HashMap<String, String> queryParams;
    private String wsUrl;

    /**
     * queryParams is stored by reference and read only when execute runs.
     */
    public GetResourcesWebService(HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.queryParams = queryParams;
        wsUrl = "/resource-materials";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(), null, queryParams, ResourceContainer.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
