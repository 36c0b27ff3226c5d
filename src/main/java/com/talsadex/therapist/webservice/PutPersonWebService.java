/*
 * Updates a person's profile with a PUT to the person path. The Person is wrapped in a
 * PutPersonRequest at construction, that wrapper is the body, and the reply is read as a Person.
 * The constructor accepts only the nested PutPersonWebServiceListener, a member-less subtype of
 * WebServiceListener, so callers must implement that type rather than the base listener.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.PutPersonRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This is the webservice call to update the profile of a Person.
 */
public class PutPersonWebService extends WebService
{
    private String wsUrl;
    private PutPersonRequest wsRequestObject;
    public HashMap<String, String> wsParams;


    public PutPersonWebService(Person person,HashMap<String, String> wsParams, PutPersonWebServiceListener listener)
    {
        super(listener);

        this.wsParams=wsParams;
        wsRequestObject=new PutPersonRequest(person);
        this.wsUrl = "/persons/{personId}";
    }

    @Override
    public void execute()
    {
        // No query map is sent, and wsParams fills the personId segment.
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,null,wsRequestObject,Person.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        completed(webServiceResponse,appError);
                    }
                });
    }


    /**
     * Adds no methods and only narrows the listener type that the constructor accepts.
     */
    public interface PutPersonWebServiceListener extends WebServiceListener
    {

    }
}
