/*
 * Sends an episode of care to the server as a PUT request and reports the outcome through the
 * inherited completion path. The constructor only stores the path and query maps, the episode body
 * and the listener. Nothing is sent until execute is called.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PutEpisodeOfCareWebService extends WebService {

    private String wsUrl;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;
    private Episode episode;


    public PutEpisodeOfCareWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, Episode episode, WebServiceListener listener){
        super(listener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        // The braced segments name clinicId and episodeId, and the caller's path map is passed
        // alongside this template.
        this.wsUrl = "/clinics/{clinicId}/episodes/{episodeId}";
        this.episode=episode;

    }

    @Override
    public void execute()
    {
        // The episode is the request body and Episode.class is named as the reply type. The
        // template passes through generateWebServiceUrl before it is used.
        wsImplementation.executePut(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,queryParams,episode,Episode.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError) {
                        // Result and error go unchanged to the inherited completed method instead
                        // of straight to the listener.
                        completed(webServiceResponse,appError);
                    }
                });
    }
}
