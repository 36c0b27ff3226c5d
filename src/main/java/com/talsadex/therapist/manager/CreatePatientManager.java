/*
 * Holds the draft patient being created in a process-wide singleton and sends it, its profile
 * image and an episode of care to the server, then writes the results to the local repositories.
 * The usual path is: createPatientObject builds the draft. checkUsernameAvailability and
 * uploadPatient register the person. uploadPhoto fetches an upload URL and then pushes the image
 * set by setUpdatedProfileImage. uploadEpisodeOfCare posts an episode for the patient. Profile
 * image, image name, upload URL and last episode are fields shared across these asynchronous
 * steps, so setUpdatedProfileImage and a non-null patient must come before uploadPhoto. The update
 * methods recover from an update conflict by reloading the server copy, reapplying local fields
 * and retrying.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.model.container.PersonContainer;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.MetricsRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.ui.activity.CreatePatientProcessingActivity.CreatePatientListener;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.GetEpisodeByIdWebService;
import com.talsadex.therapist.webservice.GetMediaUploadUrlWebService;
import com.talsadex.therapist.webservice.GetPatientByIdWebService;
import com.talsadex.therapist.webservice.GetPersonsWebService;
import com.talsadex.therapist.webservice.PostEpisodeOfCareWebService;
import com.talsadex.therapist.webservice.PostPatientWebService;
import com.talsadex.therapist.webservice.PutEpisodeOfCareWebService;
import com.talsadex.therapist.webservice.PutPatientWebService;
import com.talsadex.therapist.webservice.UploadMediaWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each network call reports through a listener, and success is always tested as an AppError error
 * code of 0.
 */
public class CreatePatientManager {

    /**
     * Built lazily by getSharedInstance and dropped by resetManager, so a reset also discards the
     * draft patient, pending image and episode.
     */
    private static CreatePatientManager sharedInstance = null;
    public static final String DEBUG_TAG = "CreatePatientManager";

    /**
     * Application context, assigned only in getSharedInstance and used for ClinicManager,
     * repositories and the cache directory.
     */
    private Context context;
    private Patient patient;
    /**
     * Last episode returned by uploadEpisodeOfCare or given to setEpisode.
     */
    private Episode episodeObj;
    /**
     * Set by fetchImageUploadUrl from the server response, then overwritten in uploadProfileImage
     * with its relative form.
     */
    private String activeUploadImageUrl;
    /**
     * Always set and cleared together with updatedProfileImageName; both must be set before
     * uploadPhoto runs.
     */
    private Bitmap updatedProfileImage;
    private String updatedProfileImageName;

    /**
     * Tags passed through TaskCompletedListener so updateProfileTaskCompleted knows which of the
     * two photo upload steps just finished.
     */
    private static final int TASK_GET_IMAGE_UPLOAD_URL = 1;
    private static final int TASK_UPLOAD_IMAGE = 2;


    /**
     * Implemented as a singleton holding the Patient object being created
     * @return - Static instance available for access by the App
     */
    public static CreatePatientManager getSharedInstance() {
        // The first call creates the instance and binds it to the application context; later calls
        // return that same object until resetManager.
        if (sharedInstance == null) {
            sharedInstance = new CreatePatientManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager() {
        // The next getSharedInstance call builds a new manager with no patient, image or episode.
        sharedInstance = null;
    }

    /**
     * Creates a Patient Object
     */
    public void createPatientObject(Patient p, Person person) {
        // The clinic comes from the clinic currently selected in ClinicManager, not from the
        // passed patient.
        ClinicManager clinicManager = new ClinicManager(context);
        Clinic c = clinicManager.getClinicById(clinicManager.getCurrentClinicId());
        // A fresh Patient is built each time; only name and birth date are copied from p, so other
        // fields of p are not kept.
        patient = new Patient();
        patient.setFirstName(p.getFirstName());
        patient.setLastName(p.getLastName());
        patient.setDateOfBirth(p.getDateOfBirth());
        // A new random UUID on every call, so two calls with the same input give different ids;
        // this id is later sent as patientId when requesting an image upload URL.
        patient.setId(UUID.randomUUID().toString());
        patient.setClinic(c);
        patient.setInPlan(true);
        // With no person given, the draft keeps none and uploadPatient later creates one from the
        // username.
        if (person != null) {
            patient.setPerson(person);
        }
    }

    /**
     * Replaces the current Patient object
     * @param p - Patient Object to hold
     */
    public void setPatient(Patient p) {
        patient = p;
    }

    public Patient getPatient() {
        // Callers never get null: an empty Patient is created on demand and kept as the draft.
        if (patient == null) {
            patient = new Patient();
        }

        return patient;
    }

    /**
     * Looks up persons by username; the listener gets false plus the first matching Person when
     * any match exists, otherwise true and null.
     */
    public void checkUsernameAvailability(String username, final CreatePatientListener createPatientListener) {

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("username", username);

        GetPersonsWebService personsWebService = new GetPersonsWebService(parameters, new GetPersonsWebService.GetPersonsWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {

                if (appError.getErrorCode() == 0) {
                    PersonContainer personContainer = (PersonContainer) object;
                    List<Person> arrPerson = null;

                    if (personContainer != null) {
                        arrPerson = personContainer.getPersons();
                    }

                    if (arrPerson.size() > 0) {
                        // Only the first matching person is passed on, so the caller can reuse
                        // that existing account.
                        createPatientListener.isUserNameAvailable(false, arrPerson.get(0));
                    } else {
                        createPatientListener.isUserNameAvailable(true, null);
                    }
                } else {
                    // Errors reach the caller only when a listener was supplied.
                    if (createPatientListener != null) {
                        createPatientListener.onError(appError);
                    }
                }
            }
        });

        personsWebService.execute();
    }

    /**
     * Two chained requests: fetchImageUploadUrl reports TASK_GET_IMAGE_UPLOAD_URL,
     * updateProfileTaskCompleted then starts uploadProfileImage, whose TASK_UPLOAD_IMAGE result
     * returns to updateProfileTaskCompleted to finish. Failures in either request go straight to
     * createPatientListener.onError.
     */
    public void uploadPhoto(final CreatePatientListener createPatientListener) {

        fetchImageUploadUrl(createPatientListener, new TaskCompletedListener() {
            @Override
            public void completedTask(int tag, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    updateProfileTaskCompleted(tag, appError, createPatientListener);
                } else {
                    createPatientListener.onError(appError);
                }
            }
        });
    }

    /**
     * Advances the photo upload by tag: after the URL step it starts the upload, and after the
     * upload step it records the result on the draft patient.
     */
    private void updateProfileTaskCompleted(int tag, AppError appError, CreatePatientListener createPatientListener) {

        switch (tag) {
            case TASK_GET_IMAGE_UPLOAD_URL:
                if (appError.getErrorCode() == 0) {

                    // This listener routes the upload result back into this same method, where it
                    // lands in the TASK_UPLOAD_IMAGE case.
                    uploadProfileImage(createPatientListener, new TaskCompletedListener() {
                        @Override
                        public void completedTask(int tag, AppError appError) {
                            updateProfileTaskCompleted(tag, appError, createPatientListener);
                        }
                    });
                }
                break;

            case TASK_UPLOAD_IMAGE:
                if (appError.getErrorCode() == 0) {
                    // The thumbnail stores the generated image name, not the upload URL.
                    patient.setThumbnail(updatedProfileImageName);
                    createPatientListener.onProfileImageUploaded(appError);

                    // Cleared after notifying the listener, so another uploadPhoto needs a new
                    // setUpdatedProfileImage call first.
                    updatedProfileImage = null;
                    updatedProfileImageName = null;
                }
                break;
        }
    }

    /**
     * Writes the pending bitmap to a cache file, turns the stored upload URL into a path relative
     * to the base URL and uploads the file as image/png.
     */
    private void uploadProfileImage(final CreatePatientListener createPatientListener, final TaskCompletedListener taskListener) {

        // The file is named after updatedProfileImageName, which is also the name sent with the
        // upload.
        File cachedImage = getUpdatedCachedImage();

        Log.d(DEBUG_TAG, "Upload image name:" + cachedImage.getName());

        // Strip the base URL so only the relative upload path remains
        String baseUrl = Constants.getBaseUrl();
        // When the base URL contains ".com/" it is removed as is; otherwise a slash is appended
        // before removal, so a base without a trailing slash still leaves no leading slash.
        // String.replace removes every occurrence, and the result is also written back into
        // activeUploadImageUrl.
        String formatedUrl = activeUploadImageUrl = activeUploadImageUrl.replace(baseUrl + (baseUrl.contains(".com/") ? "" : "/"), "");

        // The content type here matches the one declared in fetchImageUploadUrl's request body; an
        // empty map is passed as extra parameters.
        UploadMediaWebService uploadMediaWebService = new UploadMediaWebService(formatedUrl, new HashMap<>(), cachedImage, updatedProfileImageName, "image/png", new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    // Only success continues the chain; errors go directly to the caller.
                    taskListener.completedTask(TASK_UPLOAD_IMAGE, appError);
                } else {
                    createPatientListener.onError(appError);
                }
            }
        }, null);

        uploadMediaWebService.execute();
    }

    /**
     * Asks the server for an upload URL for this clinic, patient id and image name; patient must
     * already be set, since its id is read here.
     */
    private void fetchImageUploadUrl(final CreatePatientListener createPatientListener, final TaskCompletedListener taskListener) {

        HashMap<String, String> parameters = new HashMap<>();
        // Each call creates a new ClinicManager to read the current clinic id, so the value
        // reflects the selection at request time.
        parameters.put("clinicId", new ClinicManager(context).getCurrentClinicId());
        parameters.put("patientId", patient.getId());
        parameters.put("name", updatedProfileImageName);

        HashMap<String, String> reqBody = new HashMap<>();
        reqBody.put("contentType", "image/png");

        GetMediaUploadUrlWebService getMediaUploadUrlWebService = new GetMediaUploadUrlWebService(parameters, reqBody, 3, new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    GetMediaUploadUrlWebService.MediaUrlResponse response = (GetMediaUploadUrlWebService.MediaUrlResponse) object;
                    // Stored in a field because uploadProfileImage runs later, in a separate
                    // callback, and reads it from there.
                    activeUploadImageUrl = response.getUploadUrl();

                    // Runs on success only; a failure is reported once, in the branch below.
                    taskListener.completedTask(TASK_GET_IMAGE_UPLOAD_URL, appError);
                } else {
                    createPatientListener.onError(appError);
                }
            }
        });

        getMediaUploadUrlWebService.execute();
    }

    /**
     * Posts the draft patient under the current clinic; a Person with the given username is
     * attached only when the draft has none, otherwise the username is ignored.
     */
    public void uploadPatient(String username, final CreatePatientListener createPatientListener) {

        if (patient.getPerson() == null) {
            Person p = new Person();
            p.setUsername(username);
            patient.setPerson(p);
        }

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());

        PostPatientWebService webService = new PostPatientWebService(parameters, patient, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    Patient uploadedPatient = (Patient) object;
                    // The listener receives the Patient returned by the server; the draft in the
                    // patient field is left as it was.
                    createPatientListener.onPatientCreate(uploadedPatient);
                } else {
                    createPatientListener.onError(appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Sends a PUT for the given patient; on an update conflict it hands off to
     * handlePutPatientConflict, and every other outcome, success or error, goes to the listener
     * unchanged.
     */
    public void updatePatient(final Patient patient, final WebServiceListener webServiceListener) {

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());
        parameters.put("patientId", patient.getId());

        PutPatientWebService webService = new PutPatientWebService(parameters, null, patient, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.isUpdateConflictError()) {
                    handlePutPatientConflict(patient, new WebServiceListener() {
                        @Override
                        public void onComplete(Object object, AppError appError) {
                            webServiceListener.onComplete(object, appError);
                        }
                    });
                } else {
                    webServiceListener.onComplete(object, appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Fetches the server copy, copies the six locally editable fields onto it and calls
     * updatePatient again; another conflict repeats this cycle. A failed fetch is passed to the
     * listener.
     */
    private void handlePutPatientConflict(final Patient patient, final WebServiceListener webServiceListener) {

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());
        parameters.put("patientId", patient.getId());

        GetPatientByIdWebService webService = new GetPatientByIdWebService(parameters, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    // The server copy is used as the base so its other fields, and whatever
                    // version data caused the conflict, come from the server.
                    Patient p = (Patient) object;

                    // Apply local changes
                    p.setFirstName(patient.getFirstName());
                    p.setLastName(patient.getLastName());
                    p.setDateOfBirth(patient.getDateOfBirth());
                    p.setThumbnail(patient.getThumbnail());
                    p.setLead(patient.isLead());
                    p.setInPlan(patient.isInPlan());

                    updatePatient(p, new WebServiceListener() {
                        @Override
                        public void onComplete(Object object, AppError appError) {
                            webServiceListener.onComplete(object, appError);
                        }
                    });
                } else {
                    webServiceListener.onComplete(object, appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Builds a new episode for the patient with the signed-in therapist of the current clinic as
     * its only therapist and posts it.
     */
    public void uploadEpisodeOfCare(final Patient patient, String description, final CreatePatientListener createPatientListener) {

        ClinicManager clinicManager = new ClinicManager(context);
        Clinic c = clinicManager.getClinicById(clinicManager.getCurrentClinicId());

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());

        // The therapist is found from the session's person id within the current clinic.
        Therapist t = TherapistRepository.getTherapistByPersonAndClinicId(UserSessionManager.getSharedUserSessionManager().getPersonId(), c);
        List<Therapist> listTherapist = new ArrayList<>();
        listTherapist.add(t);

        Episode episode =  new Episode();
        // The episode id is generated on the client as a random UUID.
        episode.setEpisodeId(UUID.randomUUID().toString());
        episode.setTherapists(listTherapist);
        episode.setPatient(patient);
        episode.setPatientId(patient.getId());
        // The begin date is the current time in epoch milliseconds.
        episode.setBeginDate(new Date().getTime());
        episode.setDescription(description);
        episode.setClinic(c);
        episode.setClinicId(c.getId());

        PostEpisodeOfCareWebService webService = new PostEpisodeOfCareWebService(parameters, episode, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    // The server's episode is kept as episodeObj, and the caller's patient object
                    // is attached to it in place of whatever patient the response carried.
                    episodeObj = (Episode) object;
                    episodeObj.setPatient(patient);

                    createPatientListener.onEpisodeOfCareCreated(episodeObj);
                } else {
                    createPatientListener.onError(appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Before the PUT, the therapist list is rebuilt from getTherapistIds through
     * TherapistRepository, so the objects sent match the ids; getTherapistIds must not be null.
     */
    public void updateEpisodeOfCare(final Episode episode, final WebServiceListener webServiceListener) {

        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());
        parameters.put("episodeId", episode.getEpisodeId());

        List<Therapist> therapists = new ArrayList<>();
        for (String therapistId : episode.getTherapistIds()) {
            Therapist t = new TherapistRepository().getTherapist(therapistId);
            therapists.add(t);
        }

        episode.setTherapists(therapists);

        PutEpisodeOfCareWebService webService = new PutEpisodeOfCareWebService(parameters, null, episode, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                // Only update conflicts trigger a reload; anything else is returned to the caller
                // as is.
                if (appError.isUpdateConflictError()) {
                    handlePutEpisodeConflict(episode, new WebServiceListener() {
                        @Override
                        public void onComplete(Object object, AppError appError) {
                            webServiceListener.onComplete(object, appError);
                        }
                    });
                } else {
                    webServiceListener.onComplete(object, appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Same recovery as for patients: reload the episode, reapply description and therapist ids,
     * and retry through updateEpisodeOfCare, which rebuilds the therapist objects from those ids.
     */
    private void handlePutEpisodeConflict(final Episode episode, final WebServiceListener webServiceListener) {
        ClinicManager clinicManager = new ClinicManager(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("clinicId", clinicManager.getCurrentClinicId());
        parameters.put("episodeId", episode.getEpisodeId());

        GetEpisodeByIdWebService webService = new GetEpisodeByIdWebService(parameters, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                if (appError.getErrorCode() == 0) {
                    // Only description and therapist ids are carried over; all other fields keep
                    // the server's values.
                    Episode e = (Episode) object;

                    e.setDescription(episode.getDescription());
                    e.setTherapistIds(episode.getTherapistIds());

                    updateEpisodeOfCare(e, new WebServiceListener() {
                        @Override
                        public void onComplete(Object object, AppError appError) {
                            webServiceListener.onComplete(object, appError);
                        }
                    });
                } else {
                    webServiceListener.onComplete(object, appError);
                }
            }
        });

        webService.execute();
    }

    /**
     * Writes the person and the clinic before the patient record itself; each related object is
     * skipped when null.
     */
    public void savePatient(Patient patient) {
        PersonRepository personRepository = new PersonRepository();
        PatientRepository patientRepository = new PatientRepository(context);

        if (patient.getPerson() != null) {
            personRepository.savePerson(patient.getPerson());
        }

        if (patient.getClinic() != null) {
            saveClinic(patient.getClinic());
        }

        patientRepository.savePatient(patient);
    }

    private void saveClinic(Clinic clinic) {
        ClinicRepository clinicRepository = new ClinicRepository();
        clinicRepository.saveClinic(clinic);
    }

    /**
     * Persists an episode with everything it refers to: therapist ids, metrics, clinic, the
     * patient's person and clinic, the patient, and finally the episode; getPatient must not be
     * null.
     */
    public void saveEpisode(Episode episode) {

        // Collect therapist Ids
        List<Therapist> therapists = episode.getTherapists();
        if (therapists != null) {
            // The ids keep list order; for example, two therapists give a two-element array with
            // the first therapist's id at index 0.
            String[] therapistIds = new String[therapists.size()];
            for (int i = 0; i < therapists.size(); i++) {
                therapistIds[i] = therapists.get(i).getTherapistId();
            }

            // Skipped when the list is null, so any ids already on the episode are kept.
            episode.setTherapistIds(therapistIds);
        }

        if (episode.getEpisodeMetrics() != null) {
            // Metrics are tagged with the episode id before saving so they can be linked back to
            // this episode.
            episode.getEpisodeMetrics().setEpisodeId(episode.getEpisodeId());
            MetricsRepository metricRepository = new MetricsRepository(context);
            metricRepository.saveMetric(episode.getEpisodeMetrics());
        }

        // Unlike the patient's clinic below, the episode's clinic is saved without a null check.
        saveClinic(episode.getClinic());

        if (episode.getPatient().getPerson() != null) {
            PersonRepository personRepository = new PersonRepository();
            personRepository.savePerson(episode.getPatient().getPerson());
        }

        if (episode.getPatient().getClinic() != null) {
            saveClinic(episode.getPatient().getClinic());
        }

        PatientRepository patientRepository = new PatientRepository(context);
        patientRepository.savePatient(episode.getPatient());

        EpisodeRepository episodeRepository = new EpisodeRepository(context);
        episodeRepository.saveEpisode(episode);
    }


    /**
     * Encodes the pending bitmap as PNG into a cache-directory file named updatedProfileImageName;
     * an IOException is only printed, and the File object is returned anyway.
     */
    private File getUpdatedCachedImage() {

        File image = null;

        try {
            image = new File(context.getCacheDir(), updatedProfileImageName);
            // createNewFile does nothing when the file exists, and FileOutputStream below
            // truncates it, so old contents are replaced.
            image.createNewFile();

            // An ARGB_8888 copy is compressed, so the stored bitmap itself is left untouched.
            Bitmap bmpToCompress = updatedProfileImage.copy(Bitmap.Config.ARGB_8888, false);

            ByteArrayOutputStream byteStrm = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument for this format.
            bmpToCompress.compress(Bitmap.CompressFormat.PNG, 0, byteStrm);
            byte[] bytearray = byteStrm.toByteArray();
            FileOutputStream fos = new FileOutputStream(image);
            try {
                fos.write(bytearray);
                fos.flush();
            } finally {
                // The stream is closed even when write or flush throws; the exception then reaches
                // the outer catch.
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

       return image;
    }

    /**
     * Returns a copy so callers cannot change the held bitmap; null when no image is pending.
     */
    public Bitmap getProfileImage() {
        Bitmap image = null;
        if (updatedProfileImage != null) {
            image = updatedProfileImage.copy(Bitmap.Config.ARGB_8888, false);
        }
        return image;
    }
    public void setUpdatedProfileImage(Bitmap bitmap) {
        // The bitmap must be non-null; an ARGB_8888 copy is kept, and the name is "patient_image_"
        // plus the current epoch milliseconds, so each call gets a new name.
        updatedProfileImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        updatedProfileImageName = "patient_image_" + new Date().getTime();
    }

    public void resetUpdatedProfileImage() {
        // Discards the pending image so that a later uploadPhoto has nothing to send.
        updatedProfileImage = null;
        updatedProfileImageName = null;
    }

    public Episode getEpisode() {
        // Null until an episode is created or set.
        return episodeObj;
    }

    /**
     * Sets the current episode object
     */
    public void setEpisode(Episode episode) {
        this.episodeObj = episode;
    }

    /**
     * Internal callback for the photo upload steps; tag is one of the TASK_ constants.
     */
    private interface TaskCompletedListener {
        public void completedTask(int tag, AppError appError);
    }
}
