/*
 * Application class that sets up process-wide services at startup and tracks whether the app has
 * gone to the background. onCreate stores the application context first, because Firebase setup,
 * the video compression binary load and the lazy database helper all read it. It then initializes
 * Firebase for the current API base, sends a push token when a session exists, runs a one-time
 * old-database cleanup and checks the app version. Callers use startActivityTransitionTimer and
 * stopActivityTransitionTimer to drive the background flag; the timer task and the stop method
 * both change shared state while holding the application's lock.
 */
package com.talsadex.therapist;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.manager.APIManager;
import com.talsadex.therapist.manager.PreferenceManager;
import com.talsadex.therapist.manager.PushNotificationManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.VersionManager;
import com.talsadex.therapist.repository.common.BaseRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;
import com.talsadex.therapist.ui.activity.BaseActivity;
import com.talsadex.therapist.utility.VideoCompressionHelper;

import java.util.Timer;
import java.util.TimerTask;

public class IHHTherapistApplication extends Application {

    private static final String DEBUG_TAG = "IHHTherapistApplication";
    private static final String QA_API_BASE = "https://qa.api.example";
    private static final String FEATURE_API_BASE = "https://feature.api.example";
    private static final String PROD_API_BASE = "https://prod.api.example";
    /**
     * Static so that getAppContext and getSqLiteImplementation can reach it without an instance;
     * it stays null until onCreate runs.
     */
    private static Context appContext;
    private BaseActivity currentActivity;
    /**
     * Starts true, so the app counts as coming from the background until
     * stopActivityTransitionTimer first clears it. It is volatile so that a value set on the timer
     * thread is seen by other threads.
     */
    public volatile boolean wasInBackground = true;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Grace period: if stopActivityTransitionTimer is not called within 2000 ms of
     * startActivityTransitionTimer, the app is treated as having gone to the background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Shared database helper, set either by the old-database cleanup in onCreate or lazily by
     * getSqLiteImplementation.
     */
    private static SQLiteImplementation sqLiteImplementation;
    private String token = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the steps below, because initializeFireBaseApp and loadBinaryForFFMPEG
        // read appContext.
        appContext = getApplicationContext();
        // Initializes Firebase app.
        initializeFireBaseApp();
        // load binary for video compression
        loadBinaryForFFMPEG();

        // Only a valid session sends the token, and a null or empty token is never sent.
        if (UserSessionManager.getSharedUserSessionManager().isSessionValid()){

                // send the Firebase token to the server
                PushNotificationManager.getSharedInstance().fetchFirebaseToken(new PushNotificationManager.FetchFirebaseTokenListener() {
                    @Override
                    public void onCompletion(String token, AppError firebaseTokenError) {
                        if (token != null && !token.equals("")){
                            PushNotificationManager.getSharedInstance().sendRegistrationTokenToServer(token);
                        }
                    }
                });
        }
        // One-time cleanup guarded by a stored flag. On the first run, a user with a person id is
        // logged out and the old database is removed. The flag is set even when no user was
        // present, so later launches skip this block.
        if (!PreferenceManager.getInstance().isOldDatabaseDeleted()) {
            if (UserSessionManager.getSharedUserSessionManager().getPersonId() != null) {
                UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);
                sqLiteImplementation = new SQLiteImplementation(IHHTherapistApplication.this, BaseRepository.DATABASE_NAME, BaseRepository.DATABASE_VERSION);
                sqLiteImplementation.deleteOldDatabase();
            }
            PreferenceManager.getInstance().setOldDatabaseDeleted(true);
        }

        VersionManager.getInstance().checkVersion();

        // This fetch runs whatever the session state, and its callback does nothing with the token
        // or the error.
        PushNotificationManager.getSharedInstance().fetchFirebaseToken(new PushNotificationManager.FetchFirebaseTokenListener() {
            @Override
            public void onCompletion(String token, AppError firebaseTokenError) {
            }
        });
    }

    private void loadBinaryForFFMPEG() {
        // Skips the load when the compression binary is already loaded.
        if (!VideoCompressionHelper.isBinaryLoaded(getAppContext())) {
            VideoCompressionHelper.loadBinary(getAppContext());
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Schedules a task that marks the app as backgrounded after the grace period. Example: a start
     * at 0 ms followed by a stop at 1500 ms cancels the task and leaves wasInBackground false;
     * with no stop, the task sets it to true at 2000 ms.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                synchronized (IHHTherapistApplication.this) {
                    // Only the latest task may set the flag. stopActivityTransitionTimer clears
                    // this field and a later start replaces it, so an older task that still runs
                    // changes nothing.
                    if (IHHTherapistApplication.this.mActivityTransitionTimerTask == this) {
                        IHHTherapistApplication.this.wasInBackground = true;
                    }
                }
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels any pending task and clears the field, so a task that is already running sees it is
     * outdated. It then marks the app as being in the foreground.
     */
    public synchronized void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
            this.mActivityTransitionTimerTask = null;
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Chooses Firebase options by exact match of the user API base against the QA and feature
     * bases; any other value (production, the default) gets production's options.
     */
    private void initializeFireBaseApp() {
        FirebaseOptions options = null;
        String apiBase = APIManager.getSharedAPIManager().getUserAPIBase();
        if (apiBase.equals(QA_API_BASE)) {
            options = new FirebaseOptions.Builder()
                    .setProjectId(appContext.getString(R.string.qa_project_id))
                    .setApiKey(appContext.getString(R.string.qa_api_key))
                    .setApplicationId(appContext.getString(R.string.qa_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.qa_db_url))
                    .setGcmSenderId(appContext.getString(R.string.qa_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.qa_storage_bucket))
                    .build();
        } else if (apiBase.equals(FEATURE_API_BASE)) {
            options = new FirebaseOptions.Builder()
                    .setProjectId(appContext.getString(R.string.feature_project_id))
                    .setApiKey(appContext.getString(R.string.feature_api_key))
                    .setApplicationId(appContext.getString(R.string.feature_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.feature_db_url))
                    .setGcmSenderId(appContext.getString(R.string.feature_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.feature_storage_bucket))
                    .build();
        } else {
            options = new FirebaseOptions.Builder()
                    .setProjectId(appContext.getString(R.string.prod_project_id))
                    .setApiKey(appContext.getString(R.string.prod_api_key))
                    .setApplicationId(appContext.getString(R.string.prod_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.prod_db_url))
                    .setGcmSenderId(appContext.getString(R.string.prod_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.prod_storage_bucket))
                    .build();
        }
        FirebaseApp.initializeApp(appContext, options);
    }

    /**
     * Creates the shared database helper on first use, once even when several threads ask at
     * the same time. Needs appContext, so call only after onCreate has run.
     */
    public static synchronized SQLiteImplementation getSqLiteImplementation() {
        // If the old-database cleanup in onCreate already created a helper, that instance is
        // reused here.
        if (sqLiteImplementation == null) {
            sqLiteImplementation = new SQLiteImplementation(appContext, BaseRepository.DATABASE_NAME, BaseRepository.DATABASE_VERSION);
        }
        return sqLiteImplementation;
    }
}
