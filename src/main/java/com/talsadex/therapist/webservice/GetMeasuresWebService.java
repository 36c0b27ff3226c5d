/*
 * Requests measure data for one clinic episode with a GET carrying the authorization header, with
 * MeasureResponse as the response type. The constructor records the path map, the query map and
 * the episode path. execute sends them and passes the response and error to completed without
 * inspecting them.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.MeasureResponse;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetMeasuresWebService extends WebService {
    public static final String DEBUG_TAG = "GetMeasuresWebService";
    public HashMap<String, String> wsPathParams;
    public HashMap<String, String> wsQueryParams;
    public String wsUrl;

    /**
     * Accepts only a GetMetricsWebServiceListener, which adds nothing to WebServiceListener, so
     * callers must implement that subtype. The first map becomes wsPathParams and is sent next to
     * a path holding the clinicId and episodeId placeholders.
     */
    public GetMeasuresWebService(HashMap<String, String> wsParams, HashMap<String, String> wsQueryParams, GetMetricsWebServiceListener listener) {
        super(listener);
        this.wsPathParams = wsParams;
        this.wsQueryParams = wsQueryParams;
        this.wsUrl = "/clinics/{clinicId}/episodes/{episodeId}";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                                    HeaderBuilder.buildAuthorizationHeader(),
                                    wsPathParams,
                                    wsQueryParams,
                                    MeasureResponse.class,
                                    new WebServiceListener() {
                                        @Override
                                        public void onComplete(Object response, AppError error) {
                                            completed(response, error);
                                        }
                                    });
    }

    public interface GetMetricsWebServiceListener extends WebServiceListener { }
}
