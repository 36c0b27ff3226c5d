/*
 * Sends a password change for a person as a PUT to the person's password path. The constructor
 * builds a PutPasswordRequest from the old and new passwords at once, so the body is fixed before
 * execute runs. The reply is relayed unchanged to the listener when one is present.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.PutPasswordRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This is the webservice call to change the password for a Person.
 */
public class PutPasswordWebService extends WebService
{
    private String wsUrl;
    private PutPasswordRequest wsRequestObject;
    public HashMap<String, String> wsParams;


    public PutPasswordWebService(String oldPassword,String newPassword,HashMap<String, String> wsParams, WebServiceListener listener)
    {
        super(listener);

        this.wsParams=wsParams;
        this.wsUrl = "/persons/{personId}/password";
        wsRequestObject=new PutPasswordRequest(oldPassword,newPassword);

    }

    @Override
    public void execute()
    {
        // wsParams serves as the path map for the personId segment. The query map and the response
        // class are both passed as null, so no query values are added and no reply type is named.
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,null,wsRequestObject,null,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        // The null check lets callers run the request without supplying a
                        // listener.
                        if(callbackListener != null) {
                            callbackListener.onComplete(webServiceResponse, appError);
                        }
                    }
                });
    }

}
