/*
 * Sends one authorized DELETE for a message receipt within a clinic episode and forwards the reply
 * to completed(). The caller passes the clinicId, episodeId and messageId path values in wsParams,
 * plus any query parameters. Before forwarding, the callback changes one status code into the
 * success code.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This webservice deletes a message receipt.
 */

public class DeleteMessageReceiptWebService extends WebService{
    public interface DeleteMessageReceiptWebServiceListener extends WebServiceListener {
    }

    public HashMap<String, String> wsParams;
    private static final String URL = "/clinics/{clinicId}/episodes/{episodeId}/message-receipts/{messageId}";
    private HashMap<String, String> queryParams;
    private String messageId;


    /**
     * The {messageId} placeholder is filled from wsParams, so that map needs a messageId key as
     * well as clinicId and episodeId.
     */
    public DeleteMessageReceiptWebService(HashMap<String, String> wsParams, HashMap<String, String> queryParams, String messageId, WebServiceListener webServiceListener) {
        super(webServiceListener);
        this.wsParams = wsParams;
        this.queryParams = queryParams;
        this.messageId = messageId;
    }
    @Override
    public void execute() {
        // No model is read from the reply; Object.class is passed as the response type.
        wsImplementation.executeDelete(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(), wsParams, queryParams, Object.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        // A 204 (no content) response counts as success
                        if (error.getErrorCode() == 204) {
                            // Zero is the code that the other services treat as success, since
                            // they test getErrorCode() != 0, so completed() sees this reply as
                            // error-free.
                            error.setErrorCode(0);
                        }
                        completed(responseObject, error);
                    }
                });
    }

}
