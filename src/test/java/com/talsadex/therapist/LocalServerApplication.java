package com.talsadex.therapist;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.talsadex.therapist.utility.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;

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
        clearSingletons();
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
     * Robolectric keeps the app's static fields from test to test, while each test's Application is a
     * new process: the managers' shared instances (static fields of their own type) and the database
     * helper start empty again, as they do on a device after a process start.
     */
    public static void clearSingletons() {
        try {
            ClassLoader loader = LocalServerApplication.class.getClassLoader();
            for (String pkg : new String[]{"com/talsadex/therapist/manager", "com/talsadex/therapist/utility"}) {
                for (URL dir : Collections.list(loader.getResources(pkg))) {
                    for (File f : new File(dir.toURI()).listFiles()) {
                        if (!f.getName().endsWith(".class") || f.getName().contains("$")) {
                            continue;
                        }
                        Class<?> type = Class.forName(pkg.replace('/', '.') + "." + f.getName().replace(".class", ""), false, loader);
                        for (Field field : type.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                                field.setAccessible(true);
                                field.set(null, null);
                            }
                        }
                    }
                }
            }
            Field db = IHHTherapistApplication.class.getDeclaredField("sqLiteImplementation");
            db.setAccessible(true);
            db.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
