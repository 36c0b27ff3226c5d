/*
 * Fetches one resource material by identifier with a GET carrying the authorization header, with
 * ResourceMaterial as the response type. Only path parameters are sent, for the
 * {resourceMaterialId} placeholder, and null takes the query slot. The result is relayed unchanged
 * through completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetResourceMaterialByIdWebService extends WebService {
    private HashMap<String, String> pathParams;
    private String wsUrl;

    public GetResourceMaterialByIdWebService(HashMap<String, String> pathParams, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        wsUrl = "/resource-materials/{resourceMaterialId}";
    }

    @Override
    public void execute() {
        // ResourceMaterial tells the call which response type to produce; the inner listener never
        // inspects the result.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(), pathParams, null, ResourceMaterial.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
