/*
 * Sends prescription changes to the server and keeps, in a process-wide singleton, the
 * prescription, exercise and episode id that screens share while one is being edited. Both network
 * methods build path parameters from the current clinic id, read via ClinicManager with the
 * caller's Context, and the episode id. They then run a web service whose callback turns the
 * untyped response into a typed one for the caller's listener: on success the listener gets the
 * cast response with the error object, otherwise null and the error. getEpisode reads the episode
 * for the stored id from the local repository, using the application context captured by
 * getInstance.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.model.PrescriptionResource;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.webservice.PatchPrescriptionResourceWebService;
import com.talsadex.therapist.webservice.PostPrescriptionWebService;

import java.util.HashMap;

public class PrescriptionManager {

    private static PrescriptionManager prescriptionManager;
    private Prescription prescription;
    private Exercise exercise;
    private Context context;
    /**
     * Set by callers through setEpisodeId and read by getEpisode; it is separate from the
     * episodeId parameter of the network methods.
     */
    private String episodeId;

    public interface PostPrescriptionListener {
        void onComplete(Prescription responseItem, AppError error);
    }

    public interface PatchPrescriptionResourceListener {
        void onComplete(PrescriptionResource responseItem, AppError error);
    }

    public static PrescriptionManager getInstance() {
        if(prescriptionManager == null) {
            prescriptionManager = new PrescriptionManager();
            prescriptionManager.context = IHHTherapistApplication.getAppContext();
        }
        return prescriptionManager;
    }

    public void postPrescription(Context context, Prescription prescription, String episodeId, final PostPrescriptionListener postPrescriptionListener) {

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("episodeId", episodeId);

        // postPrescriptionListener is called without a null check, so a listener is required.
        PostPrescriptionWebService prescriptionWebService = new PostPrescriptionWebService(pathParams, null, prescription, new WebServiceListener() {
            @Override
            public void onComplete(Object responseItem, AppError error) {
                // An error code of 0 means success; the error object is dereferenced here, so the
                // web service is expected to always pass one.
                if (error.getErrorCode() == 0) {
                    Prescription prescription = (Prescription) responseItem;

                    postPrescriptionListener.onComplete(prescription, error);
                } else {
                    postPrescriptionListener.onComplete(null, error);
                }
            }
        });

        prescriptionWebService.execute();
    }

    public void patchPrescriptionResource(Context context, PrescriptionResource prescriptionResource, String episodeId, final PatchPrescriptionResourceListener patchPrescriptionResourceListener) {

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("episodeId", episodeId);
        // The prescription id in the path is the resource's own object id.
        pathParams.put("prescriptionId", prescriptionResource.getObjectId());

        PatchPrescriptionResourceWebService patchPrescriptionResourceWebService = new PatchPrescriptionResourceWebService(pathParams, null, prescriptionResource, new PatchPrescriptionResourceWebService.PatchPrescriptionResourceWebServiceListener() {
            @Override
            public void onComplete(Object responseItem, AppError error) {
                if (error.getErrorCode() == 0) {
                    PrescriptionResource prescriptionResource = (PrescriptionResource) responseItem;

                    patchPrescriptionResourceListener.onComplete(prescriptionResource, error);
                } else {
                    patchPrescriptionResourceListener.onComplete(null, error);
                }
            }
        });
        patchPrescriptionResourceWebService.execute();
    }

    public Exercise getExercise() {
        return exercise;
    }

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public Prescription getPrescription() {
        return prescription;
    }

    public void setPrescription(Prescription prescription) {
        this.prescription = prescription;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * Looks the episode up by the id stored with setEpisodeId, not by any id passed to the network
     * methods.
     */
    public Episode getEpisode() {
        EpisodeRepository episodeRepository = new EpisodeRepository(context);

        return episodeRepository.getEpisode(episodeId);
    }

    /**
     * Dropping the singleton discards the stored prescription, exercise and episode id; the next
     * getInstance starts empty.
     */
    public static void resetManager() {
        prescriptionManager = null;
    }
}
