/*
 * Stores and reads settings through Android SharedPreferences in two files:
 * "IHH_Therapist_Credentials" for caller-given string and int keys, and "IHH_DB_Preference" for a
 * single flag about the old database. The singleton captures the application context when it is
 * first created, and only the two database flag methods use that context; the other methods use
 * the Context the caller passes. Every write uses commit(), which writes to disk synchronously
 * before returning.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsadex.therapist.IHHTherapistApplication;

public class PreferenceManager {

    private static PreferenceManager instance;
    private Context managerContext;

    private PreferenceManager() {
    }

    public static PreferenceManager getInstance() {
        if(instance == null) {
            PreferenceManager.instance = new PreferenceManager();
            instance.managerContext = IHHTherapistApplication.getAppContext();
        }

        return instance;
    }

    /**
     * Clearing the instance makes the next getInstance build a new one and capture the application
     * context again.
     */
    public static void resetManager() {
        instance = null;
    }

    public void saveKeyValue(Context context, String key, String value){
        SharedPreferences sharedPrefs = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getValueForKey(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        // A key that was never saved yields the empty string, not null.
        return sharedPrefs.getString(key, "");
    }

    public void saveIntValue(Context context, String key, int value){
        SharedPreferences sharedPrefs = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntValueForKey(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("IHH_Therapist_Credentials", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a stored 0 and an absent key look the same.
        return sharedPrefs.getInt(key, 0);
    }

    public void setOldDatabaseDeleted(boolean isDeleted) {
        SharedPreferences sharedPrefs = managerContext.getSharedPreferences("IHH_DB_Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("isOldDatabaseDeleted", isDeleted);
        editor.commit();
    }

    public boolean isOldDatabaseDeleted() {
        return managerContext.getSharedPreferences("IHH_DB_Preference", Context.MODE_PRIVATE).getBoolean("isOldDatabaseDeleted", false);
    }
}
