/*
 * Removes a device registration for a person's application with one authorized DELETE, then
 * forwards the reply to completed(). The personId, applicationId and deviceId path values come
 * from the map given to the constructor. execute() clears canExpireSession before sending. This is
 * the flag the per-item delete callbacks check before they call handleExpiredSession().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class DeleteNotificationTokenWebService extends WebService {
    private String wsUrl = "/persons/{personId}/applications/{applicationId}/devices/{deviceId}" ;
    public HashMap<String, String> wsParams;

    public interface DeleteNotificationTokenWebServiceListener extends WebServiceListener {
    }

    /**
     * The listener is handed to the base constructor; wsParams is kept by reference, so entries
     * the caller changes before execute() still take effect.
     */
    public DeleteNotificationTokenWebService(HashMap<String, String> wsParams, DeleteNotificationTokenWebServiceListener deleteNotificationTokenWebServiceListener) { super(deleteNotificationTokenWebServiceListener);
        this.wsParams=wsParams;
    }

    @Override
    public void execute() {
        // This request does not trigger session expiry handling
        canExpireSession = false;
        // Passes no query parameters and a null response type, so no model class is requested for
        // the reply; only the raw object and the error reach completed().
        wsImplementation.executeDelete(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl), HeaderBuilder.buildAuthorizationHeader(), wsParams, null, null, new WebServiceListener() {
            @Override
            public void onComplete(Object responseObject, AppError error) {
                completed(responseObject, error);
            }
        });
    }
}
