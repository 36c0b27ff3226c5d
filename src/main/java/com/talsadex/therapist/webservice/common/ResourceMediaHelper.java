/*
 * Posts resource media. sourceGuid is sent as the "resourceMaterialId" path parameter, the name as
 * a second path parameter and the content type as a query parameter. The outcome is relayed
 * through the same PutCompleteListener type that the exercise helper uses.
 */
package com.talsadex.therapist.webservice.common;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.webservice.PostResourceMediaWebService;

import java.util.HashMap;

public class ResourceMediaHelper {

    /**
     * The request starts immediately. A null listener means the result is discarded.
     */
    public void postResourceMedia(String sourceGuid, String name, String contentType, final PutCompleteListener putCompleteListener) {
        PostResourceMediaWebService postResourceMediaWebService = new
                PostResourceMediaWebService(buildPathParams(sourceGuid, name), buildQueryParams(contentType),
                new ResourceMaterial(), new WebServiceListener() {
            @Override
            public void onComplete(Object responseObject, AppError error) {
                if (putCompleteListener != null) {
                    putCompleteListener.onComplete(responseObject, error);
                }
            }
        });
        postResourceMediaWebService.execute();
    }

    private HashMap<String, String> buildPathParams(String resourceMaterialId, String name) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("resourceMaterialId", resourceMaterialId);
        pathParams.put("name", name);
        return pathParams;
    }

    private HashMap<String, String> buildQueryParams(String contentType) {
        HashMap<String, String> queryStringParams = new HashMap<>();
        queryStringParams.put("contentType", contentType);
        return queryStringParams;
    }
}
