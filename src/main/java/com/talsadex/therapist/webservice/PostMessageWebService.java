/*
 * Posts a message into an episode and picks between two endpoints by the isClinical flag captured
 * at construction. The constructor wraps the Message in a PostMessageRequest. execute sends that
 * wrapper with the authorization header and the given path and query maps, expecting a Message
 * back. The result and any error go unchanged to the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;
import com.talsadex.therapist.webservice.request.PostMessageRequest;

import java.util.HashMap;

public class PostMessageWebService extends WebService{

    private static final String CLINICAL_URL = "/clinics/{clinicId}/episodes/{episodeId}/clinical-messages";
    private static final String PATIENT_URL = "/clinics/{clinicId}/episodes/{episodeId}/messages";

    private PostMessageRequest postMessageRequest;
    private HashMap<String, String> queryParams;
    private HashMap<String, String> pathParams;
    /**
     * Read at execute time: true selects CLINICAL_URL and false selects PATIENT_URL. Both
     * templates share the clinicId and episodeId placeholders, so one pathParams map fits either
     * endpoint.
     */
    private boolean isClinical;

    public PostMessageWebService(HashMap<String, String> pathParams,
                                 HashMap<String, String> queryParams,
                                 Message message,
                                 boolean isClinical,
                                 WebServiceListener callbackListener) {

        super(callbackListener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        postMessageRequest = new PostMessageRequest(message);
        this.isClinical = isClinical;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        // With isClinical true, the template handed to generateWebServiceUrl is
        // /clinics/{clinicId}/episodes/{episodeId}/clinical-messages; with false it ends in
        // /messages instead.
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(isClinical ? CLINICAL_URL : PATIENT_URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                postMessageRequest,
                Message.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }

    /**
     * Declares no methods beyond WebServiceListener.
     */
    public interface PostMessageWebServiceListener extends WebServiceListener {
    }
}
