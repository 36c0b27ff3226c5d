/*
 * Creates a standalone resource material with an authorized POST to a path that has no
 * placeholders. The constructor wraps the given ResourceMaterial in a ResourceMaterialRequest and
 * sets the path. execute sends that wrapper with the path and query maps and reads the reply back
 * as a ResourceMaterial. The result and error are forwarded untouched to the inherited completed
 * method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.model.ResourceMaterialRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PostResourceMaterialWebService extends WebService{

    private String wsUrl;

    private ResourceMaterialRequest wsRequestObject;
    private HashMap<String, String> queryParams;
    private HashMap<String, String> pathParams;

    /**
     * queryParams comes before pathParams here. Both are HashMap<String, String>, so passing them
     * in the other order compiles and hands each map to the other slot of executePost.
     */
    public PostResourceMaterialWebService(HashMap<String, String> queryParams,
                                          HashMap<String, String> pathParams,
                                          ResourceMaterial material,
                                          WebServiceListener callbackListener) {

        super(callbackListener);
        wsRequestObject = new ResourceMaterialRequest(material);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        wsUrl = "/resource-materials";
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                wsRequestObject,
                ResourceMaterial.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
