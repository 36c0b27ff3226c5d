/*
 * Deletes a batch of resource materials with one DELETE per item and reports each outcome together
 * with the material it concerns. execute() walks the constructor's list, builds a fresh path map
 * per item and gives each request a callback that captures its material. That callback skips
 * completed(). It rewrites failures after cancellation, sends session expiry to
 * handleExpiredSession(), and otherwise casts the listener to DeleteResourceWebServiceListener for
 * the three-argument onComplete.
 */
package com.talsadex.therapist.webservice;

import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;
import java.util.List;

public class DeleteResourceWebService extends WebService {

    private static final String URL = "/resource-materials/{resourceMaterialId}";
    private List<ResourceMaterial> resourceMaterials;

    public interface DeleteResourceWebServiceListener extends WebServiceListener {
        /**
         * Carries the material back with the reply, so the caller can match each of several
         * results to its item.
         */
        void onComplete(ResourceMaterial resourceMaterial, Object responseObject, AppError error);
    }

    /**
     * The parameter is typed as a plain WebServiceListener, yet each callback casts it to
     * DeleteResourceWebServiceListener, so callers must pass that subtype for the cast to succeed
     * on the first reply.
     */
    public DeleteResourceWebService(List<ResourceMaterial> resourceMaterials, WebServiceListener deleteResourceWebServiceListener) {
        super(deleteResourceWebServiceListener);
        this.resourceMaterials = resourceMaterials;
    }

    @Override
    public void execute() {
        // Requests are started one after another without waiting; an empty list sends no request
        // and produces no callback.
        for (final ResourceMaterial resourceMaterial : resourceMaterials) {
            wsImplementation.executeDelete(
                    ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                    HeaderBuilder.buildAuthorizationHeader(),
                    buildPathParams(resourceMaterial.getId()),
                    null,
                    Object.class, new WebServiceListener() {
                        @Override
                        public void onComplete(Object responseObject, AppError error) {
                            // Only failed replies are rewritten: a reply with code 0 keeps its
                            // success even when isCancelled is set.
                            if (error.getErrorCode() != 0) {
                                if (isCancelled) {
                                    error.setErrorCode(AppError.WEBSERVICE_ERROR_CANCELLED);
                                    error.setErrorMessage("The request was cancelled.");
                                }
                            }
                            // When canExpireSession allows it and the error is a session expiry,
                            // handleExpiredSession() runs and the listener gets no callback for
                            // this material.
                            if (canExpireSession && error.isSessionExpiryError()) {
                                Log.d("WebService", "Session Expired");
                                handleExpiredSession();
                            } else if (callbackListener != null) {
                                DeleteResourceWebServiceListener deleteResourceWebServiceListener = (DeleteResourceWebServiceListener) callbackListener;
                                deleteResourceWebServiceListener.onComplete(resourceMaterial, responseObject, error);
                            }
                        }
                    });
        }
    }

    /**
     * A fresh map per material, keyed resourceMaterialId to match the placeholder in URL.
     */
    private HashMap<String, String> buildPathParams(String resourceMaterialId) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("resourceMaterialId", resourceMaterialId);
        return pathParams;
    }
}
