/*
 * Attaches resource material to an episode by POSTing an EpisodeResourceMaterial body and reading
 * the reply back as the same type. The path is set in the constructor rather than held in a
 * constant. execute turns that path into the service URL and adds the authorization header. It
 * forwards the result and error to the inherited completed method unchanged.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.EpisodeResourceMaterial;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PostEpisodeResourceMaterialWebService extends WebService{

    private String wsUrl;

    private EpisodeResourceMaterial wsRequestObject;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;

    /**
     * Parameter order is request object, then queryParams, then pathParams, which differs from
     * several sibling services. Both maps have the same type, so swapping them compiles silently
     * and hands each map to the other slot of executePost.
     */
    public PostEpisodeResourceMaterialWebService(EpisodeResourceMaterial wsRequestObject,
                                                 HashMap<String, String> queryParams,
                                                 HashMap<String, String> pathParams,
                                                 WebServiceListener callbackListener) {

        super(callbackListener);
        this.wsRequestObject = wsRequestObject;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        // The placeholders clinicId and episodeId name the entries the pathParams map is paired
        // with.
        wsUrl = "/clinics/{clinicId}/episodes/{episodeId}/episode-resource-materials";
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                wsRequestObject,
                EpisodeResourceMaterial.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }
}
