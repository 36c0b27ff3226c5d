package com.talsadex.therapist.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.BuildConfig;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.webservice.DeleteNotificationTokenWebService;
import com.talsadex.therapist.webservice.PostNotificationWebService;

import java.util.HashMap;

/**
 * Registers this device's Firebase token with the backend (and removes it at sign-out), and maps
 * the extras of a tapped push, or the data of an alert, to the screen they target. The extras
 * carry "action" (an IntentType action value), "episodeId", "exerciseId" and "additionalData"
 * (the URL, the HTML content or the resource-material id).
 */
public class PushNotificationManager {

    public static final String DEBUG_TAG = "PushNotificationManager";
    private static PushNotificationManager pushNotificationManager = null;

    private PushNotificationManager() {}

    public static PushNotificationManager getSharedInstance() {
        if (pushNotificationManager == null) {
            pushNotificationManager = new PushNotificationManager();
        }
        return pushNotificationManager;
    }

    public static void resetManager() {
        pushNotificationManager = null;
    }

    /**
     * The token, or null with an error, arrives on the main thread.
     */
    public void fetchFirebaseToken(final FetchFirebaseTokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onCompletion(task.getResult(), new AppError());
            } else {
                listener.onCompletion(null, new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED,
                        task.getException() != null ? task.getException().getMessage() : ""));
            }
        });
    }

    /**
     * POST /persons/{personId}/applications/{applicationId}/devices/{token}; the outcome is only
     * logged.
     */
    public void sendRegistrationTokenToServer(String token) {
        new PostNotificationWebService(getDeviceParams(token), new PostNotificationWebService.PostNotificationWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                Log.d(DEBUG_TAG, "Token registration finished with code " + error.getErrorCode());
            }
        }).execute();
    }

    /**
     * DELETE of the same device path. The listener is called whatever the outcome, so sign-out
     * always goes on.
     */
    public void removeRegistrationTokenFromServer(String token, final RemoveNotificationTokenListener listener) {
        new DeleteNotificationTokenWebService(getDeviceParams(token), new DeleteNotificationTokenWebService.DeleteNotificationTokenWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                Log.d(DEBUG_TAG, "Token removal finished with code " + error.getErrorCode());
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }).execute();
    }

    private HashMap<String, String> getDeviceParams(String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        params.put("applicationId", BuildConfig.APPLICATION_ID);
        params.put("deviceId", token);
        return params;
    }

    /**
     * Pushes need Google Play services; without them this is only logged.
     */
    public void isPlayServicesAvailable(Context context) {
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.w(DEBUG_TAG, "Google Play services unavailable: " + GoogleApiAvailabilityLight.getInstance().getErrorString(result));
        }
    }

    /**
     * Calls the listener with the target named by the bundle's action; an unknown or missing
     * action opens nothing. Only HomeActivity receives push extras, so it alone is told the target
     * came from a push.
     */
    public void setupNotificationNavigation(Context context, Bundle bundle, NotificationTargetListener listener) {
        IntentType type = IntentType.fromAction(bundle.getString(NotificationKey.KEY.getKeyAction()));
        if (type == null) {
            Log.d(DEBUG_TAG, "Notification without a known action");
            return;
        }
        listener.handleNotificationTarget(type, bundle.getString(NotificationKey.KEY.getKeyEpisodeId()),
                bundle.getString(NotificationKey.KEY.getKeyExerciseId()),
                bundle.getString(NotificationKey.KEY.getKeyAdditionalData()), context instanceof HomeActivity);
    }

    /**
     * Screens a notification can open, each with the action value that names it.
     */
    public enum IntentType {
        MESSAGES("messages"), METRICS("metrics"), EPISODES("episodes"), THERAPIST_MESSAGES("therapist_messages"),
        EXERCISES("exercises"), EXERCISE_DETAIL("exercise_detail"), PLAIN_RESOURCE_MATERIAL("resource"),
        URL("external"), HTML_CONTENT("html_content"), ALERTS("alerts");

        private final String action;

        IntentType(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public static IntentType fromAction(String action) {
            for (IntentType type : values()) {
                if (type.action.equals(action)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Names of the notification extras.
     */
    public enum NotificationKey {
        KEY;

        public String getKeyAction() {
            return "action";
        }

        public String getKeyEpisodeId() {
            return "episodeId";
        }

        public String getKeyExerciseId() {
            return "exerciseId";
        }

        public String getKeyAdditionalData() {
            return "additionalData";
        }
    }

    /**
     * Action values that lead outside the alert itself ("more info").
     */
    public enum NotificationAction {
        ACTION;

        public String getExternal() {
            return IntentType.URL.getAction();
        }

        public String getResource() {
            return IntentType.PLAIN_RESOURCE_MATERIAL.getAction();
        }
    }

    public interface FetchFirebaseTokenListener {
        void onCompletion(String token, AppError error);
    }

    public interface NotificationTargetListener {
        void handleNotificationTarget(IntentType type, String episodeId, String exerciseId, String additionalData, boolean isFromPushNotification);
    }

    public interface RemoveNotificationTokenListener {
        void onComplete();
    }
}
