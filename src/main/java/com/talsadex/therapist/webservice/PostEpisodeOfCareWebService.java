/*
 * Creates an episode of care under a clinic with an authorized POST whose body is the Episode
 * given at construction. The public wsParams map serves as the path parameters. The query map is a
 * new empty HashMap on every execute, so no query entries can be supplied from outside. The
 * response is requested as an Episode and forwarded with any error to the inherited completed
 * method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the Post Episode Of Care Web Service.
 */
public class PostEpisodeOfCareWebService extends WebService {
    private static final String URL = "/clinics/{clinicId}/episodes";

    private Episode episode;
    /**
     * Public and reassignable, so a caller may replace the path map after construction, provided
     * it does so before execute runs.
     */
    public HashMap<String, String> wsParams;

    public PostEpisodeOfCareWebService(HashMap<String, String> wsParams,
                                       Episode episode,
                                       WebServiceListener callbackListener) {
        super(callbackListener);
        this.wsParams = wsParams;
        this.episode = episode;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(
                ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                wsParams,
                new HashMap<String, String>(),
                episode,
                Episode.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
