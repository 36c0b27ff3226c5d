/*
 * Downloads per-day measure series for an episode and clinic, and keeps the latest successful
 * result. downloadMeasures builds path and query parameters and adds the current therapist id when
 * the user is an associate. It hands the parsed list both to a cache and to the caller's listener.
 * A date helper formats a day offset from today.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.MeasureResponse;
import com.talsadex.therapist.model.MeasureSeries;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.webservice.GetMeasuresWebService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StatisticsManager {

    private static StatisticsManager sharedInstance;

    private static final String GET_METRICS_PERIOD_DAY = "Day";

    private Context managerContext;
    /**
     * Starts as an empty list on first access. It is replaced only when a download succeeds with a
     * non-null response, and is kept until resetManager.
     */
    private ArrayList<MeasureSeries> measureDetails;

    //Get an instance of the statistics manager.
    public static StatisticsManager getSharedmanager() {
        if(sharedInstance == null){
            sharedInstance = new StatisticsManager();
            sharedInstance.managerContext = IHHTherapistApplication.getAppContext();
            sharedInstance.measureDetails = new ArrayList<MeasureSeries>();
        }

        return sharedInstance;
    }

    //Reset the statistics manager.
    public static void resetManager(){
        sharedInstance = null;
    }

    //Download the measure data from the backend...
    public void downloadMeasures(String episodeId, String clinicId, int count, final StatisticsManagerListener callbackListener){
        HashMap<String, String> urlLcoationParams = new HashMap<>();
        urlLcoationParams.put("episodeId", episodeId);
        urlLcoationParams.put("clinicId", clinicId);

        HashMap<String, String> queryParams = new HashMap<>();
        // count is sent as text next to the fixed period "Day"; for example, 7 becomes count "7"
        // and period "Day".
        queryParams.put("count", String.valueOf(count));
        queryParams.put("period", GET_METRICS_PERIOD_DAY);

        // For associates, an extra query key named by the selected role carries the therapist id
        // stored by TherapistManager.
        if (AssociateUtil.isAssociate()){
            queryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());
        }

        GetMeasuresWebService getMeasuresWebService = new GetMeasuresWebService(urlLcoationParams, queryParams, new GetMeasuresWebService.GetMetricsWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                // callbackListener must be non-null; it is called once in every branch. Any error
                // code, or a null response, delivers null data and leaves the cache untouched.
                if(appError.getErrorCode() == 0) {
                    MeasureResponse measureResponse = (MeasureResponse) object;

                    if (measureResponse != null) {
                        measureDetails = measureResponse.getMeasureDetails();
                        callbackListener.statsDownloaded(measureResponse.getMeasureDetails(), appError);
                    } else {
                        callbackListener.statsDownloaded(null, appError);
                    }
                } else {
                    callbackListener.statsDownloaded(null, appError);
                }
            }
        });

        getMeasuresWebService.execute();
    }

    public ArrayList<MeasureSeries> getMeasureDetails() {
        return measureDetails;
    }

    /**************************************************/
    /****************Util methods*********************/

    public String getFutureDate(int futureDays) {
        // Uses the default locale. Calendar.add rolls over months and years, so January 30 plus 3
        // days formats as "February 02" of that year; a negative value gives a past date.
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        Date curDate = new Date();
        Calendar year = Calendar.getInstance();
        year.setTime(curDate);
        year.add(Calendar.DAY_OF_MONTH, futureDays);

        return dateFormat.format(year.getTime());
    }

    public interface StatisticsManagerListener{
        void statsDownloaded(ArrayList<MeasureSeries> measureRecord, AppError appError);
    }
}
