/*
 * POSTs a ResourceMaterial to a media path keyed by resourceMaterialId and name, and reads the
 * reply as an UploadUrl. Unlike its sibling services, the inner listener does not go through the
 * inherited completed method. It hands the raw response and error straight to callbackListener.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.model.UploadUrl;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PostResourceMediaWebService extends WebService {
    /**
     * Two placeholders, resourceMaterialId and name, so the pathParams map is paired with both.
     */
    private static final String URL = "/resource-materials/{resourceMaterialId}/media/{name}";


    private ResourceMaterial resourceMaterial;
    private HashMap<String, String> queryParams;
    private HashMap<String, String> pathParams;

    public PostResourceMediaWebService(HashMap<String, String> pathParams,
                                       HashMap<String, String> queryParams,
                                       ResourceMaterial resourceMeterial,
                                       WebServiceListener callBackListener) {

        super(callBackListener);
        this.queryParams = queryParams;
        this.pathParams = pathParams;
        this.resourceMaterial = resourceMeterial;
    }
    
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                resourceMaterial,
                UploadUrl.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        // Because of the null check, a service built without a listener still
                        // sends the request but drops the outcome instead of throwing inside the
                        // callback.
                        if (callbackListener != null) {
                            callbackListener.onComplete(wsResponseObject, appError);
                        }
                    }
                });
    }
}
