/*
 * Holds the signed-in user's session as a lazily created singleton, mirroring the session id,
 * person id and expiry in a private preferences file so a session survives process restarts. A
 * successful sign-in goes through updateWithSession, which stores those values and marks the
 * session valid, and getAuthorizationHeaders later sends the session id with each request. When
 * the session lapses, regenerateSession signs in again with the stored credentials if the
 * stay-signed-in setting allows it, and otherwise calls logoutUser. Logout first removes the push
 * token from the server when there is one, then resetData wipes stored ids, repository tables and
 * the other manager singletons and broadcasts a logged-out intent.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Session;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.CareGroupRepository;
import com.talsadex.therapist.repository.ClinicGroupResourceRepository;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.CustomAttributeRepository;
import com.talsadex.therapist.repository.EpisodeOfCareTypeRepository;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.EpisodeWorkflowRepository;
import com.talsadex.therapist.repository.ExerciseRepository;
import com.talsadex.therapist.repository.MeasureRepository;
import com.talsadex.therapist.repository.MeasureSummaryRepository;
import com.talsadex.therapist.repository.MeasureSummaryValueRepository;
import com.talsadex.therapist.repository.MessageRepository;
import com.talsadex.therapist.repository.MetricsRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.PrescriptionResourceRepository;
import com.talsadex.therapist.repository.PresetMessageRepository;
import com.talsadex.therapist.repository.PresetRepository;
import com.talsadex.therapist.repository.ResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.webservice.GetSessionWebService;

import java.util.Date;
import java.util.HashMap;

public class UserSessionManager {

    public static final String DEBUG_TAG = "UserSessionManager";
    /**
     * Callback for regenerateSession, invoked only after a successful re-sign-in whose clinic is
     * not known to be unsubscribed, so the error it receives always has code 0.
     */
    public interface UserSessionManagerListener {
        void onCompletion(AppError error);
    }

    /**
     * Callback run once logout has finished clearing local data, whether or not a push token had
     * to be removed from the server first.
     */
    public interface LogoutListener {
        void onSignOut();
    }

    /**
     * Created on the first call to getSharedUserSessionManager; every other member reads state
     * through this one instance.
     */
    private static UserSessionManager userSessionManager = null;
    private Context context;
    private String sessionId;
    private String personId;
    /**
     * Set by initSavedSession when a person id was restored, set by updateWithSession, and cleared
     * by resetData.
     */
    private boolean isValidSession;
    private Date sessionExpiryDate;
    private Date lastSessionActivityTime;
    private ClinicManager clinicManager;

    /**
     * The context must be assigned before initSavedSession, because every preference read goes
     * through it; the ClinicManager is built last and is later used by regenerateSession.
     */
    public static UserSessionManager getSharedUserSessionManager() {
        if (userSessionManager == null) {
            userSessionManager = new UserSessionManager();
            userSessionManager.context = IHHTherapistApplication.getAppContext();
            userSessionManager.isValidSession = false;
            userSessionManager.initSavedSession();

            userSessionManager.clinicManager = new ClinicManager(userSessionManager.context);
        }
        return userSessionManager;
    }

    private void initSavedSession() {
        // A stored non-empty person id counts as a saved session; resetData writes "" instead of
        // removing the key, so both null (never signed in) and "" (logged out) mean there is no
        // session.
        if ( (getValueForKey("IHH_Therapist_Credentials_person_id") != null) && (!"".equals(getValueForKey("IHH_Therapist_Credentials_person_id"))) ){
            this.isValidSession = true;
            // The session id is restored without checking its expiry; isSessionExpired compares
            // the stored expiration separately.
            this.sessionId = getValueForKey("IHH_Therapist_Credentials_session_id");
            this.personId = getValueForKey("IHH_Therapist_Credentials_person_id");
        }
        else {
            this.isValidSession = false;
        }
    }

    public void pauseSession() {

    }

    public void resumeSession() {

    }

    public String getSessionId() { return this.sessionId; }

    public String getPersonId() {
        return this.personId;
    }

    /**
     * Keeps the username and password in the credentials preferences so regenerateSession can sign
     * in again without asking the user.
     */
    public void saveCredentials(String username, String userPassword) {
        saveKeyValue("IHH_Therapist_Credentials_username", username);
        saveKeyValue("IHH_Therapist_Credentials_password", userPassword);
    }

    /**
     * Applies a session returned by the server: updates the in-memory id and person and stores
     * both with the expiration under the key getExpiration reads, so initSavedSession can restore
     * the same session after a restart.
     */
    public void updateWithSession(Session session) {
        this.sessionId = session.getSessionId();
        Log.d(DEBUG_TAG, "Session created");
        saveKeyValue("IHH_Therapist_Credentials_session_id", session.getSessionId());
        saveKeyValue("IHH_Therapist_Credentials_session_expiration",session.getExpiration() );

        this.personId = session.getPerson().getPersonId();
        saveKeyValue("IHH_Therapist_Credentials_person_id", session.getPerson().getPersonId());
        this.isValidSession = true;
    }

    public boolean isSessionValid() { return this.isValidSession; }

    /**
     * Three paths end in logoutUser with the session-expired toast: stay-signed-in disabled, an
     * empty or missing stored password, or a failed sign-in. callbackListener is called only on
     * success, so callers hear nothing on the logout paths.
     */
    public void regenerateSession(final UserSessionManagerListener callbackListener) {
        if (UserAppSettingsManager.getSharedInstance().shouldStaySignedInEnabled()) {
            String username = getValueForKey("IHH_Therapist_Credentials_username");
            String userPassword = getValueForKey("IHH_Therapist_Credentials_password");
            if ((userPassword == null) || (userPassword.equals(""))) {
                logoutUser(true, null);
                return;
            }
            SignInManager.getSharedInstance().registerIHHTherapist(username, userPassword, new SignInManager.SignInManagerListener() {
                @Override
                public void onCompletion(Object object, AppError error) {
                    // Error code 0 marks success; the error object is dereferenced on every path,
                    // so the sign-in listener must always receive a non-null AppError.
                    if (error.getErrorCode() == 0) {
                        Log.d(DEBUG_TAG, "Session regenerated successfully");
                        Clinic clinic = clinicManager.getClinicById(UsageDataManager.getSharedInstance().getCurrentClinicId());
                        // Only a clinic known to be unsubscribed stops the flow; an unknown clinic
                        // id or a null subscription flag is let through. When it stops,
                        // callbackListener is never called and the user is logged out from the
                        // alert instead.
                        if (clinic != null && clinic.isSubscribed() != null) {
                            if(!clinic.isSubscribed()){
                                handleClinicSubscriptionFailure();
                                return;
                            }
                        }
                        callbackListener.onCompletion(error);
                    }
                    else {
                        Log.d(DEBUG_TAG, "Session regenerate failed");
                        logoutUser(true, null);
                    }
                }
            });
        }
        else {
            logoutUser(true, null);
        }
    }

    /**
     * Shows the clinic-not-active alert on the current activity's UI thread; logout happens only
     * when the user taps OK, and false is passed so no session-expired toast follows the alert.
     */
    private void handleClinicSubscriptionFailure(){
        IHHTherapistApplication application = (IHHTherapistApplication) context.getApplicationContext();
        application.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Common.createAlertDialog(((IHHTherapistApplication) context.getApplicationContext()).getCurrentActivity(), "", context.getString(R.string.clinic_not_active), null, null, null, null,  context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutUser(false, null);
                    }
                }).show();
            }
        });

    }

    public String getUserPassword() {
        return getValueForKey("IHH_Therapist_Credentials_password");
    }

    public String getUsername() {
        return getValueForKey("IHH_Therapist_Credentials_username");
    }

    /**
     * Returns the stored expiration in epoch milliseconds, as isSessionExpired compares it with
     * Date.getTime, or -1 when none was ever saved.
     */
    private long getExpiration() {
        SharedPreferences preferences = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        return preferences.getLong("IHH_Therapist_Credentials_session_expiration", -1);
    }

    public void performSessionExpiryCheck() {
        if (isSessionExpired()) {
            getSession();
        }
    }

    /**
     * Expired only when a stored expiration is strictly earlier than now. For example, expiration
     * 1000 and now 1500 gives true, equal values give false, and -1 (nothing stored) always gives
     * false.
     */
    public boolean isSessionExpired() {
        Date currentTime = new Date();
        long expiration = getExpiration();
        boolean isExpiredFlag = false;
        if (expiration != -1) {
            long currentTimeMillis = currentTime.getTime();
            if (expiration < currentTimeMillis) {
                isExpiredFlag = true;
            }
        }

        return isExpiredFlag;
    }

    /**
     * Sends the current session id with a clinic context type to GetSessionWebService; the
     * completion callback does nothing with the result.
     */
    private void getSession() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("sessionId", this.sessionId);

        HashMap<String, String> extraParameters = new HashMap<>();
        extraParameters.put("contextType", "clinic");

        new GetSessionWebService(parameters, extraParameters, new GetSessionWebService.GetSessionWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {

            }
        });
    }

    /**
     * Reads the session id through PreferenceManager instead of this class's credentials file; a
     * stored "" written at logout counts as absent.
     */
    public boolean doesSessionIdExist() {
        String sessionId = PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Credentials_session_id");
        return (!"".equals(sessionId));
    }

    /**
     * Logout is asynchronous: the push token is fetched first, and logoutListener fires only after
     * local data is cleared, which waits for the server to confirm token removal when a token and
     * person id exist.
     */
    public void logoutUser(final boolean showSessionExpiredToast, final LogoutListener logoutListener) {
        final PushNotificationManager pushNotificationManager = PushNotificationManager.getSharedInstance();
        pushNotificationManager.fetchFirebaseToken(new PushNotificationManager.FetchFirebaseTokenListener() {
            @Override
            public void onCompletion(String firebaseToken, AppError error) {
                // Without a signed-in person there is no token registration to remove.
                if (firebaseToken == null || firebaseToken.equals("") || personId == null) {
                    resetData(showSessionExpiredToast);
                    if (logoutListener != null) {
                        logoutListener.onSignOut();
                    }
                } else {
                    // resetData runs only inside the removal callback, so the session id and
                    // person id are still in place until that call completes.
                    PushNotificationManager.getSharedInstance().removeRegistrationTokenFromServer(firebaseToken, new PushNotificationManager.RemoveNotificationTokenListener() {
                        @Override
                        public void onComplete() {
                            resetData(showSessionExpiredToast);
                            if (logoutListener != null) {
                                logoutListener.onSignOut();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the session in memory and in preferences but leaves the stored username and password;
     * the username is handed to SignInManager first, before SignInManager.resetManager runs. Every
     * repository table is emptied and the listed managers are reset before the logged-out
     * broadcast.
     */
    private void resetData(boolean showSessionExpiredToast) {
        SignInManager.getSharedInstance().setUsername(getUsername());
        this.userSessionManager.isValidSession = false;
        this.sessionId = "";
        this.personId = "";
        saveKeyValue("IHH_Therapist_Credentials_session_id", "");
        saveKeyValue("IHH_Therapist_Credentials_person_id", "");
        APIManager.getSharedAPIManager().setUserAPIBase("");
        ClinicRepository.clearTable();
        ClinicGroupResourceRepository.clearTable();
        EpisodeRepository.clearTable();
        ExerciseRepository.clearTable();
        MessageRepository.clearTable();
        MetricsRepository.clearTable();
        PatientRepository.clearTable();
        PersonRepository.clearTable();
        TherapistRepository.clearTable();
        ResourceRepository.clearTable();
        MeasureRepository.clearTable();
        PresetRepository.clearTable();
        MeasureSummaryRepository.clearTable();
        MeasureSummaryValueRepository.clearTable();
        EpisodeOfCareTypeRepository.clearTable();
        CustomAttributeRepository.clearTable();
        EpisodeWorkflowRepository.clearTable();
        PrescriptionResourceRepository.clearTable();
        CareGroupRepository.clearTable();
        PresetMessageRepository.clearTable();

        APIManager.resetManager();
        MessageManager.resetManager();
        PatientsManager.resetManager();
        TherapistManager.resetManager();
        PreferenceManager.resetManager();
        ProfileManager.resetManager();
        SignInManager.resetManager();
        SoundEffectsManager.resetManager();
        StatisticsManager.resetManager();
        // The selected tab is set on the current UsageDataManager instance before that manager is
        // reset.
        UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.PATIENTS);
        UsageDataManager.resetManager();
        UserAppSettingsManager.resetManager();
        BackgroundFetchManager.resetManager();
        PushNotificationManager.resetManager();
        PresetMessageManager.resetManager();

        if (showSessionExpiredToast) {
            Toast.makeText(context, context.getResources().getString(R.string.error_message_session_expired), Toast.LENGTH_SHORT).show();
        }
        // Current clinic, clinic group resource and therapist ids are overwritten with "" after
        // the manager resets, so none of them carry over to the next sign-in.
        new ClinicManager(context).saveCurrentClinicId("");
        new ClinicManager(context).saveCurrentClinicGroupResourceId("");
        TherapistManager.getSharedInstance().saveCurrentTherapistId("");

        // Components registered for this action can react to logout; it is sent after all local
        // data has been cleared.
        Intent intent = new Intent("com.talsadex.therapist.USER_LOGGED_OUT");
        context.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is on disk before the next read in this class.
     */
    private void saveKeyValue(String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void saveKeyValue(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key was never written, which callers treat like the "" that logout
     * writes.
     */
    private String getValueForKey(String key) {
        SharedPreferences preferences = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        String valueForKey = preferences.getString(key, null);

        return valueForKey;
    }

    /**
     * Reads the id through the shared instance; after logout the header value is "".
     */
    public HashMap<String, String> getAuthorizationHeaders() {
        HashMap<String, String> headerList = new HashMap<String, String>();
        headerList.put("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());

        return headerList;
    }

}
