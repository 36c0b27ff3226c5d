package com.talsadex.retrofitimplementation;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * Service class with the retrofit implementation setup
 */
public class BaseService {
    protected static final String BASE_URL = "";
    protected RetrofitImplementation retrofitImplementation;

    private static final String TOKEN_PREFIX = "";
    private static final String HTTP_AUTHORIZATION_HEADER_KEY = "Authorization";

    /** {@link Context} within which to persist the auth token. */
    private Context context;
    /** Key for storing auth token in shared preferences. */
    private static final String SP_AUTH_TOKEN =
            Package.class.toString() + ".AUTH_TOKEN";
    /** Auth token used to set the {@value #HTTP_AUTHORIZATION_HEADER_KEY} header. */
    private String authToken;

    public BaseService() {
        // A null context means no stored token is loaded and setAuthToken persists nothing.
        this(null);
    }

    /**
     * Creates service, loading the auth token from local shared preferences and setting the header.
     * @param context the {@link Context} used to store the auth token
     */
    public BaseService(Context context) {
        retrofitImplementation = new RetrofitImplementation(null);
        retrofitImplementation.setBaseRL(BASE_URL);
        this.context = context;

        if (context != null) {
            // Load auth token from shared prefs and set Authorization header
            authToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SP_AUTH_TOKEN, null);
            // The Authorization header is added only when a token was stored earlier. Otherwise
            // requests go out without it.
            if (authToken != null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put(HTTP_AUTHORIZATION_HEADER_KEY, TOKEN_PREFIX + authToken);
                retrofitImplementation.setHeaders(headers);
            }
        }
    }

    /**
     * Set the auth token to be persisted in a shared preference, from which services
     * created afterwards load it for the {@value #HTTP_AUTHORIZATION_HEADER_KEY} header.
     * @param authToken the user's auth token
     */
    public void setAuthToken(String authToken) {
        // Without a context the token is kept only in this field and never persisted.
        this.authToken = authToken;
        // Store the auth token
        if (context != null) {
            // commit() writes synchronously, so a service constructed after this returns reads the
            // new token. Headers already set on this instance are not changed.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(SP_AUTH_TOKEN, authToken)
                    .commit();
        }
    }
}
