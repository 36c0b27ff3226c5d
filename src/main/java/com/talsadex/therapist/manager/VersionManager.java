/*
 * Decides whether this build must be blocked with a deprecation screen, combining a server
 * API-version check with a version code remembered in a private preferences file. checkVersion is
 * the entry point: with no remembered code it queries the server, and with one it shows the screen
 * unless the installed build's version code is now higher, in which case it clears the mark. The
 * server check treats a 404 as deprecated and otherwise compares the server's minimum client
 * version against a fixed client version string. The singleton keeps the last ApiVersion and
 * deprecation flag in fields that the callbacks read.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.ApiVersion;
import com.talsadex.therapist.ui.activity.DeprecationInfoActivity;
import com.talsadex.therapist.webservice.GetApiVersionWebService;

import java.util.HashMap;

public class VersionManager {

    private ApiVersion apiVersion;
    private boolean deprecated;
    private static VersionManager instance = null;
    private Context context;

    public static VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
            instance.context = IHHTherapistApplication.getAppContext();
        }
        return instance;
    }

    public interface VersionCheckCompleteListener {
        void onComplete(boolean isDeprecated);
    }

    /**
     * A 404 marks the API as deprecated; any other code, including other failures, counts as not
     * deprecated, and the returned object is cast to ApiVersion.
     */
    public void checkApiVersion(final VersionCheckCompleteListener versionCheckCompleteListener) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("clientId", "android:com.talsadex.alignessentials");
        GetApiVersionWebService apiVersionWebService = new GetApiVersionWebService(parameters, new GetApiVersionWebService.GetApiVersionsWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                if (error.getErrorCode() == 404) {
                    apiVersion = null;
                    deprecated = true;
                } else {
                    apiVersion = (ApiVersion) object;
                    deprecated = false;
                }

                if (versionCheckCompleteListener != null) {
                    versionCheckCompleteListener.onComplete(deprecated);
                }
            }
        });
        apiVersionWebService.execute();
    }

    //Deprecation Logic
    public void setVersionCode(int versionCode) {
        SharedPreferences preferences = context.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("versionCode", versionCode);
        editor.commit();
    }

    /**
     * 0 means no deprecation is recorded, either never stored or cleared by checkVersion.
     */
    public int getVersionCode() {
        SharedPreferences preferences = context.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE);
        int intValue = preferences.getInt("versionCode", 0);
        return intValue;
    }

    /**
     * Stored 0 asks the server; a positive code is compared with the installed build; a negative
     * code does nothing. Example: stored 30 with installed 31 clears the mark so the next call
     * asks the server again, while installed 30 shows the screen.
     */
    public void checkVersion() {
        if (VersionManager.getInstance().getVersionCode() == 0) {
            checkAPIVersion();
        } else if (VersionManager.getInstance().getVersionCode() > 0) {
            boolean isCurrentVersionHigher = checkIfCurrentVersionIsHigher();
            if (!isCurrentVersionHigher) {
                showDeprecationScreen();
            } else {
                VersionManager.getInstance().setVersionCode(0);
            }
        }
    }

    /**
     * Only a strictly higher installed version code counts; if the package lookup throws, false is
     * returned and the screen is shown.
     */
    private boolean checkIfCurrentVersionIsHigher() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if ((pInfo.versionCode) > VersionManager.getInstance().getVersionCode()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * On deprecation the installed version code is recorded, so later launches show the screen
     * without a server call until a higher build is installed.
     */
    private void checkAPIVersion() {
        VersionManager.getInstance().checkApiVersion(new VersionCheckCompleteListener() {
            @Override
            public void onComplete(boolean isDeprecated) {
                if (isDeprecated) {
                    int versionCode = 0;
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionCode = (pInfo.versionCode);
                        VersionManager.getInstance().setVersionCode(versionCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDeprecationScreen();
                } else {

                    if (apiVersion != null && apiVersion.getMinimumClientVersion() != null && !apiVersion.getMinimumClientVersion().isEmpty()) {
                        int minimumClientVersion = getAppVersionFromString(apiVersion.getMinimumClientVersion());
                        // The client version is the fixed string "3.0.9", which converts to 30900
                        // and is compared with the server's minimum.
                        int clientVersion = getAppVersionFromString("3.0.9");
                        if (clientVersion < minimumClientVersion) {
                            showDeprecationScreen();
                        }
                    }

                }
            }
        });

    }

    /**
     * Needs at least three dot-separated integers or it throws. Example: "3.0.9" gives 3*10000 +
     * 0*1000 + 9*100 = 30900.
     */
    private int getAppVersionFromString(String appVersion) {
        String[] stringArray = appVersion.split("\\.");
        return Integer.parseInt(stringArray[0]) * 10000 + Integer.parseInt(stringArray[1]) * 1000 + Integer.parseInt(stringArray[2]) * 100;
    }

    private void showDeprecationScreen() {
        Intent intent = new Intent(context, DeprecationInfoActivity.class);
        // NEW_TASK is required because the activity is started from the application context
        // instead of an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
