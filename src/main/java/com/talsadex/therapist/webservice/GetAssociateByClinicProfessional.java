/*
 * Fetches the Associate for a staff id within a clinic with one authorized GET. clinicId and
 * staffId fill the path from pathParams, and any queryParams are passed along. The reply goes
 * unchanged to completed(). No listener subtype is declared, so callers pass any
 * WebServiceListener.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetAssociateByClinicProfessional extends WebService {
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;
    /**
     * The placeholders are clinicId and staffId, so those are the keys pathParams must carry.
     */
    private String wsUrl = "/clinics/{clinicId}/associate-by-professional/{staffId}" ;

    public GetAssociateByClinicProfessional(HashMap<String, String> pathParams, HashMap<String, String> queryParams, WebServiceListener getAssociateWebServiceListener) {
        super(getAssociateWebServiceListener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
    }

    @Override
    public void execute() {
       // Associate.class asks for the reply as that model; completed() is the only place the
       // result is handled.
       wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl),
               HeaderBuilder.buildAuthorizationHeader(), pathParams, queryParams, Associate.class, new WebServiceListener() {
                   @Override
                   public void onComplete(Object responseObject, AppError error) {
                       completed(responseObject,error);
                   }
               });
    }
}
