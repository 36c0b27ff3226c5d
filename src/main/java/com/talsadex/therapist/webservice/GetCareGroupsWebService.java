/*
 * Fetches a clinic's care groups with one authorized GET, filling clinicId from the path map, and
 * hands the reply, requested as CareGroupContainer, to completed().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.CareGroupContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetCareGroupsWebService extends WebService {
    private String wsUrl;
    private HashMap<String,String> pathParams;
    public GetCareGroupsWebService(HashMap<String,String> pathParams, WebServiceListener getCareGroupsWSListener) {
        super(getCareGroupsWSListener);
        this.pathParams = pathParams;
        // The template starts with an extra /clinic segment ahead of /clinics, which the other
        // clinic templates in these services do not have.
        wsUrl = "/clinic/clinics/{clinicId}/care-groups";
    }

    @Override
    public void execute() {
        // No query parameters are passed, so the request depends only on clinicId.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, null,
                CareGroupContainer.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject,error);
                    }
                });
    }
}
