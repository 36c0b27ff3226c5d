/*
 * Keeps the API base URL and URL suffix in preferences through PreferenceManager, behind a lazily
 * created singleton that captures the application context on first access. Reads fall back to
 * defaults from Constants whenever the stored value is null or empty.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.utility.Constants;

public class APIManager
{
    private static APIManager sharedAPIManager = null;
    private Context managerContext;

    /**
     * Creates the instance and attaches the application context on the first call only; after
     * resetManager the next call builds a fresh one.
     */
    public static APIManager getSharedAPIManager()
    {
        if (sharedAPIManager == null)
        {
            sharedAPIManager = new APIManager();
            sharedAPIManager.managerContext = IHHTherapistApplication.getAppContext();
        }
        return sharedAPIManager;
    }

    public static void resetManager()
    {
        sharedAPIManager = null;
    }

    // save user API base
    public void saveBaseAPIUrl(String apiURL)
    {
        // save the user configuration in preference
        PreferenceManager.getInstance().saveKeyValue(managerContext, "IHH_Therapist_api_base_url", apiURL);
    }

    /**
     * An empty string counts as missing, so saving "" brings back the default on the next read.
     */
    public String getUserAPIBase()
    {
        String baseUrl = PreferenceManager.getInstance().getValueForKey(managerContext, "IHH_Therapist_api_base_url");
        if(baseUrl == null || baseUrl.equals(""))
        {
            baseUrl = Constants.getBaseUrlDefault();
        }
        return baseUrl;
    }

    /**
     * Writes the same key as saveBaseAPIUrl, so either method replaces what the other stored.
     */
    public void setUserAPIBase(String apiBase)
    {
        PreferenceManager.getInstance().saveKeyValue(managerContext, "IHH_Therapist_api_base_url", apiBase);
    }

    // API URL suffix
    public void saveAPISuffix(String apiSuffix)
    {
        // save the user configuration in preference
        PreferenceManager.getInstance().saveKeyValue(managerContext, "IHH_Therapist_api_url_suffix", apiSuffix);

    }

    public String getAPISuffix()
    {
        String apiSuffix = PreferenceManager.getInstance().getValueForKey(managerContext, "IHH_Therapist_api_url_suffix");
        if(apiSuffix == null || apiSuffix.equals(""))
        {
            apiSuffix = Constants.getDefaultApiUrlSuffix();
        }
        return apiSuffix;
    }
}
