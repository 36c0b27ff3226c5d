/*
 * POSTs to a device path for a person and application, named by personId, applicationId and
 * deviceId, with all three taken from the public wsParams map. No query map is passed, the body is
 * an empty string, and the reply is read as a plain Object. The result and error go unchanged to
 * the inherited completed method. The constructor requires the nested listener type.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the Post Notification Web Service.
 */
public class PostNotificationWebService extends WebService {
    /**
     * An instance field, not static final; nothing in this class reassigns it.
     */
    private String wsUrl = "/persons/{personId}/applications/{applicationId}/devices/{deviceId}";

    public HashMap<String, String> wsParams;

    public PostNotificationWebService(HashMap<String, String> wsParams,
                                       PostNotificationWebServiceListener callbackListener) {
        super(callbackListener);
        this.wsParams = wsParams;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,
                null,
                "",
                Object.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }

    /**
     * Declares no methods beyond WebServiceListener; the constructor accepts only this type.
     */
    public interface PostNotificationWebServiceListener extends WebServiceListener {
    }
}
