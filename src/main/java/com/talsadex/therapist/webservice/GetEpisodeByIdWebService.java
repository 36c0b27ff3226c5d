/*
 * Fetches one episode of a clinic by id with an authorized GET and hands the reply, requested as
 * Episode, to completed(). The path map must carry clinicId and episodeId.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetEpisodeByIdWebService extends WebService {
    private String wsUrl;
    private HashMap<String,String> pathParams;
    /**
     * The path map is stored by reference, and the URL is fixed at construction and never changed
     * here.
     */
    public GetEpisodeByIdWebService(HashMap<String,String> pathParams, WebServiceListener getUpdateEpisodeWSListener) {
        super(getUpdateEpisodeWSListener);
        this.pathParams = pathParams;
        wsUrl = "/clinics/{clinicId}/episodes/{episodeId}";
    }

    @Override
    public void execute() {
        // No query parameters are sent, so the two path values alone pick the episode.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, null,
                Episode.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject,error);
                    }
                });
    }
}
