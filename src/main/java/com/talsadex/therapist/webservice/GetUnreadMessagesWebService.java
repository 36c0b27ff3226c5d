/*
 * Fetches a therapist's messages with an authorized GET and gives the caller only the message
 * list, not its wrapper. The constructor stores the path and query maps. execute builds the
 * service URL from the relative template, attaches the authorization header and asks for the body
 * to be read as a MessageContainer. The inner listener then unwraps that container before passing
 * the result on through the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.MessageContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the GetUnreadMessages Web Service.
 */
public class GetUnreadMessagesWebService extends WebService {
    /**
     * Path template whose placeholders are clinicId and therapistId; the pathParams map is passed
     * alongside it to executeGet.
     */
    private static final String URL = "/clinics/{clinicId}/therapists/{therapistId}/messages";

    private String clinicId;
    private String therapistId;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;

    public GetUnreadMessagesWebService(HashMap<String, String> pathParams,
                                        HashMap<String, String> queryParams,
                                        WebServiceListener callbackListener) {
        super(callbackListener);
        this.queryParams = queryParams;
        this.pathParams = pathParams;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executeGet(
                ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                MessageContainer.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        // A null container yields a null message list instead of a
                        // NullPointerException, and appError is passed through unchanged either
                        // way.
                        MessageContainer messageContainer = (MessageContainer) wsResponseObject;
                        completed(messageContainer != null ? messageContainer.getMessages() : null, appError);
                    }
                });
    }
}
