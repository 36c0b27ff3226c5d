package com.talsadex.therapist;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.utility.Constants;

import java.io.IOException;
import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * The app as Robolectric starts it for the tests and the start: the real application, pointed
 * through its own API settings at the replacement backend (stubs/server), which runs in-process.
 */
public class LocalServerApplication extends IHHTherapistApplication {

    public static StubServer server;

    @Override
    public void onCreate() {
        // Retrofit delivers its callbacks on the main looper only on Android's VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        // Robolectric makes a new Application for each test in one process; Firebase keeps its apps.
        FirebaseApp.clearInstancesForTest();
        resetManagers();
        try {
            if (server == null) {
                StubServer.trustStubCertificate();
                server = StubServer.start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        getSharedPreferences(Constants.SHARED_PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.SHARED_PREFERENCE_KEY_API_BASE_URL, server.baseUrl())
                .putString(Constants.SHARED_PREFERENCE_KEY_API_URL_SUFFIX, StubServer.SUFFIX)
                .commit();
        super.onCreate();
    }

    /**
     * The app's managers are singletons that outlive Robolectric's per-test Application, database
     * and preferences; an earlier test's session would otherwise skip the sign-in form or sign out.
     */
    private static void resetManagers() {
        try {
            for (String manager : new String[]{"APIManager", "AlertManager", "BackgroundFetchManager", "CreatePatientManager",
                    "MessageManager", "PatientsManager", "PreferenceManager", "PrescriptionManager", "PresetMessageManager",
                    "ProfileManager", "PushNotificationManager", "SignInManager", "StatisticsManager", "TherapistManager",
                    "UsageDataManager", "UserAppSettingsManager", "VideoChatManager"}) {
                Class.forName("com.talsadex.therapist.manager." + manager).getMethod("resetManager").invoke(null);
            }
            Field session = UserSessionManager.class.getDeclaredField("userSessionManager");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
