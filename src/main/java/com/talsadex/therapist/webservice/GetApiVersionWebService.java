/*
 * Requests the API version from /version with one GET, sending only the caller's query parameters,
 * and forwards the reply, requested as ApiVersion, to completed().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ApiVersion;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetApiVersionWebService extends WebService {
    private static final String URL = "/version";
    public HashMap<String, String> wsQueryParams;

    public interface GetApiVersionsWebServiceListener extends WebServiceListener {
    }

    /**
     * Accepts any WebServiceListener; this constructor does not require the
     * GetApiVersionsWebServiceListener subtype.
     */
    public GetApiVersionWebService(HashMap<String, String> wsQueryParams, WebServiceListener webServiceListener) {
        super(webServiceListener);
        this.wsQueryParams = wsQueryParams;
    }

    @Override
    public void execute() {
        // The null header argument means no authorization header is built, and the null path map
        // fits a URL with no placeholders, so wsQueryParams is the only part of the request the
        // caller varies.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                null, null, wsQueryParams, ApiVersion.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject, error);
                    }
                });
    }
}
