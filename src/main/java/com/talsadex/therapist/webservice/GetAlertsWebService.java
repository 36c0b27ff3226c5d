/*
 * Fetches the alerts of one staff member in a clinic with one authorized GET and forwards the
 * reply, requested as Alert, to completed(). The clinicId and staffId values come from the path
 * map given to the constructor.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetAlertsWebService extends WebService {
    /**
     * An instance field rather than a constant, but nothing here reassigns it; pathParams must
     * supply clinicId and staffId.
     */
    private String URL = "/clinics/{clinicId}/staff/{staffId}/alerts";
    private HashMap<String,String> pathParams;

    /**
     * Adds no methods, so listeners receive only the two-argument onComplete.
     */
    public interface GetAlertsWebServiceListener extends WebServiceListener {
    }
    public GetAlertsWebService(HashMap<String,String> pathParams, GetAlertsWebServiceListener getAlertsWebServiceListener) {
        super(getAlertsWebServiceListener);
        this.pathParams = pathParams;
    }

    @Override
    public void execute() {
        // Only path parameters are sent; the null query map adds nothing to the URL.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, null,
                Alert.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject,error);
                    }
                });

    }
}
