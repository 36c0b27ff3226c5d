/*
 * Fetches, acknowledges and marks alerts for the current clinic and therapist, using a lazily
 * created singleton that holds the application context, a ClinicManager and the last downloaded
 * alert list. Each web-service method builds its parameters from the stored clinic id and the
 * current therapist id, starts a request and reports back through AlertManagerListener.
 * getNewAlertsCount reuses getAlerts, counts unread alerts into UsageDataManager and then notifies
 * the badge listener. alertsMarkRead sends the ids from whatever list getAlerts last stored, so it
 * only covers alerts already downloaded.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.webservice.AcknowledgeAlertWebService;
import com.talsadex.therapist.webservice.GetAlertsWebService;
import com.talsadex.therapist.webservice.PutAlertReceiptWebService;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertManager
{
    // Interfaces and Listeners

    public interface AlertManagerListener
    {
        void alertsDownloadedSuccessfully(ArrayList<Alert> alerts);
        void alertsDownloadFailed(AppError error);

        void alertsAcknowledged(AppError error);
    }

    public static final String DEBUG_TAG = "AlertManager";
    private static AlertManager sharedInstance = null;
    private Context managerContext;

    /**
     * A successful getAlerts replaces this list rather than appending to it. It starts empty, so
     * alertsMarkRead before any download sends an empty id list.
     */
    public ArrayList<Alert> alertsArray;

    /**
     * Optional; getNewAlertsCount skips the badge update while it is null.
     */
    private HomeActivity.BadgeListener badgeListener;

    private ClinicManager clinicManager;

    private AlertManager()
    {
        // hide the constructor
        alertsArray = new ArrayList<>();
    }

    /**
     * Builds the instance once, wiring in the application context and a ClinicManager created from
     * that context.
     */
    public static AlertManager getSharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new AlertManager();
            sharedInstance.managerContext = IHHTherapistApplication.getAppContext();
            sharedInstance.clinicManager = new ClinicManager(sharedInstance.managerContext);
        }
        return sharedInstance;
    }

    public static void resetManager()
    {
        sharedInstance = null;
    }

    // Web Service methods

    public void alertAcknowledgement(String alertId, final AlertManagerListener alertManagerListener)
    {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("clinicId", clinicManager.getCurrentClinicId());
        paramsMap.put("staffId", TherapistManager.getSharedInstance().getCurrentTherapistId());
        paramsMap.put("alertId", alertId);

        AcknowledgeAlertWebService acknowledgeAlertWebService = new AcknowledgeAlertWebService(paramsMap, new AcknowledgeAlertWebService.AcknowledgeAlertWebServiceListener()
        {
            @Override
            public void onComplete(Object response, AppError error)
            {
                // The error is passed through unchecked, so the listener must inspect its code to
                // tell success from failure.
                alertManagerListener.alertsAcknowledged(error);
            }
        });

        acknowledgeAlertWebService.execute();
    }

    public void getAlerts(final AlertManagerListener alertManagerListener)
    {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("clinicId", clinicManager.getCurrentClinicId());
        paramsMap.put("staffId", TherapistManager.getSharedInstance().getCurrentTherapistId());

        GetAlertsWebService getAlertsWebService = new GetAlertsWebService(paramsMap, new GetAlertsWebService.GetAlertsWebServiceListener()
        {
            @Override
            public void onComplete(Object response, AppError error)
            {
                // Logs the size of the list held before this response is applied.
                Log.d(DEBUG_TAG, "Alerts GET finished executing with count:" + alertsArray.size());
                // A zero error code marks success; any other code goes to alertsDownloadFailed and
                // leaves alertsArray unchanged.
                if (error.getErrorCode() == 0)
                {
                    // Unchecked cast: the service response is taken to be an ArrayList of Alert.
                    alertsArray = (ArrayList<Alert>) response;
                    alertManagerListener.alertsDownloadedSuccessfully(alertsArray);
                }
                else
                {
                    alertManagerListener.alertsDownloadFailed(error);
                }
            }
        });
        getAlertsWebService.execute();
    }
    public void getNewAlertsCount() {

        getAlerts(new AlertManagerListener()
        {
            @Override
            public void alertsDownloadedSuccessfully(ArrayList<Alert> alerts)
            {

                // Counts alerts whose isRead is false; for example, five alerts with two read give
                // three. A null list leaves both the stored count and the badge untouched.
                int newAlertCount = 0;
                if(alerts != null) {
                    for(Alert alert : alerts)
                    {
                        if(!alert.isRead()) {
                            newAlertCount++;
                        }
                    }
                    UsageDataManager.getSharedInstance().setNewAlertCount(newAlertCount);
                            if (badgeListener != null) {
                                badgeListener.onAlertBadgeUpdate();
                            }
                        }
            }
            @Override
            public void alertsDownloadFailed(AppError error)
            {

            }
            @Override
            public void alertsAcknowledged(AppError error) {

            }

        });

    }

    public void setAlertBadgeListener(HomeActivity.BadgeListener badgeListener)
    {
        this.badgeListener = badgeListener;
    }

    public void alertsMarkRead()
    {
        ArrayList<String> alertIds = new ArrayList<>();

        // Ids come from the last downloaded list, so alerts that arrived after that download are
        // not included.
        for (Alert alert : alertsArray)
        {
            alertIds.add(alert.getObjectId());
        }

        PutAlertReceiptWebService putAlertReceiptWebService = new PutAlertReceiptWebService(alertIds, clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(), new WebServiceListener()
        {
            @Override
            public void onComplete(Object response, AppError error)
            {

            }
        });
        putAlertReceiptWebService.execute();

    }
}
