/*
 * Retrieves a clinic's preset messages with a GET carrying the authorization header, with
 * PresetContainer as the response type. The caller passes a path map for the {clinicId}
 * placeholder and a query map. execute sends both with the built address and forwards the response
 * and error unchanged to completed.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.container.PresetContainer;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetPresetMessagesWebService extends WebService {
    public static final String DEBUG_TAG = GetPresetMessagesWebService.class.getSimpleName();

    public HashMap<String, String> pathParams;
    public HashMap<String, String> queryParams;
    public String wsUrl;

    /**
     * Takes any WebServiceListener. Because the fields are public, other code can replace the maps
     * or the path between construction and execute.
     */
    public GetPresetMessagesWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, WebServiceListener listener) {
        super(listener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.wsUrl = "/clinic/clinics/{clinicId}/preset-messages";
    }

    @Override
    public void execute() {
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                PresetContainer.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object response, AppError error) {
                        completed(response, error);
                    }
                });
    }
}
