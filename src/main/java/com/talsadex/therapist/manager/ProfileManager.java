/*
 * Loads, edits and uploads the signed-in user's profile through a shared singleton that keeps the
 * Person record, a pending new profile image and the web services started by an update.
 * reloadProfileData fetches the Person and saves it locally. With an image pending,
 * updateProfileData asks for an upload URL, uploads the image as a PNG from the cache directory
 * and then puts the Person; without one it puts the Person directly. Each step reports through
 * TaskCompletedListener with a task id, and updateProfileTaskCompleted chains the next step or
 * ends the flow. Password changes go through PutPasswordWebService separately.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.GetMediaUploadUrlWebService;
import com.talsadex.therapist.webservice.GetPersonWebService;
import com.talsadex.therapist.webservice.PutPasswordWebService;
import com.talsadex.therapist.webservice.PutPersonWebService;
import com.talsadex.therapist.webservice.UploadMediaWebService;
import com.talsadex.therapist.webservice.common.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProfileManager {
    /**
     * Task ids passed to TaskCompletedListener; updateProfileTaskCompleted switches on them to
     * pick the next step of an update.
     */
    private static final int TASK_GET_PERSON = 1;
    private static final int TASK_PUT_PERSON = 2;
    private static final int TASK_RESET_PASSWORD = 3;
    private static final int TASK_GET_IMAGE_UPLOAD_URL = 4;
    private static final int TASK_UPLOAD_IMAGE = 5;

    private static ProfileManager sharedInstance;

    private Context context;
    private PersonRepository personRepository;
    /**
     * Loaded by getPerson or downloadPerson and replaced by each successful GET or PUT response;
     * setFirstName, setLastName and uploadPerson use it, so one of the loads must run first.
     */
    private Person person;
    /**
     * Full URL from fetchImageUploadUrl, trimmed to a relative path in uploadProfileImage before
     * the upload.
     */
    private String activeUploadImageUrl;
    private Bitmap updatedProfileImage;
    /**
     * Time-stamped name made in setUpdatedProfileImage; it names the upload URL request, the cache
     * file and the uploaded media, and becomes the person's thumbnail after a successful upload.
     */
    private String updatedProfileImageName;
    private Bitmap profileImage;
    /**
     * Services started by an update are recorded here so that cancelAllActiveRequests can cancel
     * them; the list is replaced at the start of each reload or update.
     */
    private ArrayList<WebService> activeWebServices;

    /**
     * updateProfileData sets started to 1 and completed to 0, and each successful step adds 1 to
     * completed; the flow ends at TASK_PUT_PERSON once completed reaches started. For example,
     * with an image the steps count 1, 2 and 3, and without one the put alone counts 1.
     */
    private int activeStartedDownloadTasks = 0;
    private int activeCompletedDownloadTasks = 0;

    public static final String DEBUG_TAG = "ProfileManager";

    public interface ProfileManagerListener {
        void onCompletion(AppError error);
    }

    /**
     * Guards against overlapping reload and update flows; cleared when a flow completes or fails.
     */
    private boolean downloadTaskActive = false;

    private ProfileManager() {

        this.personRepository = new PersonRepository();
    }

    public static ProfileManager getSharedInstance() {

        if(sharedInstance == null) {
            sharedInstance =  new ProfileManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
        }

        return sharedInstance;
    }

    public Person getPerson(String personId){
        return personRepository.getPerson(personId);
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Reads the person for the signed-in person id from the local repository and keeps it in the
     * person field for later edits and uploads.
     */
    public Person getPerson() {
        person = getPerson(UserSessionManager.getSharedUserSessionManager().getPersonId());
        return person;
    }

    public void updatePassword(final String oldPassword, String newPassword, final ProfileManagerListener callbackListener) {

        uploadNewPassword(oldPassword, newPassword, new TaskCompletedListener() {
            @Override
            public void completedTask(int taskId, AppError error) {
                callbackListener.onCompletion(error);
            }
        });
    }

    private interface TaskCompletedListener {
        void completedTask(int taskId, AppError error);
    }

    /**
     * Both passwords go to PutPasswordWebService with the signed-in person id in the path.
     */
    private void uploadNewPassword(String oldPassword, String newPassword, final TaskCompletedListener taskListener) {

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());

        if (newPassword != null && !newPassword.equals("")) {

            PutPasswordWebService resetPasswordWebService = new PutPasswordWebService(oldPassword, newPassword, pathParams,  new WebServiceListener() {
                @Override
                public void onComplete(Object responseItem, AppError error) {
                    taskListener.completedTask(TASK_RESET_PASSWORD, error);
                }
            });

            resetPasswordWebService.execute();
        }
        else {
            // A null or empty new password logs the user out instead of calling the server, and
            // the task listener is not called in that branch.
            UserSessionManager.getSharedUserSessionManager().logoutUser(true, null);
        }
    }

    public void reloadProfileData(final ProfileManagerListener callbackListener) {

        // A call made while a flow is running returns without ever calling its listener.
        if(downloadTaskActive) {
            return;
        }

        downloadTaskActive = true;

        activeWebServices = new ArrayList<>();

        downloadPerson(new TaskCompletedListener() {
            @Override
            public void completedTask(int taskId, AppError error) {
                downloadTaskActive = false;
                callbackListener.onCompletion(error);
            }
        });
    }

    public void updateProfileData(final ProfileManagerListener callbackListener) {

        if(downloadTaskActive) {
            return;
        }

        downloadTaskActive = true;
        activeCompletedDownloadTasks = 0;
        activeStartedDownloadTasks = 1;

        activeWebServices = new ArrayList<>();

        // Without a pending image only the person is uploaded; with one the image steps run first,
        // so the person is put with the new thumbnail name.
        if(updatedProfileImage == null) {
            uploadPerson(new TaskCompletedListener() {
                @Override
                public void completedTask(int taskId, AppError error) {
                    updateProfileTaskCompleted(taskId, error, callbackListener);
                }
            });
        } else {
            fetchImageUploadUrl(new TaskCompletedListener() {
                @Override
                public void completedTask(int taskId, AppError error) {
                    updateProfileTaskCompleted(taskId, error, callbackListener);
                }
            });
        }
    }

    private void updateProfileTaskCompleted(int taskId, AppError error, final ProfileManagerListener callbackListener) {

        // Any failed step ends the flow and clears the busy flag.
        if(error.getErrorCode() != 0) {
            //0: no error
            downloadTaskActive = false;
            Log.d(DEBUG_TAG,"Task failed with error:"+error.getErrorMessage());
            // A cancelled step is not reported to the caller; any other error is reported once and
            // the recorded services are cancelled, so their cancelled replies stop at this check.
            if(error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActiveRequests();
            }
            return;
        }

        activeCompletedDownloadTasks += 1;

        switch(taskId) {
            case TASK_GET_IMAGE_UPLOAD_URL:
                uploadProfileImage(new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskId, AppError error) {
                        if(error.getErrorCode() == 0) {
                            // On success the uploaded image becomes profileImage, its name becomes
                            // the person's thumbnail, and the pending image is cleared so the next
                            // update skips the image steps.
                            profileImage = updatedProfileImage.copy(Bitmap.Config.ARGB_8888, false);
                            person.setThumbnail(updatedProfileImageName);
                            Log.d(DEBUG_TAG,"Uploaded profile image named:"+ updatedProfileImageName);
                            updatedProfileImage = null;
                            updatedProfileImageName = null;
                        }
                        updateProfileTaskCompleted(taskId, error, callbackListener);
                    }
                });
                break;
            case TASK_UPLOAD_IMAGE:
                uploadPerson(new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskId, AppError error) {
                        updateProfileTaskCompleted(taskId, error, callbackListener);
                    }
                });
                break;
            case TASK_PUT_PERSON:
                // Only the put step can finish the flow, and it passes the successful error object
                // to the caller.
                if(activeCompletedDownloadTasks >= activeStartedDownloadTasks) {
                    downloadTaskActive = false;
                    callbackListener.onCompletion(error);
                }
                break;
        }
    }

    private void downloadPerson(final TaskCompletedListener taskListener) {

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());

        GetPersonWebService personWebService = new GetPersonWebService(pathParams, new GetPersonWebService.GetPersonWebServiceListener() {
            @Override
            public void onComplete(Object responseItem, AppError error) {
                if(error.getErrorCode() == 0) {
                    // The downloaded person replaces the cached one and is saved to the local
                    // repository before the listener runs.
                    ProfileManager.this.person = (Person) responseItem;
                    savePerson(ProfileManager.this.person);
                }
                taskListener.completedTask(TASK_GET_PERSON, error);
            }
        });

        personWebService.execute();
    }

    private void uploadPerson(final TaskCompletedListener taskListener) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());

        PutPersonWebService personWebService = new PutPersonWebService(person, pathParams, new PutPersonWebService.PutPersonWebServiceListener() {
            @Override
            public void onComplete(Object responseItem, AppError error) {
                if (error.getErrorCode() == 0) {
                    ProfileManager.this.person = (Person) responseItem;
                    // After a successful put the person's name and thumbnail are copied to their
                    // Therapist records, then the person itself is saved.
                    saveTherapistSender(ProfileManager.this.person);
                    savePerson(ProfileManager.this.person);
                }

                taskListener.completedTask(TASK_PUT_PERSON, error);
            }
        });

        activeWebServices.add(personWebService);

        personWebService.execute();
    }

    private void fetchImageUploadUrl(final TaskCompletedListener taskListener) {

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        // The pending image name is part of the path, and the content type is fixed to PNG to
        // match the file written by getUpdatedCachedImage.
        pathParams.put("name", updatedProfileImageName);

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("contentType", "image/png");

        GetMediaUploadUrlWebService mediaUploadUrlWebService = new GetMediaUploadUrlWebService(pathParams, queryParams, 1 , new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                if(error.getErrorCode() == 0) {
                    GetMediaUploadUrlWebService.MediaUrlResponse mediaUrls = (GetMediaUploadUrlWebService.MediaUrlResponse)response;
                    activeUploadImageUrl = mediaUrls.getUploadUrl();
                }

                taskListener.completedTask(TASK_GET_IMAGE_UPLOAD_URL, error);
            }
        });

        activeWebServices.add(mediaUploadUrlWebService);

        mediaUploadUrlWebService.execute();
    }

    private void uploadProfileImage(final TaskCompletedListener taskListener) {
        File profileImageFile = getUpdatedCachedImage();
        Log.d(DEBUG_TAG, "Upload image name:" + profileImageFile.getName());

        String baseUrl = Constants.getBaseUrl();
        // The base URL, plus a slash when it lacks ".com/", is stripped from the upload URL so
        // that the web service gets a path relative to the base.
        activeUploadImageUrl = activeUploadImageUrl.replace(baseUrl+(baseUrl.contains(".com/") ? "" : "/"), "");

        UploadMediaWebService uploadMediaWebService = new UploadMediaWebService(activeUploadImageUrl, new HashMap<String, String>(), profileImageFile, updatedProfileImageName, "image/png", new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {

                // The cache entry for the profile image URL is cleared so the new image is loaded
                // instead of the stored one. Built as ProfileDetailsListAdapter builds the URL it loads.
                String profileImageUrl = Constants.getBaseUrl() + (Constants.getBaseUrl().contains("com/") ? "" : "/") + Constants.getAPISuffix() + Constants.getProfileImageUrl(person.getPersonId(), updatedProfileImageName);
                ImageCacheManager.getSharedInstance().clearImageCache(profileImageUrl);

                // The error is passed on unchanged, and the success check happens in the listener
                // built by updateProfileTaskCompleted.
                taskListener.completedTask(TASK_UPLOAD_IMAGE, error);
            }
        }, null);

        activeWebServices.add(uploadMediaWebService);

        uploadMediaWebService.execute();
    }

    private File getUpdatedCachedImage() {
        File cacheImage = null;
        try {
            cacheImage = new File(context.getCacheDir(), updatedProfileImageName);
            // createNewFile leaves an existing file in place, and the stream below overwrites its
            // contents.
            cacheImage.createNewFile();

            Bitmap updatedImage = updatedProfileImage.copy(Bitmap.Config.ARGB_8888, false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not lower the image quality.
            updatedImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] updatedBitmapData = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(cacheImage);
            try {
                fos.write(updatedBitmapData);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // An IOException is only printed, and the File is still returned, possibly empty or
            // partly written.
            e.printStackTrace();
        }

        return cacheImage;
    }

    public void cancelAllActiveRequests() {

        // activeWebServices must have been set by a reload or update before this is called.
        for(int i = 0; i < activeWebServices.size(); i++) {

            WebService wsTask = activeWebServices.get(i);
            wsTask.cancelWebService();
        }
    }

    /**
     * Returns a copy of the pending image that has not been uploaded yet, or null when none is
     * pending; the uploaded profileImage field is not returned here.
     */
    public Bitmap getProfileImage() {

        if(updatedProfileImage != null) {
            return updatedProfileImage.copy(Bitmap.Config.ARGB_8888, false);
        }

        return null;
    }

    public void setUpdatedProfileImage(Bitmap image) {
        // The bitmap is copied, so later changes to the caller's bitmap do not alter the pending
        // upload; the name uses the current time in milliseconds.
        updatedProfileImage = image.copy(Bitmap.Config.ARGB_8888, false);
        updatedProfileImageName = "profile_image_" + new Date().getTime();
    }

    public void resetUpdatedProfileImage() {
        updatedProfileImage = null;
        updatedProfileImageName = null;
    }

    private void savePerson(Person person) {
        personRepository.savePerson(person);
    }

    private void saveTherapistSender(Person person) {
        TherapistRepository therapistRepository = new TherapistRepository();
        // Each Therapist record for this person gets the person's name and thumbnail fields and is
        // saved back.
        List<Therapist> therapists = TherapistRepository.getPersonTherapists(person.getPersonId());
        for(Therapist therapist : therapists) {
            therapist.setFirstName(person.getFirstName());
            therapist.setLastName(person.getLastName());
            therapist.setThumbnail(person.getThumbnail());
            therapist.setThumbnailUrl(person.getThumbnailUrl());
            therapistRepository.saveTherapist(therapist);
        }
    }

    /**
     * Edits the cached person only; updateProfileData must run to send the change to the server.
     */
    public void setFirstName(String firstName){
        person.setFirstName(firstName);
    }

    public void setLastName(String lastName){
        person.setLastName(lastName);
    }
}
