/*
 * Starts the background fetch service and records whether its alarm is set, using a lazily created
 * singleton that holds the application context. The alarm flag lives in its own private
 * SharedPreferences file rather than going through PreferenceManager.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.utility.BackgroundFetchService;

public class BackgroundFetchManager
{
    private static BackgroundFetchManager sharedInstance = null;
    private Context managerContext;

    public static BackgroundFetchManager getSharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new BackgroundFetchManager();
            sharedInstance.managerContext = IHHTherapistApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager()
    {
        sharedInstance = null;
    }

    public void startBackgroundFetchService()
    {
        // From Android 8.0 (API 26) a service started this way must go through
        // startForegroundService, and the service is then expected to call startForeground
        // promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            managerContext.startForegroundService(new Intent(managerContext, BackgroundFetchService.class));
        }
        else
        {
            managerContext.startService(new Intent(managerContext, BackgroundFetchService.class));
        }
    }

    public void setAlarmStatus(boolean status)
    {
        SharedPreferences preferences = managerContext.getSharedPreferences("IHH_PATIENT_BACKGROUND_FETCH_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAlarmSet", status);
        // commit writes synchronously on the calling thread, unlike apply, which writes to disk in
        // the background.
        editor.commit();
    }

    public boolean getAlarmStatus()
    {
        SharedPreferences preferences = managerContext.getSharedPreferences("IHH_PATIENT_BACKGROUND_FETCH_ALARM", Context.MODE_PRIVATE);
        // Returns false until setAlarmStatus has stored a value.
        boolean isAlarmSet = preferences.getBoolean("isAlarmSet", false);
        return isAlarmSet;
    }


}
