/*
 * Marks messages in an episode as received by POSTing a receipt request built from a list of
 * message ids. The constructor wraps the ids in a MessageReceiptRequest once. execute sends that
 * request with the authorization header and the given path and query maps. No response type is
 * requested. Before the result reaches the inherited completed method, the listener rewrites an
 * error code of 204 to 0.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;
import com.talsadex.therapist.webservice.request.MessageReceiptRequest;

import java.util.HashMap;
import java.util.List;

/**
 * This class provides the implementation for executing the Post Message Receipt Web Service.
 */
public class PostMessageReceiptWebService extends WebService {
    private static final String URL = "/clinics/{clinicId}/episodes/{episodeId}/message-receipts";

    private MessageReceiptRequest messageReceiptRequest;
    private HashMap<String, String> queryParams;
    /**
     * Public and used as the path parameters, paired with the clinicId and episodeId placeholders
     * of URL.
     */
    public HashMap<String, String> wsParams;

    public PostMessageReceiptWebService(HashMap<String, String> wsParams,
                                       HashMap<String, String> queryParams,
                                       List<String> messageIds,
                                       WebServiceListener callbackListener) {
        super(callbackListener);
        this.wsParams = wsParams;
        this.queryParams = queryParams;
        messageReceiptRequest = new MessageReceiptRequest(messageIds);
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
      // The response class is null, so no reply body is requested for decoding; the outcome of a
      // receipt post is carried by appError.
      wsImplementation.executePost(
                ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,
                queryParams,
                messageReceiptRequest,
                null,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        // 204 is the HTTP No Content status. A reply with code 204 reaches
                        // completed with code 0, while any other code, such as 400, passes through
                        // untouched.
                        if (appError.getErrorCode() == 204) {
                            appError.setErrorCode(0); // no content is not an error
                        }
                        completed(wsResponseObject, appError);
                    }
                });
    }

    public interface PostMessageReceiptWebServiceListener extends WebServiceListener {
    }
}
