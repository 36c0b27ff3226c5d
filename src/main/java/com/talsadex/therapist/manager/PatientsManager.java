/*
 * Holds one application-wide PatientsManager that looks up patients in PatientRepository, picks
 * measure values out of episode summaries, and keeps two composite sort option strings in memory.
 * getSharedInstance builds the instance and its repository on first use. resetManager drops the
 * instance, so the next call starts fresh and both stored sort options are lost.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.webservice.QueryPatientsWebService;

import java.util.ArrayList;
import java.util.HashMap;

public class PatientsManager {
    private Context context;
    private PatientRepository patientRepository;
    private static PatientsManager sharedInstance;
    private String compositeSortOptionLoHi;
    private String compositeSortOptionHiLo;

    /*
     builds a singleton instance of the PatientManager, sets up and initializes instance attributes
     and returns an instance of PatientsManager.
    */
    public static PatientsManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PatientsManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
            sharedInstance.patientRepository = new PatientRepository(sharedInstance.context);
        }
        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    /*
     queries patients in the clinic context
    */
    public void queryPatients(final PatientsManagerListener listener) {
        HashMap<String, String> pathParams = new HashMap<>();
        HashMap<String, String> queryParams = new HashMap<>();
        // Patients are requested in the clinic context only, and no path parameters are set.
        queryParams.put("contextType", "clinic");


        QueryPatientsWebService queryPatientsWebService = new QueryPatientsWebService(pathParams, queryParams, new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError error) {
            }
        });
        queryPatientsWebService.execute();
    }


    public Patient getPatientById(String patientId) {
        return patientRepository.getPatientById(patientId);
    }

    /**
     * A linear scan that returns the first value whose measure objectId equals compositeId,
     * skipping values without a measure. A null compositeId yields null, as does no match; the
     * list itself must be non-null.
     */
    public MeasureSummaryValue getMeasureSummaryValueWithCompositeId(ArrayList<MeasureSummaryValue> measureSummaryValues, String compositeId) {
        for (MeasureSummaryValue measureSummaryValue : measureSummaryValues) {
            if (measureSummaryValue.getMeasure() != null && compositeId != null && measureSummaryValue.getMeasure().getObjectId().equals(compositeId)) {
                return measureSummaryValue;
            }
        }
        return null;
    }

    /**
     * The episode's measure summary and type must be non-null. Returns null when no summary value
     * matches the type's composite measure id, so callers must handle a missing description.
     */
    public String getCompositeDescription(Episode episode) {
        MeasureSummaryValue measureSummaryValue = null;
        String description = null;

        measureSummaryValue = getMeasureSummaryValueWithCompositeId(episode.getMeasureSummary().getMeasureSummaryValues(), episode.getType().getCompositeMeasureId());
        if (measureSummaryValue != null) {
            description = measureSummaryValue.getMeasure().getDescription();
        }

        return description;
    }

    // Returns composite sort order low to high.
    public String getCompositeSortOptionLoHi() {
        return compositeSortOptionLoHi;
    }

    // Sets composite sort order low to high.
    public void setCompositeSortOptionLoHi(String compositeSortOptionLoHi) {
        this.compositeSortOptionLoHi = compositeSortOptionLoHi;
    }

    // Returns composite sort order high to low.
    public String getCompositeSortOptionHiLo() {
        return compositeSortOptionHiLo;
    }

    public void setCompositeSortOptionHiLo(String compositeSortOptionHiLo) {
        this.compositeSortOptionHiLo = compositeSortOptionHiLo;
    }

    /*
   Defines the patients manager listener contract interface
 */
    public interface PatientsManagerListener {

        //--
        // Notifies clients of operation complete status
        //--
        void onCompletion(final AppError appError);
    }
}
