package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.command.Command;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.EpisodeResourceMaterial;
import com.talsadex.therapist.model.MediaTracker;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Report;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.model.container.ResourceContainer;
import com.talsadex.therapist.operation.SaveResourceOperations;
import com.talsadex.therapist.repository.ResourceRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.utility.AlertDelegate;
import com.talsadex.therapist.utility.BackgroundFileDownloader;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.DeleteResourceWebService;
import com.talsadex.therapist.webservice.GetMyClinicGroupResourceWebService;
import com.talsadex.therapist.webservice.GetMyClinicResourceWebService;
import com.talsadex.therapist.webservice.GetResourceMaterialByIdWebService;
import com.talsadex.therapist.webservice.GetResourcesWebService;
import com.talsadex.therapist.webservice.PostEpisodeResourceMaterialWebService;
import com.talsadex.therapist.webservice.PostResourceMaterialWebService;
import com.talsadex.therapist.webservice.PutResourceMaterialWebService;
import com.talsadex.therapist.webservice.common.ResourceMediaHelper;
import com.talsadex.therapist.webservice.listener.PutCompleteImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * @implNote Manager class to manage all possible operations related to resource
 *           module. This class itself has a static instance. Users of the class
 *           should call getSharedInstance to use the methods. The context
 *           variable in this class should be accessed from only inside this
 *           class. For ex. IHHTherapistApplication.getAppContext().getResources()
 *           should not be used to access resources from outside of this class.
 *           Context.getResources() should be used from this class only.
 */
public class ResourceManager {

    public interface ResourceManagerFileDownloadListener {

        void onCompletion(String filePath);
    }

    public interface ResourcesFetchListener {

        void onComplete(List<ResourceMaterial> resourceMaterials);

        void onError(AppError error);
    }

    public static final String KEY_RESOURCE = "resource";
    public final String KEY_RESOURCE_MEDIA = "resourceMedia";
    public final String KEY_RESOURCE_THUMBNAIL = "resourceThumbnail";

    /**
     * The draft being created or edited. getResourceMaterial creates it on first use,
     * setResourceMaterial replaces it, and resetResourceMaterial clears it.
     */
    private ResourceMaterial resourceMaterial;

    /**
     * Built lazily by getSharedInstance. resetResourceMaterial sets it back to null, so the next
     * getSharedInstance call builds a fresh instance with empty trackers, cleared flags and no
     * alert delegate.
     */
    private static ResourceManager sharedInstance;

    private Context context;

    private ClinicManager clinicManager;
    private ResourceRepository resourceRepository;
    private TagResourceRepository tagResourceRepository;

    private AlertDelegate alertDelegate;

    private ResourceMediaHelper resourceMediaHelper;

    /**
     * Derived by getMediaType. A non-empty URL makes a resource WEBPAGE, whatever its media type.
     */
    public enum MediaType {

        PDF, VIDEO, WEBPAGE, EMPTY
    }

    public interface WebResourceDeleteListener {

        void onComplete(ResourceMaterial resourceMaterial, AppError error);
    }

    /**
     * Set when the user creates while a media upload is pending. The post then happens later, from
     * trackMediaStatus or receiveMediaUploadResult, once nothing is pending. Both flags are cleared
     * right before that post or put, so later status callbacks do not send it again.
     */
    private boolean createResourceClicked;

    /**
     * Edit counterpart of createResourceClicked, with the same rules. If both flags are set,
     * create takes precedence wherever they are checked.
     */
    private boolean editResourceClicked;

    /**
     * Listener kept for the deferred post or put, which runs once pending uploads finish.
     */
    private WebServiceListener submitResourceListener;

    /**
     * Limits the media failure alert to one per instance. It is set before the alert is shown and
     * never cleared here.
     */
    private boolean alertDialogShown;

    private String episodeId;

    /**
     * Snapshot taken by makeResourceMaterialCopy, which isResourceModified compares against.
     */
    private ResourceMaterial resourceMaterialCopy;

    //when true, the captured video is copied to the album if the media upload fails
    private boolean isVideoCaptured;

    public interface GetResourceMaterialByIdListener {

        void onComplete(ResourceMaterial resourceMaterial);

        void onError(AppError error);
    }

    /**
     * Keyed by the media type string passed to trackMediaStatus. receiveMediaUploadResult reads
     * the entry for its mediaType without a null check, so trackMediaStatus must have registered
     * that key first.
     */
    private Map<String, MediaTracker> mediaTrackerMap = new HashMap<>();

    /*
    * Returns a shared instance of the ResourceManager class
     */
    public static ResourceManager getSharedInstance() {
        // Created on first call and wired to the application context. All later calls return the
        // same object until resetResourceMaterial clears it.
        if (sharedInstance == null) {
            sharedInstance = new ResourceManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
            sharedInstance.clinicManager = new ClinicManager(IHHTherapistApplication.getAppContext());
            sharedInstance.resourceRepository = new ResourceRepository(IHHTherapistApplication.getAppContext());
            sharedInstance.resourceMediaHelper = new ResourceMediaHelper();
            sharedInstance.tagResourceRepository = new TagResourceRepository();
        }
        return sharedInstance;
    }

    public void setAlertDelegate(AlertDelegate alertDelegate) {
        this.alertDelegate = alertDelegate;
    }

    /*
     * Returns the new resource material which will be loaded by the user.
     */
    public ResourceMaterial getResourceMaterial() {
        // A new draft gets a random UUID id and complete=true. The id exists before any media is
        // uploaded, because postResourceMedia and postResourceThumbnail send it with the upload.
        if (resourceMaterial == null) {
            resourceMaterial = new ResourceMaterial();
            resourceMaterial.setId(generateUUID());
            resourceMaterial.setComplete(true);
        }
        return resourceMaterial;
    }


    /*
     * Fetches the resource material list from local database
     *  @param resourcesFetchListener       If non null, its onComplete method is called with
     * 										the resourceMaterialList as a parameter
     */
    public void getLocalResourceMaterials(ResourcesFetchListener resourcesFetchListener) {

        // The result depends on the current clinic, therapist, clinic group resource id and the
        // user's sort option. The listener receives whatever the repository returns.
        List<ResourceMaterial> resourceMaterialList = resourceRepository.getResourceMaterials(clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(),
                clinicManager.getCurrentClinicGroupResourceId(),
                QueryStore.getResourceQuery(UsageDataManager.getSharedInstance().getResourceSortOption(),
                        context.getResources()));

        if (resourcesFetchListener != null) {
            resourcesFetchListener.onComplete(resourceMaterialList);
        }
    }

    /**
     * Method to fetch resource materials (paginated 1000 materials) from server
     *
     * @param resourcesFetchListener
     */
    public void getResourceMaterialsFromServer(final ResourcesFetchListener resourcesFetchListener) {

        // The server list is not handed to the listener directly. It is saved to the database
        // asynchronously, and the listener then gets the local query result, which can include
        // previously stored rows that match the query. Only one page of up to 1000 is requested.
        new GetResourcesWebService(buildQueryParams(TherapistManager.getSharedInstance()
                .getCurrentTherapistId(), clinicManager.getCurrentClinicId()),
                new WebServiceListener() {
                    public void onComplete(Object element, AppError error) {

                        // When the call succeeds but the container or its list is null, onError is
                        // called with this error, whose code is 0. Listeners must not assume
                        // onError always means a non-zero code.
                        if (error.getErrorCode() == 0) {

                            ResourceContainer resourceContainer = (ResourceContainer) element;

                            List<ResourceMaterial> resourceMaterialList = (resourceContainer != null) ?
                                    resourceContainer.getResourceMaterials() : null;

                            if (resourceMaterialList != null) {

                                saveResourceMaterialsToTheDatabase(resourceMaterialList, clinicManager.getCurrentClinicId(),
                                        TherapistManager.getSharedInstance().getCurrentTherapistId(), new OperationCompleteListener() {
                                            @Override
                                            public void onOperationCompleted() {
                                                //Fetching data from local db to get data saved to local.
                                                getLocalResourceMaterials(resourcesFetchListener);
                                            }
                                        });

                            } else {

                                if (resourcesFetchListener != null) {
                                    resourcesFetchListener.onError(error);
                                }
                            }
                        } else {
                            // Callback with error
                            if (resourcesFetchListener != null) {
                                resourcesFetchListener.onError(error);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Method to fetch resource materials assigned by clinic (paginated 1000 materials) from server
     *
     * @param resourcesFetchListener
     */
    public void getMyClinicResourceMaterialsFromServer(final ResourcesFetchListener resourcesFetchListener) {

        // Same flow as getResourceMaterialsFromServer, with clinicId as a path param and a filter
        // for complete resources only.
        new GetMyClinicResourceWebService(buildPathParamsWithFilter(
                clinicManager.getCurrentClinicId()), buildQueryParamsWithMyClinicFilter(clinicManager
                .getCurrentClinicId()),
                new WebServiceListener() {
                    public void onComplete(Object element, AppError error) {

                        if (error.getErrorCode() == 0) {

                            ResourceContainer resourceContainer = (ResourceContainer) element;

                            List<ResourceMaterial> resourceMaterialList = (resourceContainer != null) ?
                                    resourceContainer.getResourceMaterials() : null;

                            if (resourceMaterialList != null) {

                                saveResourceMaterialsToTheDatabase(resourceMaterialList, clinicManager.getCurrentClinicId(),
                                        TherapistManager.getSharedInstance().getCurrentTherapistId(), new OperationCompleteListener() {
                                            @Override
                                            public void onOperationCompleted() {
                                                //Fetching data from local db to get data saved to local.
                                                getLocalResourceMaterials(resourcesFetchListener);
                                            }
                                        });

                            } else {

                                if (resourcesFetchListener != null) {
                                    resourcesFetchListener.onError(error);
                                }
                            }
                        } else {
                            // Callback with error
                            if (resourcesFetchListener != null) {
                                resourcesFetchListener.onError(error);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Method to fetch resource materials of the group (paginated 1000 materials) from server
     *
     * @param resourcesFetchListener
     */
    public void getMyClinicGroupResourceMaterialsFromServer(final ResourcesFetchListener resourcesFetchListener) {

        // Same flow again. The path uses the clinic id, and the query uses the clinic group
        // resource id with complete=true and private=false.
        new GetMyClinicGroupResourceWebService(buildPathParamsWithFilter(
                clinicManager.getCurrentClinicId()), buildQueryParamsWithMyClinicGroupFilter(clinicManager
                .getCurrentClinicGroupResourceId()),
                new WebServiceListener() {
                    public void onComplete(Object element, AppError error) {

                        if (error.getErrorCode() == 0) {

                            ResourceContainer resourceContainer = (ResourceContainer) element;

                            List<ResourceMaterial> resourceMaterialList = (resourceContainer != null) ?
                                    resourceContainer.getResourceMaterials() : null;

                            if (resourceMaterialList != null) {

                                saveResourceMaterialsToTheDatabase(resourceMaterialList, clinicManager.getCurrentClinicId(),
                                        TherapistManager.getSharedInstance().getCurrentTherapistId(), new OperationCompleteListener() {
                                            @Override
                                            public void onOperationCompleted() {
                                                //Fetching data from local db to get data saved to local.
                                                getLocalResourceMaterials(resourcesFetchListener);
                                            }
                                        });

                            } else {

                                if (resourcesFetchListener != null) {
                                    resourcesFetchListener.onError(error);
                                }
                            }
                        } else {
                            // Callback with error
                            if (resourcesFetchListener != null) {
                                resourcesFetchListener.onError(error);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Creates a resource material.
     * 			If a media upload is still pending, it retries the upload and calls the
     * post resource material webservice after the upload results are received.
     */
    public void createResourceMaterial(WebServiceListener queryCompletedListener) {
        // While any upload is FAILED, IN_PROGRESS, NO_NETWORK or MEDIA_CHANGED, the listener is
        // stored and failed uploads are retried. The post is deferred rather than sent with media
        // that has not been uploaded. An empty tracker map counts as nothing pending, so the post
        // happens at once.
        if (mediaUploadPending()) {
            createResourceClicked = true;
            submitResourceListener = queryCompletedListener;
            retryMediaUpload();
        } else {
            postResourceMaterial(queryCompletedListener);
        }
    }


    /*
     * Posts a resource material object to the server. Sets the clinic, therapist and patient
     * details before posting the object to the server.
     */
    public void postResourceMaterial(WebServiceListener queryCompletedListener) {

        // A new resource is stamped with the current clinic and therapist. putResourceMaterial
        // instead keeps the ids already on the resource, so editing does not change its owner.
        Clinic clinic = new Clinic();
        clinic.setId(clinicManager.getCurrentClinicId());
        getResourceMaterial().setClinic(clinic);

        Therapist therapist = new Therapist();
        therapist.setTherapistId(TherapistManager.getSharedInstance().getCurrentTherapistId());
        getResourceMaterial().setTherapist(therapist);

        Patient patient = new Patient();
        patient.setId(getResourceMaterial().getPatientId());
        getResourceMaterial().setPatient(patient);

        // The draft is sent as the request body. Clinic, therapist and patient are attached to it
        // first.
        new PostResourceMaterialWebService(null, null, getResourceMaterial(), queryCompletedListener).execute();

    }

    /**
     * Edits a resource material. This method checks whether a media upload is still pending
     * while creating/editing a resource.
     *
     * 		If a media upload is still pending, it retries the upload and calls the
     * put resource material webservice after the upload results are received.
     */
    public void editResourceMaterial(WebServiceListener queryCompletedListener) {
        // Same deferral as createResourceMaterial, but the deferred call is putResourceMaterial.
        if (mediaUploadPending()) {
            editResourceClicked = true;
            submitResourceListener = queryCompletedListener;
            retryMediaUpload();
        } else {
            putResourceMaterial(queryCompletedListener);
        }
    }

    /*
     * Puts a resource material object to the server. Sets the clinic, therapist and patient
     * details before putting the object to the server.
     */
    public void putResourceMaterial(WebServiceListener queryCompletedListener) {

        HashMap<String, String> queryParams = new HashMap<String, String>();
        // The resource id travels as a request parameter as well as inside the body.
        queryParams.put("resourceMaterialId", getResourceMaterial().getId());

        Clinic clinic = new Clinic();
        // Owner ids come from the resource's own clinicId and therapistId fields, not from the
        // current session.
        clinic.setId(getResourceMaterial().getClinicId());
        getResourceMaterial().setClinic(clinic);

        Therapist therapist = new Therapist();
        therapist.setTherapistId(getResourceMaterial().getTherapistId());
        getResourceMaterial().setTherapist(therapist);

        Patient patient = new Patient();
        patient.setId(getResourceMaterial().getPatientId());
        getResourceMaterial().setPatient(patient);

        new PutResourceMaterialWebService(getResourceMaterial(), queryParams, queryCompletedListener).execute();
    }

    /**
     * Updates the database with the resource material object so that the changes are reflected while rendering
     * the resource details page.
     *
     * @param resourceMaterial
     */
    public void updateResourceMaterialObject(ResourceMaterial resourceMaterial) {
        // The given object becomes the draft before it is saved, so later calls to
        // getResourceMaterial return it.
        setResourceMaterial(resourceMaterial);
        saveResourceMaterial(resourceMaterial);
    }

    /*
     * Assigns a new episode resource material object to the server. Sets the episode id
     * and clinic details as the query params.
     */
    public void postEpisodeResourceMaterial(EpisodeResourceMaterial episodeResourceMaterial, String episodeId, WebServiceListener queryListener) {
        // The episode id comes from the argument, not from the stored episodeId field.
        HashMap<String, String> queryParams = new HashMap();
        queryParams.put("clinicId", clinicManager.getCurrentClinicId());
        queryParams.put("episodeId", episodeId);

        new PostEpisodeResourceMaterialWebService(episodeResourceMaterial, null, queryParams, queryListener).execute();
    }


    /*
     * Posts any file stored locally (image/video/pdf) to the server under MediaUrl
     * in resource material object.
     */
    public void postResourceMedia(String localFilePath, String contentType, WebServiceListener queryListener) {

        // The upload is keyed by the draft's id and media name. Both are read at call time, so set
        // the media name before calling.
        resourceMediaHelper.postResourceMedia(getResourceMaterial().getId(),
                getResourceMaterial().getMediaName(),
                contentType, new PutCompleteImpl(localFilePath, getResourceMaterial().getMediaName(),
                        contentType, queryListener, null));
    }

    /*
     * Posts thumbnail to server.
     */
    public void postResourceThumbnail(String localFilePath, WebServiceListener queryListener) {

        // Thumbnails are always sent as "image/png", whatever the local file format.
        resourceMediaHelper.postResourceMedia(getResourceMaterial().getId(),
                getResourceMaterial().getThumbnail(),
                "image/png", new PutCompleteImpl(localFilePath,
                        getResourceMaterial().getThumbnail(), "image/png", queryListener, null));
    }

    /*
     * Deletes existing resources along with media from server.
     * @param resourceList Passing resource materials in a list format deletes the resources
     * @param webResourceDeleteListener, listener to get success callback
     */
    public void deleteResources(List<ResourceMaterial> resourceList, final WebResourceDeleteListener webResourceDeleteListener) {
        // The per-resource callback is forwarded with the resource it concerns. The two-argument
        // callback is ignored.
        new DeleteResourceWebService(resourceList, new DeleteResourceWebService.DeleteResourceWebServiceListener() {
            @Override
            public void onComplete(ResourceMaterial resourceMaterial, Object element, AppError error) {
                if(webResourceDeleteListener != null) {
                    webResourceDeleteListener.onComplete(resourceMaterial, error);
                }
            }

            @Override
            public void onComplete(Object element, AppError error) {

            }
        }).execute();
    }

    /**
     * Deletes the resource materials from local which got archived at server side.
     *
     * @param resourceList
     */
    public void deleteResourcesFromDatabase(List<ResourceMaterial> resourceList) {
        // Only resources flagged as archived are removed from the database. The rest are left as
        // they are.
        for (ResourceMaterial resource : resourceList) {
            if (resource.isArchived()) {
                resourceRepository.deleteResource(resource);
            }
        }
    }

    /*
     * Updates the media status. Submits the pending resource material once no upload is pending,
     * otherwise reports the upload error.
     */
    public void receiveMediaUploadResult(String mediaType, String mediaName,
                                         AppError appError, MediaTracker.MediaUploadStatus mediaUploadStatus) {
        // The tracker for mediaType must already exist. The error code and the new status are
        // recorded before anything else, so mediaUploadPending sees the result.
        MediaTracker mediaTracker = mediaTrackerMap.get(mediaType);
        mediaTracker.setStatusCode(appError.getErrorCode());
        mediaTracker.setMediaUploadStatus(mediaUploadStatus);

        if (appError.getErrorCode() == 0) {
            // Submission needs both conditions: this upload succeeded and no other tracked upload
            // is still pending. With a media file and a thumbnail, whichever finishes last
            // triggers the post or put.
            if (!mediaUploadPending()) {
                if (createResourceClicked) {
                    createResourceClicked = false;
                    editResourceClicked = false;
                    postResourceMaterial(submitResourceListener);
                } else if (editResourceClicked) {
                    editResourceClicked = false;
                    putResourceMaterial(submitResourceListener);
                }
            }
        } else {
            handleError(appError,
                    new Report(appError, getResourceMaterial().getId(),
                            mediaType, UserSessionManager.getSharedUserSessionManager().getPersonId(), mediaName), mediaTracker.getCommand());
        }
    }

    private void handleError(AppError appError, Report errorReport, final Command retryCommand) {

        // Both branches show an alert only when a delegate is set and no alert has been shown yet.
        // Both copy a captured video to the album first, so the recording is kept after a failed
        // upload.
        Resources resources = context.getResources();

        // -101 is treated as no internet connection
        if (appError.getErrorCode() != -101) {
            if (alertDelegate != null && !alertDialogShown) {
                alertDialogShown = true;

                copyVideosToAlbum();

                alertDelegate.twoButtonAlert(resources.getString(R.string.media_failure_alert_title), resources.getString(R.string.media_failure_alert_message),
                        resources.getString(R.string.label_ok), resources.getString(R.string.label_report), errorReport);
            }
        } else {
            // Ongoing requests are cancelled before the no-connection alert is shown.
            CancelWebServiceManager.getInstance().cancelOngoingRequests();
            if (alertDelegate != null && !alertDialogShown) {
                alertDialogShown = true;

                copyVideosToAlbum();

                alertDelegate.twoButtonAlert("No internet connection", "Error occurred due to no internet connectivity",
                        resources.getString(R.string.label_ok), resources.getString(R.string.label_report), errorReport);

            }
        }
    }

    /*
    * Sets the resource material object
     */
    public void setResourceMaterial(ResourceMaterial resourceMaterial) {
        this.resourceMaterial = resourceMaterial;
    }

    /*
     * Resets all the values associated with the new resource material
     */
    public void resetResourceMaterial() {
        // Clearing sharedInstance throws away the whole manager, including trackers,
        // pending-submit flags, the alert delegate and episodeId. A caller still holding the old
        // reference keeps using the old object.
        resourceMaterial = null;
        sharedInstance = null;
    }

    public List<ResourceMaterial> searchResources(String queryString) {
        // Uses the same clinic, therapist, group and sort scope as getLocalResourceMaterials.
        return resourceRepository.searchResources(clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(),
                clinicManager.getCurrentClinicGroupResourceId(),
                queryString,
                QueryStore.getResourceQuery(UsageDataManager.getSharedInstance().getResourceSortOption(),
                        context.getResources()));
    }

    private void saveResourceMaterialsToTheDatabase(List<ResourceMaterial> resourceMaterialList, String clinicId,
                                                    String therapistId, final OperationCompleteListener operationCompleteListener) {

        SaveResourceOperations saveResourceOperations =
                new SaveResourceOperations(context, resourceMaterialList, resourceRepository, clinicId, therapistId);

        // The save runs asynchronously. The listener, if not null, is called only after every
        // resource has been written.
        new PerformOperationTaskNew<Void>(saveResourceOperations,
                new PerformOperationTaskNew.OperationCompletionListener<Void>() {

                    @Override
                    public void onComplete(Void element) {
                        if (operationCompleteListener != null) {
                            operationCompleteListener.onOperationCompleted();
                        }
                    }
                }).executeTaskAsync();
    }


    /*
     * Saves a new list of resources in the database. If there is any resource
     * with the same id, then replace with new one. If a resource in the database
     * has an id which is not present in the new list, archive the resource
     * in the database.
     */
    private void saveResourceMaterialsToDatabase(List<ResourceMaterial> resourceMaterialList,
                                                 ResourcesFetchListener resourcesFetchListener) {
        // Iterate through all data in database and compare with array list of resources.

        List<ResourceMaterial> oldData = resourceRepository.getResourceMaterials(clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(),
                clinicManager.getCurrentClinicGroupResourceId(),
                QueryStore.getResourceQuery(UsageDataManager.getSharedInstance().getResourceSortOption(),
                        context.getResources()));

        boolean isDeleted = true;

        for (ResourceMaterial existingResourceMaterial : oldData) {

            for (int index = 0; index < resourceMaterialList.size(); index++) {
                isDeleted = true;
                if ((resourceMaterialList.get(index).getId()).
                        equals(
                                existingResourceMaterial.getId()
                        )
                        ) {
                    isDeleted = false;
                    break;
                }

            }
            if (isDeleted) {
                archiveResourceMaterial(existingResourceMaterial);
            }
        }
        for (int index = 0; index < resourceMaterialList.size(); index++) {
            saveResourceMaterial(resourceMaterialList.get(index));
        }

        getLocalResourceMaterials(resourcesFetchListener);
    }

    /*
     * Returns the resource material data present in the database whose id is
     * equal to the supplied id.
     */
    public ResourceMaterial getResourceMaterialFromDatabaseById(String resourceId) {

        return resourceRepository.getResourceMaterial(resourceId);
    }

    /**
     * Marks the resource material as archived and saves it in the database.
     *
     * @param resourceMaterial
     * @return
     */
    public boolean archiveResourceMaterial(ResourceMaterial resourceMaterial) {
        // Tags and the parent resource are saved first. The passed object is then mutated to
        // archived and stored as is, not through getResourceMaterialToSave. Returns the
        // repository's result.
        saveTags(resourceMaterial);

        //saving ParentResource
        if (resourceMaterial.getParentResource() != null) {
            resourceRepository.saveParentResource(resourceMaterial.getParentResource());
        }
        resourceMaterial.setArchived(true);
        return resourceRepository.saveResourceMaterial(resourceMaterial);
    }

    /*
     * Saves a resource material object in the database. Saves all the tags associated
     * with the resource material in the database as well.
     */
    public void saveResourceMaterial(ResourceMaterial resourceMaterial) {

        // Stores a normalized copy (see getResourceMaterialToSave) rather than the passed object,
        // after its tags and parent resource.
        saveTags(resourceMaterial);

        //saving ParentResource
        if (resourceMaterial.getParentResource() != null) {
            resourceRepository.saveParentResource(resourceMaterial.getParentResource());
        }
        resourceRepository.saveResourceMaterial(getResourceMaterialToSave(resourceMaterial));
    }

    /*
     * Saves the tags present in the resource material object in the database.
     */
    private void saveTags(ResourceMaterial resourceMaterial) {
        // Null or empty tag lists save nothing.
        if (resourceMaterial.getTags() != null && resourceMaterial.getTags().size() > 0) {

            for (TagResource tagResource : resourceMaterial.getTags()) {
                saveTagResource(tagResource);
            }
        }
    }

    private void saveTagResource(TagResource tagResource) {

        tagResourceRepository.saveTagResource(tagResource);
    }

    /**
     * Precedence: a non-empty URL means WEBPAGE; a media type of exactly "application/pdf" means
     * PDF; any other non-empty media type means VIDEO; otherwise EMPTY. For example, url "" with
     * mediaType "application/pdf" gives PDF, url "" with mediaType "video/mp4" gives VIDEO, and a
     * URL with mediaType "application/pdf" gives WEBPAGE.
     */
    public MediaType getMediaType(ResourceMaterial resourceMaterial) {
        if (resourceMaterial.getUrl() != null && !resourceMaterial.getUrl().isEmpty()) {
            return MediaType.WEBPAGE;
        } else if (resourceMaterial.getMediaType() != null && !resourceMaterial.getMediaType().isEmpty()) {
            if (resourceMaterial.getMediaType().equals("application/pdf")) {
                return MediaType.PDF;
            } else {
                return MediaType.VIDEO;
            }
        }
        return MediaType.EMPTY;
    }

    /**
     * Build the query params for the method that is used to fetch resource materials
     *
     * @param therapistId
     * @param clinicId
     * @return
     */
    private HashMap<String, String> buildQueryParams(String therapistId, String clinicId) {

        HashMap<String, String> queryParams = new HashMap<String, String>();

        // A single request of up to 1000 items; no further pages are fetched.
        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        queryParams.put("clinicId", clinicId);
        queryParams.put("therapistId", therapistId);

        return queryParams;
    }

    private HashMap<String, String> buildQueryParamsWithMyClinicFilter(String clinicId) {

        HashMap<String, String> queryParams = new HashMap<String, String>();

        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        queryParams.put("clinicId", clinicId);
        // Restricts results to resources marked complete.
        queryParams.put("complete", "true");

        return queryParams;
    }

    private HashMap<String, String> buildPathParamsWithFilter(String clinicId) {

        HashMap<String, String> pathParams = new HashMap<String, String>();

        pathParams.put("clinicId", clinicId);

        return pathParams;
    }

    private HashMap<String, String> buildQueryParamsWithMyClinicGroupFilter(String clinicGroupId) {

        HashMap<String, String> queryParams = new HashMap<String, String>();

        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        queryParams.put("clinicGroupId", clinicGroupId);
        queryParams.put("complete", "true");
        // Group resources are limited to complete, non-private ones.
        queryParams.put("private", "false");

        return queryParams;
    }

    /**
     * Tracks the media upload according to the type of the media(resourceMedia/resourceThumbnail) and stores the details in mediaTrackerMap
     *
     * @param resourceType
     * @param statusCode
     * @param mediaUploadStatus
     */
    public void trackMediaStatus(String resourceType, int statusCode,
                                 MediaTracker.MediaUploadStatus mediaUploadStatus, Command resourceMediaCommand) {

        MediaTracker mediaTracker;
        // Creates the tracker for a new key, or updates an existing one in place, including its
        // retry command.
        if (mediaTrackerMap.get(resourceType) == null) {
            mediaTracker = new MediaTracker(statusCode, mediaUploadStatus, resourceMediaCommand);
        } else {
            mediaTracker = mediaTrackerMap.get(resourceType);
            mediaTracker.setCommand(resourceMediaCommand);
            mediaTracker.setStatusCode(statusCode);
            mediaTracker.setMediaUploadStatus(mediaUploadStatus);
        }
        mediaTrackerMap.put(resourceType, mediaTracker);

        // Runs only after a submit was requested. While uploads are still pending it retries the
        // failed ones again. Otherwise it posts or puts the draft, so an upload that finishes
        // after the click completes the submit.
        if (createResourceClicked || editResourceClicked) {
            if (mediaUploadPending()) {
                retryMediaUpload();
            } else {
                if (createResourceClicked) {
                    createResourceClicked = false;
                    editResourceClicked = false;
                    postResourceMaterial(submitResourceListener);
                } else if (editResourceClicked) {
                    editResourceClicked = false;
                    putResourceMaterial(submitResourceListener);
                }
            }
        }
    }

    /**
     * gets the media upload status from mediaTrackerMap for the provided resource type
     *
     * @param mediaType
     * @return the upload status, or null if the media type is not tracked
     */
    public MediaTracker.MediaUploadStatus getMediaStatus(String mediaType) {
        // Returns null for a media type that has never been tracked.
        if (mediaTrackerMap.get(mediaType) != null) {
            return mediaTrackerMap.get(mediaType).getMediaUploadStatus();
        }
        return null;
    }

    /**
     * Goes through the mediaTrackerMap and checks if the media upload is performed or not
     *
     * @return true if the media upload is going on or if the upload is failed else returns false
     */
    private boolean mediaUploadPending() {
        MediaTracker mediaTracker;
        for (Map.Entry<String, MediaTracker> entry : mediaTrackerMap.entrySet()) {
            mediaTracker = entry.getValue();
            // These four statuses count as pending. Any other status counts as done, and an empty
            // map returns false.
            if (mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.FAILED ||
                    mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.IN_PROGRESS ||
                    mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.NO_NETWORK ||
                    mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.MEDIA_CHANGED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through the mediaTrackerMap and executes the media upload.
     */
    private void retryMediaUpload() {
        MediaTracker mediaTracker;
        for (Map.Entry<String, MediaTracker> entry : mediaTrackerMap.entrySet()) {
            mediaTracker = entry.getValue();
            // IN_PROGRESS is not retried, so an upload already running is not started a second
            // time. Each call re-executes every FAILED, NO_NETWORK or MEDIA_CHANGED command.
            if (mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.FAILED
                    || mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.NO_NETWORK
                    || mediaTracker.getMediaUploadStatus() == MediaTracker.MediaUploadStatus.MEDIA_CHANGED) {
                mediaTracker.getCommand().execute();
            }
        }
    }

    /**
     * Downloads the pdf file to local and returns a callback when the download is complete along with the pdf url
     *
     * @param fileURL
     * @param unique
     * @param resourceManagerFileDownloadListener
     */
    public void fetchPdfFileUrl(String fileURL, String unique,
                                final ResourceManagerFileDownloadListener resourceManagerFileDownloadListener) {
        BackgroundFileDownloader.FetchedFileDelegate fetchedFileDelegate = new BackgroundFileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String saveInDirectory) {
                // The listener must be non-null. It is called with the value the downloader
                // reports on completion.
                resourceManagerFileDownloadListener.onCompletion(saveInDirectory);
            }
        };
        BackgroundFileDownloader backgroundFileDownloader = new BackgroundFileDownloader(context,
                UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(),
                fileURL, PDF_FILE_NAME + unique, Constants.MEDIA_TYPE_PDF);

        backgroundFileDownloader.downFileFromServer(fetchedFileDelegate);
    }

    private String PDF_FILE_NAME = "Pdf";

    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public void deleteLocalMedia() {
        // Removes the whole local resource media directory under the app's files directory, not
        // just the draft's files.
        File internaRootDirectory = new File(context.getFilesDir().toString() + "/IHH/Therapist/Media/Resource/");
        Common.deleteDirectory(internaRootDirectory);
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public void makeResourceMaterialCopy() {
        // Takes a snapshot through copy, so later edits to the draft do not change it. Call this
        // before editing starts.
        resourceMaterialCopy = new ResourceMaterial();
        resourceMaterialCopy.copy(getResourceMaterial());
    }

    public boolean isResourceModified() {
        // Compares the current draft with the snapshot from the last makeResourceMaterialCopy
        // call.
        return getResourceMaterial().notEquals(resourceMaterialCopy);
    }

    private ResourceMaterial getResourceMaterialToSave(ResourceMaterial resourceMaterial) {

        // Builds the object that is stored. Null string fields become "", so stored values are
        // never null. Video text is kept only for VIDEO resources. Fields not set here, such as
        // the local media path, are not saved.
        ResourceMaterial resourceMaterialToSave = new ResourceMaterial();

        resourceMaterialToSave.setId(resourceMaterial.getId());
        resourceMaterialToSave.setCreated(resourceMaterial.getCreated());
        resourceMaterialToSave.setEdited(resourceMaterial.getEdited());
        resourceMaterialToSave.setName(resourceMaterial.getName());
        resourceMaterialToSave.setTitle(resourceMaterial.getTitle());
        resourceMaterialToSave.setTalsaDex(resourceMaterial.isTalsaDex());
        resourceMaterialToSave.setShared(resourceMaterial.isShared());
        resourceMaterialToSave.setComplete(resourceMaterial.isComplete());
        resourceMaterialToSave.setPrivateFlag(resourceMaterial.isPrivateFlag());
        resourceMaterialToSave.setUrl(resourceMaterial.getUrl() == null ? "" : resourceMaterial.getUrl());
        resourceMaterialToSave.setMediaType(resourceMaterial.getMediaType() == null ? "" : resourceMaterial.getMediaType());
        resourceMaterialToSave.setMediaName(resourceMaterial.getMediaName() == null ? "" : resourceMaterial.getMediaName());
        resourceMaterialToSave.setMediaUrl(resourceMaterial.getMediaUrl() == null ? "" : resourceMaterial.getMediaUrl());
        resourceMaterialToSave.setMediaFileName(resourceMaterial.getMediaFileName() == null ? "" : resourceMaterial.getMediaFileName());
        resourceMaterialToSave.setThumbnail(resourceMaterial.getThumbnail() == null ? "" : resourceMaterial.getThumbnail());
        resourceMaterialToSave.setThumbnailUrl(resourceMaterial.getThumbnailUrl() == null ? "" : resourceMaterial.getThumbnailUrl());
        resourceMaterialToSave.setVideoText(getVideoText(resourceMaterial));
        resourceMaterialToSave.setVideoAspectFill(resourceMaterial.isVideoAspectFill());
        resourceMaterialToSave.setClinic(resourceMaterial.getClinic());
        resourceMaterialToSave.setTherapist(resourceMaterial.getTherapist());
        resourceMaterialToSave.setPatient(resourceMaterial.getPatient());
        resourceMaterialToSave.setTags(resourceMaterial.getTags());
        resourceMaterialToSave.setParentResource(resourceMaterial.getParentResource());
        resourceMaterialToSave.setClinicShared(resourceMaterial.isClinicShared());
        resourceMaterialToSave.setClinicGroupShared(resourceMaterial.isClinicGroupShared());

        // Ids are taken from the nested objects only when those objects are present. Otherwise the
        // ids stay unset on the saved copy.
        if (resourceMaterial.getClinic() != null) {
            resourceMaterialToSave.setClinicId(resourceMaterial.getClinic().getId());
        }

        if (resourceMaterial.getTherapist() != null) {
            resourceMaterialToSave.setTherapistId(resourceMaterial.getTherapist().getTherapistId());
        }

        if (resourceMaterial.getClinicGroup() != null) {
            resourceMaterialToSave.setClinicGroupId(resourceMaterial.getClinicGroup().getClinicGroupId());
        }

        if (resourceMaterial.getPatient() != null) {
            resourceMaterialToSave.setPatientId(resourceMaterial.getPatient().getId());
        }


        return resourceMaterialToSave;
    }

    private String getVideoText(ResourceMaterial resourceMaterial) {
        // Anything that is not VIDEO, including a web page that carries video text, is stored with
        // "".
        return getSharedInstance().getMediaType(resourceMaterial) == MediaType.VIDEO
                ? resourceMaterial.getVideoText()
                : "";
    }

    public boolean isVideoCaptured() {
        return isVideoCaptured;
    }

    public void setVideoCaptured(boolean videoCaptured) {
        isVideoCaptured = videoCaptured;
    }

    /**
     * The copy happens only for a VIDEO draft with a non-empty local path and only when
     * isVideoCaptured is true. The file is written to the app's files directory as mediaName plus
     * ".mp4". For example, media name "abc" gives ".../IHH/Therapist/In Hand Health/abc.mp4". The
     * media scanner is then asked to index the new file.
     */
    public void copyVideosToAlbum() {

        // make folder in device if not exists
        File ihhFile = new File(context.getFilesDir().toString() + "/IHH/Therapist/In Hand Health");

        // Creates the target folder, and any missing parents, before the copy writes into it.
        if(!ihhFile.exists()){
            ihhFile.mkdirs();
        }

        String ihhDirPath = context.getFilesDir().toString() + "/IHH/Therapist/In Hand Health/";

        MediaType mediaType = getMediaType(getResourceMaterial());
        switch (mediaType){
            case VIDEO:
                if(getResourceMaterial().getMediaLocalPath()!=null && !resourceMaterial.getMediaLocalPath().isEmpty()) {
                    try {
                        if(isVideoCaptured()) {
                            Common.copy(new File(getResourceMaterial().getMediaLocalPath()),
                                    new File(ihhDirPath + getResourceMaterial().getMediaName() + ".mp4"));

                            MediaScannerConnection.scanFile(context,
                                    new String[] { new File (ihhDirPath + getResourceMaterial().getMediaName() + ".mp4").getAbsolutePath() },
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            // ... do nothing here
                                        }
                                    }
                            );
                        }
                    } catch (IOException e) {
                        // A failed copy is only logged. The error alert that follows is still
                        // shown.
                        e.printStackTrace();
                    }
                }
                break;
            case PDF:

                break;
        }

    }

    /**
     * Gets resource material by id from server.
     * @param resourceMaterialId
     * @param getResourceMaterialByIdListener listener to get callback
     */
    public void getResourceMaterialById(String resourceMaterialId, final GetResourceMaterialByIdListener getResourceMaterialByIdListener) {
        HashMap<String, String> pathParams = new HashMap<String, String>();
        pathParams.put("resourceMaterialId", resourceMaterialId);

        new GetResourceMaterialByIdWebService(pathParams, new WebServiceListener() {
            @Override
            public void onComplete(Object element, AppError error) {
                // The fetched resource is handed to the listener without being saved locally or
                // made the draft.
                if(error.getErrorCode() == 0) {
                    ResourceMaterial resourceMaterial = (ResourceMaterial) element;
                    if(getResourceMaterialByIdListener != null) {
                        getResourceMaterialByIdListener.onComplete(resourceMaterial);
                    }
                } else {
                    if(getResourceMaterialByIdListener != null) {
                        getResourceMaterialByIdListener.onError(error);
                    }
                }
            }
        }).execute();
    }

    /**
     * Signals that an asynchronous database save has finished.
     */
    public interface OperationCompleteListener {
        void onOperationCompleted();
    }

}
