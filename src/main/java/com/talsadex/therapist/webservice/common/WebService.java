/*
 * Base class for requests: each subclass implements execute() and routes its result into
 * completed(). completed() relabels errors on cancelled requests, renews an expired session once
 * and re-runs the request, and retries code 500 responses up to three times; any other outcome
 * goes to the listener. Each instance owns one RetrofitImplementation built from the base URL, and
 * the details of its last request are logged after every completion unless logging is disabled.
 */
package com.talsadex.therapist.webservice.common;

import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.RetrofitImplementation;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.utility.Constants;

public abstract class WebService {

    /**
     * Counts extra attempts after a 500 response, not total attempts.
     */
    private static final int MAX_RETRY_COUNT = 3;
    public static final long DURATION_FIVE_SECONDS = 5000;

    public RetrofitImplementation wsImplementation;
    public WebServiceListener callbackListener;
    /**
     * Cleared by handleExpiredSession, so session renewal happens at most once per instance.
     */
    protected boolean canExpireSession = true;
    public static final String DEBUG_TAG = "WebService";
    private boolean canLogWebService;
    protected boolean isCancelled;
    private int retryCounter;

    public WebService(WebServiceListener callbackListener) {
        this.canLogWebService = true;
        this.callbackListener = callbackListener;
        this.wsImplementation = new RetrofitImplementation(Constants.getBaseUrl());
    }

    public void completed(Object responseObject, AppError error) {

        // error must not be null, because success is signalled by code 0 rather than by a null
        // error. Only failed responses are relabelled, so a successful one is still delivered
        // after cancelWebService.
        if (error.getErrorCode() != 0 && isCancelled) {
            error.setErrorCode(AppError.WEBSERVICE_ERROR_CANCELLED);
            error.setErrorMessage("The request was cancelled.");
        }

        // Once handleExpiredSession has run, canExpireSession is false, so a second expiry error
        // on the re-run request falls through to the listener instead of looping.
        if (canExpireSession && error.isSessionExpiryError()) {
            Log.d(WebService.DEBUG_TAG, "Session Expired");
            handleExpiredSession();
        } else {
            // With no listener set, neither retries nor delivery take place.
            if (callbackListener != null) {
                // Server errors are retried a limited number of times before being reported
                if (error.getErrorCode() == 500 && retryCounter < MAX_RETRY_COUNT) {
                    // Example: the counter goes 0 to 1 to 2 to 3 across three re-executions, and a
                    // fourth 500 reaches the listener. The counter is never reset, so it spans the
                    // instance's lifetime.
                    retryCounter++;
                    execute();
                } else {
                    callbackListener.onComplete(responseObject, error);
                }
            }
        }
        // Runs on every call to completed, including calls that started a retry or a session
        // renewal, so one request can be logged several times.
        if (canLogWebService) {
            logWebService();
        }
    }

    /**
     * Regenerates the session and re-executes on success. On failure it reports the login error
     * through completed, which now skips the expiry branch and goes to the retry or listener path.
     */
    public void handleExpiredSession() {

        disableSessionExpiry();
        UserSessionManager.getSharedUserSessionManager().regenerateSession(new UserSessionManager.UserSessionManagerListener() {
            @Override
            public void onCompletion(AppError appErrorLogin) {
                if (appErrorLogin.getErrorCode() == 0) {
                    execute();
                } else
                    completed(null, appErrorLogin);
            }
        });
    }

    public void cancelWebService() {
        // Only sets a flag; the flag changes how a later error is labelled.
        isCancelled = true;
    }

    public abstract void execute();

    public void disableLogging() {
        canLogWebService = false;
    }

    public void disableSessionExpiry() {
        this.canExpireSession = false;
    }

    private void logWebService() {

        String requestUrl = wsImplementation.getRequestUrl();
        String requestType = wsImplementation.getRequestType();
        String requestBody = wsImplementation.getRequestBody();
        String error = wsImplementation.getErrorString();
        int responseCode = wsImplementation.getResponseCode();
        // Scaled down by 1000, so a value of 1500 is logged as 1.5.
        float responseTime = (float) wsImplementation.getResponseTime() / (float) 1000.0;
        wsImplementation.getAuthenticationToken();

        Log.d(DEBUG_TAG, "WS url:" + requestUrl);
        Log.d(DEBUG_TAG, "WS requestType:" + requestType);
        Log.d(DEBUG_TAG, "WS requestBody:" + requestBody);
        Log.d(DEBUG_TAG, "WS error:" + error);
        Log.d(DEBUG_TAG, "WS responseCode:" + responseCode);
        Log.d(DEBUG_TAG, "WS responseTime:" + responseTime);
    }
}
