/*
 * Updates a resource material with a PUT. It sends a ResourceMaterialRequest built from the given
 * ResourceMaterial and reads the reply as a ResourceMaterial. The request object is created in the
 * constructor, the path map wsParams supplies the resourceMaterialId segment, and execute routes
 * the outcome to the inherited completed method.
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

/**
 * This is the webservice call to update a resource material.
 */
public class PutResourceMaterialWebService extends WebService
{
    private String wsUrl;
    private ResourceMaterialRequest wsRequestObject;
    /**
     * The field is public and mutable, so callers can change path values after construction and
     * before execute.
     */
    public HashMap<String, String> wsParams;


    public PutResourceMaterialWebService(ResourceMaterial resourceMaterial,HashMap<String, String> wsParams, WebServiceListener listener)
    {
        super(listener);

        this.wsParams=wsParams;
        wsRequestObject=new ResourceMaterialRequest(resourceMaterial);
        this.wsUrl = "/resource-materials/{resourceMaterialId}";
    }

    @Override
    public void execute()
    {
        // Query parameters are passed as null, so only wsParams and the request body shape the
        // call.
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,null,wsRequestObject,ResourceMaterial.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        // The outcome goes to completed unchanged rather than straight to the
                        // listener.
                        completed(webServiceResponse,appError);
                    }
                });
    }


}
