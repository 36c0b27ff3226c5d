/*
 * Lists the episodes of a clinic with one authorized GET. clinicId fills the path from pathParams,
 * and queryParams passes any filtering or paging the caller sets. The reply, requested as
 * EpisodeContainer, goes unchanged to completed().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.EpisodeContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetEpisodesWebService extends WebService {
    /**
     * The only placeholder is clinicId; everything else about the request comes from the query
     * map.
     */
    private static final String URL = "/clinics/{clinicId}/episodes";
    private HashMap<String,String> pathParams;
    private HashMap<String,String> queryParams;

    public GetEpisodesWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, WebServiceListener getEpisodesWSListener) {
        super(getEpisodesWSListener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
    }

    @Override
    public void execute() {
        // Both maps are passed through as given, so a null queryParams sends the plain list
        // request.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, queryParams,
                EpisodeContainer.class, new WebServiceListener() {
                    @Override
                    public void onComplete(Object responseObject, AppError error) {
                        completed(responseObject,error);
                    }
                });
    }
}
