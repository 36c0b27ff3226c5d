/*
 * Sends a PATCH that updates one prescription resource within an episode, using the path map,
 * query map and request body supplied at construction. execute attaches the authorization header
 * and asks for the response to be read as a PrescriptionResource. It passes whatever comes back,
 * with its error, straight to the inherited completed method. Callers must supply the nested
 * listener type, which limits the constructor to listeners declared for this service.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.PrescriptionResource;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class PatchPrescriptionResourceWebService extends WebService{

    /**
     * Placeholders clinicId, episodeId and prescriptionId name the entries that the pathParams map
     * is paired with.
     */
    private static final String URL = "/clinics/{clinicId}/episodes/{episodeId}/prescriptions/{prescriptionId}";

    private PrescriptionResource wsRequestObject;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;

    public PatchPrescriptionResourceWebService(HashMap<String, String> pathParams,
                                          HashMap<String, String> queryParams,
                                          PrescriptionResource wsRequestObject,
                                          PatchPrescriptionResourceWebServiceListener callbackListener) {

        super(callbackListener);
        this.queryParams = queryParams;
        this.pathParams = pathParams;
        this.wsRequestObject = wsRequestObject;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePatch(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                wsRequestObject,
                PrescriptionResource.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }

    /**
     * Declares no methods beyond WebServiceListener, so an implementer handles onComplete only;
     * the constructor takes this type rather than the base listener.
     */
    public interface PatchPrescriptionResourceWebServiceListener extends WebServiceListener {
    }
}
