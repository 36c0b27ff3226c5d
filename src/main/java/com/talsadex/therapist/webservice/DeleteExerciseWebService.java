/*
 * Deletes a batch of exercises, one DELETE per exercise, and reports each outcome separately along
 * with the exercise it belongs to. execute() walks the list given to the constructor and gives
 * every request its own map from buildPathParams and its own callback that captures that exercise.
 * The callback does not go through completed(). It turns failures into a cancellation error once
 * isCancelled is set, and passes session expiry to handleExpiredSession(). Otherwise it calls the
 * listener's three-argument onComplete.
 */
package com.talsadex.therapist.webservice;

import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;
import java.util.List;

public class DeleteExerciseWebService extends WebService {

    private static final String URL = "/exercises/{exerciseId}";
    private List<Exercise> exercises;
    public interface DeleteExerciseWebServiceListener extends WebServiceListener {
        /**
         * Extra callback that carries the exercise, so a caller deleting several items can tell
         * which reply is which.
         */
        void onComplete(Exercise exercise, Object responseObject, AppError error);
    }

    public DeleteExerciseWebService(List<Exercise> exercises, DeleteExerciseWebServiceListener deleteExerciseWebServiceListener) {
        super(deleteExerciseWebServiceListener);
        this.exercises = exercises;
    }

    @Override
    public void execute() {
        // Requests are started back to back without waiting for replies; an empty list sends
        // nothing and the listener is never called.
        for (final Exercise exercise : exercises) {
            wsImplementation.executeDelete(
                    ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                    HeaderBuilder.buildAuthorizationHeader(),
                    buildPathParams(exercise.getExerciseId()),
                    null,
                    Object.class, new WebServiceListener() {
                        @Override
                        public void onComplete(Object responseObject, AppError error) {
                            // A non-zero code means failure; if isCancelled is set when the reply
                            // arrives, that failure is reported as WEBSERVICE_ERROR_CANCELLED with
                            // a fixed message instead of its own code, while a successful reply is
                            // left as it is.
                            if (error.getErrorCode() != 0) {
                                if (isCancelled) {
                                    error.setErrorCode(AppError.WEBSERVICE_ERROR_CANCELLED);
                                    error.setErrorMessage("The request was cancelled.");
                                }
                            }
                            // Session expiry takes precedence: when canExpireSession is true and
                            // the error is a session expiry, the listener gets no callback for
                            // this exercise.
                            if (canExpireSession && error.isSessionExpiryError()){
                                Log.d("WebService", "Session Expired");
                                handleExpiredSession();
                            }else if (callbackListener != null) {
                                // The cast always holds, because the constructor only accepts a
                                // DeleteExerciseWebServiceListener.
                                DeleteExerciseWebServiceListener deleteExerciseWebServiceListener = (DeleteExerciseWebServiceListener)callbackListener;
                                deleteExerciseWebServiceListener.onComplete(exercise, responseObject, error);
                            }
                        }
                    });
        }
    }

    /**
     * Builds a new map per request, so each call carries only its own id under the key that
     * matches the {exerciseId} placeholder in URL.
     */
    private HashMap<String, String> buildPathParams(String exerciseId) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("exerciseId", exerciseId);
        return pathParams;
    }
}
