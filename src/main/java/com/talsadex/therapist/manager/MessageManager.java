/*
 * Keeps a local message store for therapy episodes in step with a remote message service, split
 * into a patient channel and a clinical channel that mirror each other. Downloads page through
 * results with a resume token that UsageDataManager keeps per episode and channel; each page is
 * saved to the repositories together with its sender's person, clinic and tag records. Sending
 * text or media, read receipts, 15-second polling on the main thread, and unread counts all run
 * through callback listeners, where an AppError code of 0 means success. Per-channel flags and
 * lists of active web services are shared by reloads, sends and polls, so one channel's requests
 * can be refused or cancelled together.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.MessageResponse;
import com.talsadex.therapist.model.MessageResume;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.operation.FetchUnreadMessagesOperation;
import com.talsadex.therapist.operation.Operation;
import com.talsadex.therapist.operation.SaveUnreadMessageOperations;
import com.talsadex.therapist.repository.ClinicGroupResourceRepository;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.MessageRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.BackgroundFileDownloader;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.DeleteMessageReceiptWebService;
import com.talsadex.therapist.webservice.GetClinicalMessagesWebService;
import com.talsadex.therapist.webservice.GetMediaUploadUrlWebService;
import com.talsadex.therapist.webservice.GetPatientMessagesWebService;
import com.talsadex.therapist.webservice.GetUnreadMessagesWebService;
import com.talsadex.therapist.webservice.PostMessageReceiptWebService;
import com.talsadex.therapist.webservice.PostMessageWebService;
import com.talsadex.therapist.webservice.UploadMediaWebService;
import com.talsadex.therapist.webservice.common.WebService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MessageManager {

    /**
     * Delay in milliseconds (15 seconds) before the next poll. It is scheduled only after the
     * previous poll's download completes, so polls never overlap and the gap is measured from
     * completion.
     */
    private static final long MESSAGE_POLLING_FREQUENCY = 15000;
    /**
     * Step codes passed to TaskCompletedListener.completedTask; mediaMessageTaskCompleted switches
     * on them to pick the next step of a media send.
     */
    private static final int TASK_GET_MESSAGES = 1;
    private static final int TASK_PUT_MESSAGE_READ = 2;
    private static final int TASK_POST_MESSAGE = 3;
    private static final int TASK_GET_UPLOAD_MEDIA_URL = 4;
    private static final int TASK_UPLOAD_MEDIA = 5;
    private static final int TASK_MARK_MSG_UNREAD = 6;
    public static final String DEBUG_TAG = "MessageManager";
    /**
     * Lazily created singleton; resetManager clears it so the next getSharedInstance call builds a
     * new one.
     */
    private static MessageManager sharedInstance;
    /**
     * Application context from IHHTherapistApplication, shared by the repositories, ClinicManager
     * and the file downloaders.
     */
    private Context managerContext;

    /**
     * Patient polling state: the requested flag, the episode being polled, and the listener told
     * after each poll. stopPatientMessagePolling resets all three together.
     */
    private boolean isPatientMessagePollingRequested;
    private String patientMessagePollingForEpisodeId;
    private MessageManagerListener patientMessagePollingListener;
    private Handler patientMessagePollingHandler;
    /**
     * Last response taken from a successful patient download. A failed download leaves the
     * previous value in place, and that value is still handed to the listener.
     */
    private MessageResponse patientMessageResponse;
    /**
     * Cached unread count. It is seeded from the database when the singleton is built and then
     * overwritten by setNewMessageCount after database and cloud fetches.
     */
    private int unreadMessageCount;

    /**
     * Builds the singleton on first use: both polling handlers are bound to the main looper, so
     * poll runnables and their rescheduling run on the main thread. The unread count is read
     * synchronously from MessageRepository here, so the first call does a database query on the
     * calling thread.
     */
    public static MessageManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MessageManager();
            sharedInstance.managerContext = IHHTherapistApplication.getAppContext();

            sharedInstance.isPatientMessagePollingRequested = false;
            sharedInstance.patientMessagePollingForEpisodeId = "";
            sharedInstance.patientMessagePollingListener = null;
            sharedInstance.patientMessagePollingHandler = new Handler(Looper.getMainLooper());

            sharedInstance.isClinicalMessagePollingRequested = false;
            sharedInstance.clinicalMessagePollingForEpisodeId = "";
            sharedInstance.clinicalMessagePollingListener = null;
            sharedInstance.clinicalMessagePollingHandler = new Handler(Looper.getMainLooper());

            sharedInstance.clinicManager = new ClinicManager(sharedInstance.managerContext);

            sharedInstance.unreadMessageCount = MessageRepository.getUnreadMessages(sharedInstance.managerContext).size();
        }
        return sharedInstance;
    }

    /**
     * Drops the singleton reference. Anonymous listeners and runnables already queued still hold
     * the old instance and keep updating its fields, not the fields of the next instance.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Interfaces
     */
    public interface MessageManagerListener {
        /**
         * Receives a non-null AppError on success as well as on failure; callers tell them apart
         * by checking for error code 0.
         */
        void onCompletion(AppError error);
    }

    /**
     * Receives the local path reported by BackgroundFileDownloader once a media file has been
     * fetched.
     */
    public interface MessageManagerFileDownloadListener {
        void onCompletion(String filePath);
    }

    /**
     * Receives an unread count computed off the calling thread by
     * getUnreadMessageCountForEpisodeId.
     */
    public interface UnreadMessageCountListener {
        void onComplete(int unreadMessageCount);
    }

    /**
     * Internal step callback. task is one of the TASK_ codes; message and messageResponse are
     * filled in only by the steps that produce them and are null otherwise.
     */
    private interface TaskCompletedListener {
        void completedTask(int task, Message message, MessageResponse messageResponse, AppError error);

    }

    /**
     * Picks the repository query by channel: clinical messages when isClinical is true, patient
     * messages otherwise.
     */
    public List<Message> getMessageArrayList(String episodeId, boolean isClinical) {
        return isClinical ? getStoredClinicalMessages(episodeId) : getStoredPatientMessages(episodeId);
    }

    //Unread messages count
    public void getUnreadMessagesFromDB(final MessageFetchListener messageFetchListener) {
        // Loads unread messages in the background. If the listener is null nothing is reported and
        // the cached count is not touched. A null list is still passed to the listener, but the
        // count is updated only when the list is non-null.
        FetchUnreadMessagesOperation operation = new FetchUnreadMessagesOperation();
        PerformOperationTaskNew<List<Message>> performTask = new PerformOperationTaskNew(operation,
                new PerformOperationTaskNew.OperationCompletionListener<List<Message>>() {
                    @Override
                    public void onComplete(List<Message> messages) {
                        if(messageFetchListener!=null) {
                            if (messages != null) setNewMessageCount(messages.size());
                            messageFetchListener.onComplete(messages);
                        }
                    }
                });
        performTask.executeTaskAsync();
    }

    /**
     * Cloud refresh of unread messages: fetch from the service, read the current unread rows,
     * merge both lists through SaveUnreadMessageOperations, then reread the database and hand that
     * result to the caller. The caller therefore gets the stored view after the merge, not the raw
     * server list.
     */
    public void getUnreadMessagesFromCloud(String clinicID, String therapistID, final MessageFetchListener messageFetchListener){
        WebService unreadMsgsWS = new GetUnreadMessagesWebService(buildPathParams(clinicID, therapistID), buildQueryParams(),
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object object, AppError appError) {
                        // A web-service error, and a successful call with a null list, both go to
                        // the listener's onError with the same AppError.
                        if(appError.getErrorCode()==0){
                            final List<Message> unreadMessages = (List<Message>) object;
                            if(unreadMessages!=null) {
                                getUnreadMessagesFromDB(new MessageFetchListener() {
                                    @Override
                                    public void onComplete(List<Message> persistedMessages) {
                                        // The persisted list is passed along with the fresh one so
                                        // the save operation can reconcile rows that are stored
                                        // locally against the server's list.
                                        saveUnreadMessagesToDB(persistedMessages, unreadMessages, new OperationCompleteListener() {
                                            @Override
                                            public void onOperationCompleted() {
                                                // The count is set from the server list before the
                                                // final database read. The callback in
                                                // getUnreadMessagesFromDB then overwrites it with
                                                // the stored list's size.
                                                setNewMessageCount(unreadMessages.size());
                                                getUnreadMessagesFromDB(messageFetchListener);
                                            }
                                        });
                                    }

                                    // getUnreadMessagesFromDB only ever calls onComplete, so this
                                    // handler is not reached from that call.
                                    @Override
                                    public void onError(AppError appError) {
                                    }
                                });

                            }else{
                                if(messageFetchListener !=null)
                                    messageFetchListener.onError(appError);
                            }

                        }else {
                            if (messageFetchListener != null)
                                messageFetchListener.onError(appError);
                        }
                    }
                });
        unreadMsgsWS.execute();
    }

    /**
     * Runs the merge off the calling thread and signals completion only through the listener; a
     * null listener just means nobody is told.
     */
    private void saveUnreadMessagesToDB(List<Message> persistedMessages, List<Message> unreadMessages, final OperationCompleteListener operationCompleteListener){
        SaveUnreadMessageOperations operation = new SaveUnreadMessageOperations(managerContext,persistedMessages,unreadMessages);
        PerformOperationTaskNew performTask = new PerformOperationTaskNew<Void>(operation,
                new PerformOperationTaskNew.OperationCompletionListener<Void>() {
                    @Override
                    public void onComplete(Void aVoid) {
                        if(operationCompleteListener !=null)
                        operationCompleteListener.onOperationCompleted();
                    }
                });
        performTask.executeTaskAsync();
    }

    /**
     * Returns the cached count without touching the database, so it can lag behind the stored rows
     * until the next fetch.
     */
    public int getNewMessageCount(){
        return unreadMessageCount;
    }
    public void setNewMessageCount(int count){
        unreadMessageCount = count;
    }

    /**
     * Query for the unread-messages call: a single limit entry set to
     * Constants.REQUEST_LIMIT_1000, sent as a string.
     */
    private HashMap<String, String> buildQueryParams(){
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        return params;
    }

    /**
     * Path values for the unread-messages endpoint; null ids are stored in the map as they are.
     */
    private HashMap<String, String> buildPathParams(String clinicID, String therapistID){
        HashMap<String, String> params = new HashMap();
        params.put("clinicId",clinicID);
        params.put("therapistId",therapistID);
        return params;
    }

    /**
     * Saves each message's sender (patient or therapist, chosen by isFromPatient) before the
     * message itself. Unlike the download paths, it sets no episode id or clinical flag and opens
     * no transaction.
     */
    public void saveMessages(List<Message> messages) {
        for (Message message : messages){
            if(message.isFromPatient())
                savePatientSender(managerContext, message.getPatientSender());
            else
                saveTherapistSender(managerContext, message.getTherapistSender());
            MessageRepository.save(message);
        }
    }

    /**
     * Private variables
     */
    private ClinicManager clinicManager;

    /**
     * Fetches one page of patient messages after the given resume token. On success each message
     * is tagged with the episode id and marked non-clinical, and its sender is saved before it.
     * All of this runs between begin and end transaction calls on the SQLite implementation. The
     * listener is called on success and on failure alike.
     */
    private void downloadPatientMessages(final String episodeID, int numberOfMessages, final String resume, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);

        HashMap<String, String> urlQueryParams = new HashMap<>();
        urlQueryParams.put("limit", numberOfMessages + "");
        urlQueryParams.put("resume", resume);

        // When the user acts in an associate role, the role key from AssociateUtil is added with
        // the current therapist id. The same block appears in each request builder in this class.
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        GetPatientMessagesWebService getMessagesWebService = new GetPatientMessagesWebService(urlPathParams, urlQueryParams, new GetPatientMessagesWebService.GetMessagesWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                if (error.getErrorCode() == 0) {
                    // The response is stored in the shared field first and then read back for the
                    // listener, so concurrent downloads on this channel share one slot. Every
                    // shown listener reads the response only when the error code is 0.
                    patientMessageResponse = (MessageResponse) object;
                    ArrayList<Message> messages = patientMessageResponse.getItems();
                    //save them into db
                    IHHTherapistApplication.getSqLiteImplementation().beginTransaction();
                    // Messages are saved one by one and in order; a page of 1000 items means 1000
                    // sender saves and 1000 message saves in a single transaction.
                    for (Message message : messages) {
                        message.setEpisodeOfCareId(episodeID);
                        Log.d(DEBUG_TAG, "saving message");

                        // The channel is set here on the client, so a message's clinical flag
                        // comes from the endpoint it came from and not from the payload.
                        message.setClinical(false);
                        if (message.isFromPatient()) {
                            savePatientSender(managerContext, message.getPatientSender());
                        } else {
                            saveTherapistSender(managerContext, message.getTherapistSender());
                        }
                        saveMessage(message);
                    }
                    IHHTherapistApplication.getSqLiteImplementation().endTransaction();
                }

                //inform listener
                taskListener.completedTask(TASK_GET_MESSAGES, null, patientMessageResponse, error);
            }
        });

        // Registering the service lets cancelAllActivePatientRequests cancel it. Only services
        // added since the list was last replaced are covered.
        patientActiveWebServices.add(getMessagesWebService);
        getMessagesWebService.execute();
    }

    /**
     * Clinical counterpart of downloadPatientMessages. It differs only in the service class, the
     * clinical flag set to true, the clinicalMessageResponse slot and the
     * clinicalActiveWebServices list.
     */
    private void downloadClinicalMessages(final String episodeID, int numberOfMessages, final String resume, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);

        HashMap<String, String> urlQueryParams = new HashMap<>();
        urlQueryParams.put("limit", numberOfMessages + "");
        urlQueryParams.put("resume", resume);

        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        GetClinicalMessagesWebService getMessagesWebService = new GetClinicalMessagesWebService(urlPathParams, urlQueryParams, new GetClinicalMessagesWebService.GetMessagesWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                // Success path: store the page in clinicalMessageResponse, then tag and save each
                // message with its sender inside one transaction, exactly as the patient download
                // does.
                if (error.getErrorCode() == 0) {
                    clinicalMessageResponse = (MessageResponse) object;
                    ArrayList<Message> messages = clinicalMessageResponse.getItems();
                    //save them into db
                    IHHTherapistApplication.getSqLiteImplementation().beginTransaction();
                    for (Message message : messages) {
                        message.setEpisodeOfCareId(episodeID);

                        Log.d(DEBUG_TAG, "saving message");
                        message.setClinical(true);
                        if (message.isFromPatient()) {
                            savePatientSender(managerContext, message.getPatientSender());
                        } else {
                            saveTherapistSender(managerContext, message.getTherapistSender());
                        }
                        saveMessage(message);
                    }
                    IHHTherapistApplication.getSqLiteImplementation().endTransaction();
                }
                //inform listener
                taskListener.completedTask(TASK_GET_MESSAGES, null, clinicalMessageResponse, error);
            }
        });

        clinicalActiveWebServices.add(getMessagesWebService);
        getMessagesWebService.execute();
    }

    /**
     * Clears the embedded person's therapist list before saving the person, so only the person row
     * is written and the related therapists are not saved with it. The patient is then saved
     * through PatientRepository. The patient argument must be non-null, because getPerson is
     * called on it first.
     */
    private boolean savePatientSender(Context applicationContext, Patient message) {
        if (message.getPerson() != null) {
            // Setting the therapists to null changes the in-memory message object that the caller
            // passed in, not a copy.
            message.getPerson().setTherapists(null);
            savePerson(message.getPerson());
        }
        return new PatientRepository(applicationContext).savePatient(message);
    }

    /**
     * Saves the therapist's person and clinic first and copies their ids into personId and
     * clinicId, so the therapist row refers to records that already exist. Any exception,
     * including one from a null therapist, is caught and reported as false.
     */
    private boolean saveTherapistSender(Context applicationContext, Therapist therapist) {

        try {
            if (therapist.getPerson() != null) {
                therapist.setPersonId(therapist.getPerson().getPersonId());
                therapist.getPerson().setTherapists(null);
                savePerson(therapist.getPerson());
            }

            if (therapist.getClinic() != null) {
                therapist.setClinicId(therapist.getClinic().getId());
                saveClinic(therapist.getClinic());
            }

            TherapistRepository repository = new TherapistRepository();
            return repository.saveTherapist(therapist);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the clinic's dependencies before the clinic itself: each tag (only when the list is
     * non-empty), then the clinic group resource if present, and finally the clinic row.
     */
    private void saveClinic(Clinic clinic) {

        TagResourceRepository tagResourceRepository = new TagResourceRepository();
        if (clinic.getTags() != null && clinic.getTags().size() > 0) {
            for (TagResource tagResource : clinic.getTags()) {
                System.out.println("Saving tag MessageManager" + tagResource.getName() + " -- " + clinic.getName());
                tagResourceRepository.saveTagResource(tagResource);
            }
        }

        ClinicGroupResourceRepository clinicGroupResourceRepository = new ClinicGroupResourceRepository();
        if (clinic.getClinicGroupResource() != null)
            clinicGroupResourceRepository.saveClinicGroupResource(clinic.getClinicGroupResource());

        ClinicRepository clinicRepository = new ClinicRepository();
        clinicRepository.saveClinic(clinic);
    }

    /**
     * Thin wrapper that returns PersonRepository's save result.
     */
    private boolean savePerson(Person person) {
        PersonRepository personRepository = new PersonRepository();
        return personRepository.savePerson(person);
    }


    /**
     * Posts a text message. On success the server's returned message replaces the local one: it
     * gets the episode id and channel, is marked read because this user sent it, and is saved
     * along with its therapist sender. On failure the listener gets a null message.
     */
    private void uploadMessage(final Message message, final String episodeId, final boolean isClinical, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeId);

        HashMap<String, String> urlQueryParams = new HashMap<>();
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        PostMessageWebService postMessageWebService = new PostMessageWebService(urlPathParams, urlQueryParams, message, isClinical, new PostMessageWebService.PostMessageWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                if (error.getErrorCode() == 0) {
                    Message message = (Message) object;
                    message.setEpisodeOfCareId(episodeId);
                    // The sender's own message is stored as read, so it does not add to unread
                    // counts.
                    message.setRead(true);
                    message.setClinical(isClinical);
                    saveTherapistSender(managerContext, message.getTherapistSender());
                    saveMessage(message);
                    Log.d(DEBUG_TAG, "Message sent successfully.");

                    taskListener.completedTask(TASK_POST_MESSAGE, message, null, error);
                } else {
                    taskListener.completedTask(TASK_POST_MESSAGE, null, null, error);
                }
            }
        });

        // The post is tracked in the channel's active list, so cancelling that channel also
        // cancels an in-flight send.
        if (isClinical)
            clinicalActiveWebServices.add(postMessageWebService);
        else
            patientActiveWebServices.add(postMessageWebService);

        postMessageWebService.execute();
    }

    /**
     * First step of a media send: asks the server where to upload. The media GUID is used as both
     * messageId and name in the path. On success the upload URL is stored on the same Message
     * object, which is passed on whether or not the call succeeded.
     */
    private void fetchMessageMediaUploadUrl(final Message message, String contentType, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", message.getEpisodeOfCareId());
        urlPathParams.put("messageId", message.getMediaGUID());
        urlPathParams.put("name", String.valueOf(message.getMediaGUID()));

        HashMap<String, String> urlQueryParams = new HashMap<>();
        urlQueryParams.put("contentType", contentType);

        // The literal 2 is passed straight to the GetMediaUploadUrlWebService constructor.
        GetMediaUploadUrlWebService uploadMediaUrlWebService = new GetMediaUploadUrlWebService(urlPathParams, urlQueryParams, 2, new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                if (error.getErrorCode() == 0) {
                    GetMediaUploadUrlWebService.MediaUrlResponse mediaUrlResponse = (GetMediaUploadUrlWebService.MediaUrlResponse) object;
                    message.setUploadUrl(mediaUrlResponse.getUploadUrl());
                }

                taskListener.completedTask(TASK_GET_UPLOAD_MEDIA_URL, message, null, error);
            }
        });
        if (message.isClinical())
            clinicalActiveWebServices.add(uploadMediaUrlWebService);
        else
            patientActiveWebServices.add(uploadMediaUrlWebService);

        uploadMediaUrlWebService.execute();

    }

    /**
     * Second step of a media send: uploads the local file at getLocalMediaUrl to the URL obtained
     * in the previous step. The listener always gets the original message, so the next step still
     * knows which channel it belongs to even when the upload fails.
     */
    private void uploadMessageMedia(final Message message, String contentType, String fileName, final TaskCompletedListener taskListener) {
        File file = new File(message.getLocalMediaUrl());

        String uploadUrl = message.getUploadUrl();

        String baseUrl = Constants.getBaseUrl();
        // Turns the absolute upload URL into a path relative to the base URL. When the base URL
        // already contains the ".com/" segment it is removed as it is; otherwise a slash is added
        // before removal, so the remaining path has no leading slash.
        uploadUrl = uploadUrl.replace(baseUrl + (baseUrl.contains(".com/") ? "" : "/"), "");
        UploadMediaWebService uploadMediaToServerWebService = new UploadMediaWebService(uploadUrl, new HashMap<String, String>(), file, fileName, contentType, new UploadMediaWebService.UploadMediaWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                Log.d(DEBUG_TAG, "Message sent successfully.");

                taskListener.completedTask(TASK_UPLOAD_MEDIA, message, null, error);
            }
        }, null);

        if (message.isClinical())
            clinicalActiveWebServices.add(uploadMediaToServerWebService);
        else
            patientActiveWebServices.add(uploadMediaToServerWebService);

        uploadMediaToServerWebService.execute();
    }

    /**
     * Loads the stored message before sending the receipt. Only after the server accepts the
     * receipt is the row set to read and saved, so a failed call leaves the local state unchanged.
     * The callback gets the AppError in both cases.
     */
    public void acknowlegeMsgWithId(String episodeID, String messageID, final MessageManagerListener callbackListener) {
        final Message dbMessage = MessageRepository.getMessage(messageID);
        putMessageReceipt(episodeID, messageID, new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                if (error.getErrorCode() != 0) {
                    callbackListener.onCompletion(error);
                } else {
                    dbMessage.setRead(true);
                    MessageRepository.save(dbMessage);
                    callbackListener.onCompletion(error);
                }
            }
        });
    }

    /**
     * Reverse of acknowlegeMsgWithId: deletes the server-side receipt, then stores the row as
     * unread. The local row is changed only on success.
     */
    public void markMessageUnread(String episodeID, String messageID, final MessageManagerListener callbackListener) {
        final Message dbMessage = MessageRepository.getMessage(messageID);
        deleteMessageReceipt(episodeID, messageID, new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                if (error.getErrorCode() != 0) {
                    callbackListener.onCompletion(error);
                } else {
                    dbMessage.setRead(false);
                    MessageRepository.save(dbMessage);
                    callbackListener.onCompletion(error);
                }
            }
        });
    }

    /**
     * Looks up the current therapist from TherapistManager in TherapistRepository; the therapistId
     * argument is not used in the lookup.
     */
    public Therapist getTherapistSender(String therapistId) {
        TherapistRepository therapistRepository = new TherapistRepository();
        return (therapistRepository.getTherapist(TherapistManager.getSharedInstance().getCurrentTherapistId()));
    }

    /**
     * Posts a read receipt for a single message id. The result goes straight to the step listener
     * as TASK_PUT_MESSAGE_READ; no local row is changed here.
     */
    private void putMessageReceipt(String episodeID, String messageID, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);

        ArrayList<String> messageIdList = new ArrayList<>();
        messageIdList.add(messageID);

        HashMap<String, String> urlQueryParams = new HashMap<>();
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        PostMessageReceiptWebService putMessageReadStatusWebService = new PostMessageReceiptWebService(urlPathParams, urlQueryParams, messageIdList, new PostMessageReceiptWebService.PostMessageReceiptWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                taskListener.completedTask(TASK_PUT_MESSAGE_READ, null, null, error);
            }
        });
        putMessageReadStatusWebService.execute();
    }

    /**
     * Public batch form: sends all the given message ids in one receipt request, and on success
     * marks each passed Message read and saves it. An empty list still sends a request with no
     * ids.
     */
    public void putMessageReceipt(String episodeID, final ArrayList<Message> messages, final MessageManagerListener messageManagerListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);

        ArrayList<String> messageIdList = new ArrayList();
        for (Message message : messages) {
            messageIdList.add(message.getMessageId());
        }

        HashMap<String, String> urlQueryParams = new HashMap<>();
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        PostMessageReceiptWebService putMessageReadStatusWebService = new PostMessageReceiptWebService(urlPathParams, urlQueryParams, messageIdList, new PostMessageReceiptWebService.PostMessageReceiptWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                // The objects in the list are changed and saved directly, so the caller's list
                // shows the read state once the callback runs.
                if (error.getErrorCode() == 0) {
                    for (Message message : messages) {
                        message.setRead(true);
                        MessageRepository.save(message);
                    }
                    messageManagerListener.onCompletion(error);
                } else {
                    messageManagerListener.onCompletion(error);
                }


            }
        });
        putMessageReadStatusWebService.execute();
    }

    /**
     * Reads every stored message of the episode for the chosen channel, read or not, and sends all
     * their ids in one receipt request. With no stored messages the id list is empty but the
     * request is still made.
     */
    private void putMessageReceiptForAllMessages(String episodeID, boolean isClinical, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);

        List<Message> messages;
        ArrayList<String> messageIdList = new ArrayList<>();
        if (isClinical)
            messages = MessageRepository.getClinicalMessages(episodeID);
        else
            messages = MessageRepository.getPatientMessages(episodeID);

        for (Message message : messages) {
            messageIdList.add(message.getMessageId());
        }

        HashMap<String, String> urlQueryParams = new HashMap<>();
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        PostMessageReceiptWebService putMessageReadStatusWebService = new PostMessageReceiptWebService(urlPathParams, urlQueryParams, messageIdList, new PostMessageReceiptWebService.PostMessageReceiptWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                taskListener.completedTask(TASK_PUT_MESSAGE_READ, null, null, error);
            }
        });
        putMessageReadStatusWebService.execute();
    }

    /**
     * Deletes the receipt for one message. The id goes in the path and is also passed to the
     * service; the single-item list built here is not passed to the service.
     */
    private void deleteMessageReceipt(String episodeID, String messageID, final TaskCompletedListener taskListener) {
        HashMap<String, String> urlPathParams = new HashMap<>();
        urlPathParams.put("clinicId", clinicManager.getCurrentClinicId());
        urlPathParams.put("episodeId", episodeID);
        urlPathParams.put("messageId", messageID);

        ArrayList<String> messageIdList = new ArrayList<>();
        messageIdList.add(messageID);

        HashMap<String, String> urlQueryParams = new HashMap<>();
        if (AssociateUtil.isAssociate())
            urlQueryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        DeleteMessageReceiptWebService deleteMessageReadStatusWebService = new DeleteMessageReceiptWebService(urlPathParams, urlQueryParams, messageID, new DeleteMessageReceiptWebService.DeleteMessageReceiptWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                taskListener.completedTask(TASK_MARK_MSG_UNREAD, null, null, error);
            }
        });
        deleteMessageReadStatusWebService.execute();
    }


    /**
     * Fully refreshes one channel of an episode, paging until the server returns an empty page.
     */
    public void reloadMessages(String episodeID, boolean isClinical, MessageManagerListener callbackListener) {
        if (isClinical)
            reloadClinicalMessages(episodeID, callbackListener);
        else
            reloadPatientMessages(episodeID, callbackListener);
    }


    /**
     * Private variables
     */
    private String patientLastDownloadingMessageEpisodeId = "";
    /**
     * True while a paged patient reload is running. It blocks a second reload and makes
     * sendMessage refuse patient sends until the paging ends or fails.
     */
    private boolean patientDownloadTaskActive = false;
    /**
     * Web services started for the patient channel. It is replaced with a new list at the start of
     * each reload or send, so cancelling affects only the requests made since then.
     */
    private ArrayList<WebService> patientActiveWebServices = new ArrayList<WebService>();


    /**
     * Starts the paging loop from the stored patient resume token. If a reload is already running,
     * the call returns without ever calling the listener.
     */
    private void reloadPatientMessages(final String episodeID, final MessageManagerListener callbackListener) {
        if (patientDownloadTaskActive)
            return;

        patientDownloadTaskActive = true;
        // A new list here means services from earlier operations are no longer reached by
        // cancelAllActivePatientRequests.
        patientActiveWebServices = new ArrayList<>();

        // The episode id is kept in a field because later pages are requested from
        // downloadPatientMessagesTaskCompleted, which has no parameter for it.
        patientLastDownloadingMessageEpisodeId = episodeID;

        int messageCount = getStoredMessageCount(episodeID);

        // Each page is requested with REQUEST_LIMIT_1000. The token saved after each successful
        // page means an interrupted reload continues from the last completed page next time.
        downloadPatientMessages(episodeID, Constants.REQUEST_LIMIT_1000, UsageDataManager.getSharedInstance().getMessageResume(episodeID, "patient"), new TaskCompletedListener() {
                @Override
                public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                    if (error.getErrorCode() == 0)
                        saveMessageResume(episodeID, messageResponse, "patient");
                    downloadPatientMessagesTaskCompleted(task, error, messageResponse, callbackListener);
                }
            });
    }

    /**
     * Loop step of a patient reload. An error ends the loop and clears the active flag. A
     * non-empty page requests the next one with the response's own resume token. An empty page
     * means the end, so the state is cleared and success is reported. Example: pages of 1000, 400
     * and 0 items make three requests and one callback.
     */
    private void downloadPatientMessagesTaskCompleted(int task, AppError error, MessageResponse messageResponse, MessageManagerListener callbackListener) {
        if (error.getErrorCode() != 0) {
            patientDownloadTaskActive = false;

            // A cancelled request ends the loop without telling the listener. Any other error is
            // reported, and then every patient request still tracked is cancelled.
            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActivePatientRequests();
            }
        } else if (messageResponse.getItems().size() > 0) {
            //Last message not been reached, continue downloading
            downloadPatientMessages(patientLastDownloadingMessageEpisodeId, Constants.REQUEST_LIMIT_1000, messageResponse.getResume(), new TaskCompletedListener() {
                @Override
                public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                    if (error.getErrorCode() == 0)
                        saveMessageResume(patientLastDownloadingMessageEpisodeId, messageResponse, "patient");
                    downloadPatientMessagesTaskCompleted(task, error, messageResponse, callbackListener);
                }
            });
        } else {
            // Clearing the episode id and the flag lets the next reload or send start on this
            // channel.
            patientLastDownloadingMessageEpisodeId = "";
            patientDownloadTaskActive = false;

            // No more messages to download, tell the listener we are done
            callbackListener.onCompletion(error);
        }
    }

    /**
     * Private variables
     */
    private String clinicalLastDownloadingMessageEpisodeId = "";
    /**
     * Clinical counterparts of the patient reload flag and active-service list, with the same
     * rules.
     */
    private boolean clinicalDownloadTaskActive = false;
    private ArrayList<WebService> clinicalActiveWebServices = new ArrayList<WebService>();


    /**
     * Clinical counterpart of reloadPatientMessages: returns silently if a clinical reload is
     * already running, otherwise pages from the stored "clinical" token.
     */
    private void reloadClinicalMessages(final String episodeID, final MessageManagerListener callbackListener) {
        if (clinicalDownloadTaskActive)
            return;

        clinicalDownloadTaskActive = true;
        clinicalActiveWebServices = new ArrayList<>();

        clinicalLastDownloadingMessageEpisodeId = episodeID;

        downloadClinicalMessages(episodeID, Constants.REQUEST_LIMIT_1000, UsageDataManager.getSharedInstance().getMessageResume(episodeID, "clinical"), new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                if (error.getErrorCode() == 0)
                    saveMessageResume(episodeID, messageResponse, "clinical");
                downloadClinicalMessagesTaskCompleted(task, error, messageResponse, callbackListener);
            }
        });
    }

    /**
     * Clinical loop step, with the same three outcomes as downloadPatientMessagesTaskCompleted:
     * error, another page, or finished.
     */
    private void downloadClinicalMessagesTaskCompleted(int task, AppError error, MessageResponse messageResponse, MessageManagerListener callbackListener) {
        if (error.getErrorCode() != 0) {
            clinicalDownloadTaskActive = false;

            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActiveClinicalRequests();
            }
        } else if (messageResponse.getItems().size() > 0) {
            //Last message not been reached, continue downloading
            downloadClinicalMessages(clinicalLastDownloadingMessageEpisodeId, Constants.REQUEST_LIMIT_1000, messageResponse.getResume(), new TaskCompletedListener() {
                @Override
                public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                    if (error.getErrorCode() == 0)
                        saveMessageResume(clinicalLastDownloadingMessageEpisodeId, messageResponse, "clinical");
                    downloadClinicalMessagesTaskCompleted(task, error, messageResponse, callbackListener);
                }
            });
        } else {
            clinicalLastDownloadingMessageEpisodeId = "";
            clinicalDownloadTaskActive = false;

            // No more messages to download, tell the listener we are done
            callbackListener.onCompletion(error);
        }
    }

    /**
     * Stores the response's resume token for the episode under the given type ("patient" or
     * "clinical"). Later downloads pass this token so the server returns only messages after it. A
     * null response is skipped.
     */
    private void saveMessageResume(String episodeID, MessageResponse messageResponse, String resumeType) {
        if (messageResponse != null) {
            MessageResume messageResume = new MessageResume();
            messageResume.setEpisodeId(episodeID);
            messageResume.setResume(messageResponse.getResume());
            messageResume.setResumeType(resumeType);
            UsageDataManager.getSharedInstance().addMessageResume(messageResume);
        }
    }

    /**
     * Message Sending
     */

    public void sendMessage(Message message, final MessageManagerListener callbackListener) {
        // A send on a channel is refused with WEBSERVICE_ERROR_UNEXPECTED while that channel's
        // reload is paging. Otherwise the channel's active list is replaced, so only this send is
        // tracked for cancellation.
        if (message.isClinical()) {
            if (clinicalDownloadTaskActive) {
                callbackListener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, null));
                return;
            } else {
                clinicalActiveWebServices = new ArrayList<>();
            }
        } else {
            if (patientDownloadTaskActive) {
                callbackListener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, null));
                return;
            } else {
                patientActiveWebServices = new ArrayList<>();
            }
        }

        // Sending text is a single step, so the listener just forwards the AppError; the stored
        // copy of the message is written inside uploadMessage.
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                callbackListener.onCompletion(error);
            }
        };

        //Proceed with uploading text message
        uploadMessage(message, message.getEpisodeOfCareId(), message.isClinical(), taskCompletedListener);
    }

    /**
     * Media sends do not check the channel's reload flag. They chain three steps, getting the
     * upload URL, uploading the file and posting the message, and each step's result goes back
     * into mediaMessageTaskCompleted.
     */
    public void sendMediaMessage(Message message, String mediaType, final MessageManagerListener callbackListener) {
        Log.d(DEBUG_TAG, "Media Message to upload with ID:" + message.getMessageId());

        // This listener passes the step's message on unchanged; the URL step always supplies the
        // original message.
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                mediaMessageTaskCompleted(message, task, error, callbackListener);
            }
        };
        // Fetch the upload URL first; the media upload and message post follow
        fetchMessageMediaUploadUrl(message, mediaType, taskCompletedListener);

    }

    /**
     * State machine for media sends, driven by the code of the step that just finished. Any error
     * other than cancellation is reported once, and then the channel's tracked requests are
     * cancelled. A cancelled step ends the chain without any callback.
     */
    private void mediaMessageTaskCompleted(final Message message, int task, AppError error, MessageManagerListener callbackListener) {
        if (error.getErrorCode() != 0) {
            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);

                if (message.isClinical())
                    cancelAllActiveClinicalRequests();
                else
                    cancelAllActivePatientRequests();
            }
        } else {
            // Only a successful step reaches this switch; TASK_GET_MESSAGES and
            // TASK_PUT_MESSAGE_READ are not steps of this chain and are ignored.
            switch (task) {
                case TASK_GET_MESSAGES:
                    break;
                case TASK_PUT_MESSAGE_READ:
                    break;
                // The post is the last step: the channel's download flag is cleared and success is
                // reported to the caller.
                case TASK_POST_MESSAGE:
                    if (message.isClinical())
                        clinicalDownloadTaskActive = false;
                    else
                        patientDownloadTaskActive = false;

                    callbackListener.onCompletion(error);
                    break;
                // After the file upload, the message itself is posted. uploadMessage passes a null
                // message on failure, so the original is kept as a fallback; without it the error
                // branch would dereference null when it calls isClinical.
                case TASK_UPLOAD_MEDIA:
                    final Message mediaMessage = message;
                    uploadMessage(message, message.getEpisodeOfCareId(), message.isClinical(), new TaskCompletedListener() {
                        @Override
                        public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                            mediaMessageTaskCompleted(message != null ? message : mediaMessage, task, error, callbackListener);
                        }
                    });
                    break;
                // Chooses the file name and content type from the first entry of an attachment
                // array. The checks run in order and each non-null array overwrites the previous
                // choice, so PDF wins over audio, audio over video, and video over images. With no
                // attachments both values stay empty strings.
                case TASK_GET_UPLOAD_MEDIA_URL:
                    String fileType = "";
                    String fileName = "";

                    if (message.getImages() != null) {
                        fileName = message.getImages()[0];
                        fileType = "image/png";
                    }

                    if (message.getVideo() != null) {
                        fileName = message.getVideo()[0];
                        fileType = "video/mp4";
                    }

                    if (message.getAudio() != null) {
                        fileName = message.getAudio()[0];
                        fileType = "audio/x-wav";
                    }

                    if (message.getPdf() != null) {
                        fileName = message.getPdf()[0];
                        fileType = "application/pdf";
                    }

                    // The file name picked above is passed to the upload. The message passed on
                    // carries the upload URL set in the URL step.
                    uploadMessageMedia(message, fileType, fileName, new TaskCompletedListener() {
                        @Override
                        public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                            mediaMessageTaskCompleted(message, task, error, callbackListener);
                        }
                    });

                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Sends receipts for every stored message of the channel. Only after the server accepts them
     * are all local rows of that episode and channel marked read in one repository call.
     */
    public void acknowledgeMessages(String episodeID, boolean isClinical, final MessageManagerListener callbackListener) {
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            @Override
            public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {
                // As in the media chain, a cancelled request is not reported, while any other
                // error is reported and cancels the channel's tracked requests.
                if (error.getErrorCode() != 0) {
                    if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                        callbackListener.onCompletion(error);

                        if (isClinical)
                            cancelAllActiveClinicalRequests();
                        else
                            cancelAllActivePatientRequests();
                    }
                } else {
                    setMessagesRead(managerContext, episodeID, isClinical);
                    callbackListener.onCompletion(error);
                }
            }
        };
        //Send read receipts for all stored messages of the episode
        putMessageReceiptForAllMessages(episodeID, isClinical, taskCompletedListener);
    }

    /**
     * Message Polling
     */
    public void startPolling(String episodeID, boolean isClinical, MessageManagerListener callbackListener) {
        // Starts the repeating poll for one channel; stopPolling stops it.
        if (isClinical)
            startClinicalMessagePolling(episodeID, callbackListener);
        else
            startPatientMessagePolling(episodeID, callbackListener);
    }


    /**
     * Patient poll tick: fetches one page of REQUEST_LIMIT_DEFAULT items after the stored token,
     * saves the new token, tells the polling listener, and schedules the next tick only after
     * completion. While initial messages are being fetched the download is skipped, but the next
     * tick is still scheduled.
     */
    private Runnable patientMessagePoll = new Runnable() {
        @Override
        public void run() {
            if (!fetchingInitialMessages) {

                // An empty episode id means polling was stopped. The tick returns without
                // rescheduling, which ends the chain of posted runnables.
                if (patientMessagePollingForEpisodeId.equals(""))
                    return;

                String resume = UsageDataManager.getSharedInstance().getMessageResume(patientMessagePollingForEpisodeId, "patient");
                // The episode id is captured now, so the resume token is saved under the episode
                // that was polled even if the polling fields change before the response arrives.
                final String pollEpisodeId = patientMessagePollingForEpisodeId;

                downloadPatientMessages(patientMessagePollingForEpisodeId, Constants.REQUEST_LIMIT_DEFAULT, resume, new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskId, Message message, MessageResponse messageResponse, AppError error) {
                        if (error.getErrorCode() == 0)
                            saveMessageResume(pollEpisodeId, messageResponse, "patient");
                        if (patientMessagePollingListener != null)
                            patientMessagePollingListener.onCompletion(error);

                        // The next tick is scheduled only if polling is still requested when the
                        // download completes, so a stop during the request ends the loop.
                        if (isPatientMessagePollingRequested)
                            patientMessagePollingHandler.postDelayed(patientMessagePoll, MESSAGE_POLLING_FREQUENCY);
                    }
                });
            } else if (isPatientMessagePollingRequested)
                patientMessagePollingHandler.postDelayed(patientMessagePoll, MESSAGE_POLLING_FREQUENCY);
        }
    };

    /**
     * Ignores the call if patient polling is already running, even for a different episode or
     * listener; call stopPolling first to switch. The first download happens one full interval
     * after this call, not right away.
     */
    private void startPatientMessagePolling(String episodeID, MessageManagerListener callbackListener) {
        Log.d(DEBUG_TAG, "Message polling started.");

        if (isPatientMessagePollingRequested)
            return;

        isPatientMessagePollingRequested = true;
        patientMessagePollingForEpisodeId = episodeID;
        patientMessagePollingListener = callbackListener;

        // Posted on the main-looper handler, so the runnable and its callbacks run on the main
        // thread.
        patientMessagePollingHandler.postDelayed(patientMessagePoll, MESSAGE_POLLING_FREQUENCY);
    }

    /**
     * Stopping only clears the state. A tick already posted to the handler still runs, finds the
     * empty episode id and exits.
     */
    public void stopPolling(boolean isClinical) {
        if (isClinical)
            stopClinicalMessagePolling();
        else
            stopPatientMessagePolling();
    }

    /**
     * Resets the three patient polling fields set by startPatientMessagePolling. The handler's
     * pending callbacks are not removed here.
     */
    private void stopPatientMessagePolling() {
        Log.d(DEBUG_TAG, "Message polling stopped.");

        isPatientMessagePollingRequested = false;
        patientMessagePollingForEpisodeId = "";
        patientMessagePollingListener = null;
    }


    /**
     * Clinical polling state and the last clinical download response, mirroring the patient fields
     * above.
     */
    private boolean isClinicalMessagePollingRequested;
    private String clinicalMessagePollingForEpisodeId;
    private MessageManagerListener clinicalMessagePollingListener;
    private Handler clinicalMessagePollingHandler;
    private MessageResponse clinicalMessageResponse;

    /**
     * Clinical poll tick, the same as patientMessagePoll but using the clinical token, download
     * and fields.
     */
    private Runnable clinicalMessagePoll = new Runnable() {
        @Override
        public void run() {
            if (!fetchingInitialMessages) {

                if (clinicalMessagePollingForEpisodeId.equals(""))
                    return;

                String resume = UsageDataManager.getSharedInstance().getMessageResume(clinicalMessagePollingForEpisodeId, "clinical");
                // The episode id is captured for the same reason as in the patient tick: the token
                // must be saved under the episode that was actually polled.
                final String pollEpisodeId = clinicalMessagePollingForEpisodeId;
                downloadClinicalMessages(clinicalMessagePollingForEpisodeId, Constants.REQUEST_LIMIT_DEFAULT, resume, new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskId, Message message, MessageResponse messageResponse, AppError error) {
                        if (error.getErrorCode() == 0)
                            saveMessageResume(pollEpisodeId, messageResponse, "clinical");
                        if (clinicalMessagePollingListener != null)
                            clinicalMessagePollingListener.onCompletion(error);

                        if (isClinicalMessagePollingRequested)
                            clinicalMessagePollingHandler.postDelayed(clinicalMessagePoll, MESSAGE_POLLING_FREQUENCY);
                    }
                });
            } else if (isClinicalMessagePollingRequested)
                clinicalMessagePollingHandler.postDelayed(clinicalMessagePoll, MESSAGE_POLLING_FREQUENCY);
        }
    };

    /**
     * Same guard and delay as startPatientMessagePolling, applied to the clinical fields.
     */
    private void startClinicalMessagePolling(String episodeID, MessageManagerListener callbackListener) {
        Log.d(DEBUG_TAG, "Message polling started.");

        if (isClinicalMessagePollingRequested)
            return;

        isClinicalMessagePollingRequested = true;
        clinicalMessagePollingForEpisodeId = episodeID;
        clinicalMessagePollingListener = callbackListener;

        clinicalMessagePollingHandler.postDelayed(clinicalMessagePoll, MESSAGE_POLLING_FREQUENCY);
    }

    /**
     * Clears the clinical polling fields; a tick already posted exits on the empty episode id.
     */
    private void stopClinicalMessagePolling() {
        Log.d(DEBUG_TAG, "Message polling stopped.");

        isClinicalMessagePollingRequested = false;
        clinicalMessagePollingForEpisodeId = "";
        clinicalMessagePollingListener = null;
    }

    /**
     * Calls cancelWebService on each tracked patient request. The handlers in this class skip
     * their callbacks when a request reports WEBSERVICE_ERROR_CANCELLED.
     */
    public void cancelAllActivePatientRequests() {
        for (int i = 0; i < patientActiveWebServices.size(); i++) {
            patientActiveWebServices.get(i).cancelWebService();
        }
    }

    /**
     * Clinical counterpart: cancels every request in clinicalActiveWebServices.
     */
    public void cancelAllActiveClinicalRequests() {
        for (int i = 0; i < clinicalActiveWebServices.size(); i++) {
            clinicalActiveWebServices.get(i).cancelWebService();
        }
    }

    /**
     * Storage access methods
     */
    public boolean saveMessage(Message message) {
        // Returns whatever MessageRepository.save returns; the download and send paths call this
        // for each message they store.
        return MessageRepository.save(message);
    }

    /**
     * Count of stored messages for the episode, taken from MessageRepository across both channels.
     */
    private int getStoredMessageCount(String episodeId) {
        return MessageRepository.getMessagesCount(episodeId);
    }

    /**
     * Direct repository reads, used by getMessageArrayList for the chosen channel.
     */
    private List<Message> getStoredPatientMessages(String episodeId) {
        return (MessageRepository.getPatientMessages(episodeId));
    }

    private List<Message> getStoredClinicalMessages(String episodeId) {
        return (MessageRepository.getClinicalMessages(episodeId));
    }


    /**
     * Marks every stored message of the episode and channel read in one call; the context argument
     * is not used.
     */
    private void setMessagesRead(Context applicationContext, String episodeId, boolean isClinical) {
        MessageRepository.markAllMessagesRead(episodeId, isClinical);
    }

    /**
     * Counts unread messages for the episode off the calling thread and delivers the number
     * through the listener.
     */
    public void getUnreadMessageCountForEpisodeId(final String episodeId, final UnreadMessageCountListener unreadMessageCountListener) {
        Operation operation = new Operation<Integer>() {
            @Override
            public Integer performOperation() {
                return MessageRepository.getUnreadMessagesCountForEpisode(episodeId);
            }
        };

        PerformOperationTaskNew performOperationTaskNew = new PerformOperationTaskNew(operation, new PerformOperationTaskNew.OperationCompletionListener<Integer>() {
            @Override
            public void onComplete(Integer unreadMessageCount) {
                unreadMessageCountListener.onComplete(unreadMessageCount);
            }
        });
        performOperationTaskNew.executeTaskAsync();
    }

    /**
     * Synchronous overload: runs the same repository count on the calling thread.
     */
    public int getUnreadMessageCountForEpisodeId(String episodeId){
        return MessageRepository.getUnreadMessagesCountForEpisode(episodeId);
    }





    /*** UI related Methods ***/

    private String MESSAGE_TIME_FORMAT_SAME_DAY = "hh.mm a";
    /**
     * Patterns used by formatdateForMessages: the weekday name for messages 2 to 6 days old and a
     * day/month/year date for older ones.
     */
    private String MESSAGE_TIME_FORMAT_SAME_WEEK = "EEEE";
    private String MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK = "dd/MM/yyyy";
    private String YESTERDAY = "Yesterday";


    /**
     * Picks a label from the elapsed time. 0 whole days gives a clock time, 1 gives "Yesterday",
     * fewer than 7 gives the weekday name, and more gives the full date. Example: a message 30
     * hours old gives 108000000 / 86400000 = 1, so "Yesterday".
     */
    private String formatdateForMessages(Date messageDate) {
        Date currentDate = new Date();
        // Days are whole 24-hour spans, not calendar days: a message sent 23 hours ago still
        // counts as 0 and shows a clock time even if it was sent the previous evening.
        int days = daysBetween(messageDate.getTime(), currentDate.getTime());
        if (days == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(MESSAGE_TIME_FORMAT_SAME_DAY, Locale.getDefault());
            return dateFormat.format(messageDate);
        } else if (days == 1) {
            return YESTERDAY;
        } else {

            // Reached only when 2 or more days have passed; weeks stays 0 up to 6 whole days.
            int weeks = weeksBetween(messageDate.getTime(), currentDate.getTime());

            if (weeks == 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(MESSAGE_TIME_FORMAT_SAME_WEEK, Locale.getDefault());
                return dateFormat.format(messageDate);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat(MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK, Locale.getDefault());
                return dateFormat.format(messageDate);
            }
        }
    }

    /**
     * Summary texts shown in place of a body for messages that carry an attachment.
     */
    private String MESSAGE_STRING_AUDIO = "Attachment: 1 Audio";
    private String MESSAGE_STRING_VIDEO = "Attachment: 1 Video";
    private String MESSAGE_STRING_IMAGE = "Attachment: 1 Image";

    /**
     * Returns a summary line. Audio is checked first, then video, then images, then the text; the
     * first match wins. A message with only a PDF and no text gives null.
     */
    private String getMessageText(Message message) {
        if (message.getAudio() != null) {
            return MESSAGE_STRING_AUDIO;
        } else if (message.getVideo() != null) {
            return MESSAGE_STRING_VIDEO;
        } else if (message.getImages() != null) {
            return MESSAGE_STRING_IMAGE;
        } else if (message.getText() != null) {
            return message.getText();
        }

        return null;
    }

    /**
     * Whole weeks between two epoch-millisecond times. The divisor 604800000 still fits in an int.
     * Example: 13 days gives 1123200000 / 604800000 = 1.
     */
    private int weeksBetween(long a, long b) {
        return (int) ((b - a) / (7 * 24 * 60 * 60 * 1000));
    }

    /**
     * Whole days, truncated toward zero. Example: 47 hours gives 169200000 / 86400000 = 1. A time
     * later than d2 gives a negative or zero result.
     */
    private int daysBetween(long d1, long d2) {
        return (int) ((d2 - d1) / (1000 * 60 * 60 * 24));
    }

    /**
     * File name prefixes; each download appends the caller's timestamp, so downloads with
     * different timestamps get different names.
     */
    private String VIDEO_FILE_NAME = "Video";
    private String AUDIO_FILE_NAME = "Audio";
    private String PDF_FILE_NAME = "PDF";

    /**
     * Downloads a video with the session's authorization headers and passes the local path to the
     * listener. The audio and PDF variants below differ only in name prefix and media type.
     */
    public void fetchVideoFileUrl(String url, String timeStamp, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {
        // data transfer through headers
        BackgroundFileDownloader downloader = new BackgroundFileDownloader(managerContext,
                UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), url,
                VIDEO_FILE_NAME + timeStamp, Constants.MEDIA_TYPE_VIDEO);
        downloader.downFileFromServer(new BackgroundFileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String localPath) {
                messageManagerFileDownloadListener.onCompletion(localPath);
            }
        });
    }


    public void fetchAudioFileUrl(String url, String timeStamp, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {
        // data transfer through headers
        BackgroundFileDownloader downloader = new BackgroundFileDownloader(managerContext,
                UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), url,
                AUDIO_FILE_NAME + timeStamp, Constants.MEDIA_TYPE_AUDIO_MP3);
        downloader.downFileFromServer(new BackgroundFileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String localPath) {
                messageManagerFileDownloadListener.onCompletion(localPath);
            }
        });
    }

    public void fetchPDFFileUrl(String url, String timeStamp, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {
        // data transfer through headers
        BackgroundFileDownloader downloader = new BackgroundFileDownloader(managerContext,
                UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), url,
                PDF_FILE_NAME + timeStamp, Constants.MEDIA_TYPE_PDF);
        downloader.downFileFromServer(new BackgroundFileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String localPath) {
                messageManagerFileDownloadListener.onCompletion(localPath);
            }
        });
    }

    /**
     * Returns true when messages have not yet been fetched on this calendar day. A stored time of
     * 0 (the epoch) is taken to mean never fetched.
     */
    public boolean shouldFetchAllMessagesToday() {
        Date lastFetchDate = getLastMessagesDownloadDate();
        if (lastFetchDate.equals(new Date(0)))
            return true;

        Date today = new Date();

        // No locale is given, so the default locale and time zone apply. Formatting and then
        // parsing back moves both times to midnight, leaving only the dates to compare.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        String currentTodayDate = simpleDateFormat.format(today);
        String lastDownloadDate = simpleDateFormat.format(lastFetchDate);

        Log.d(DEBUG_TAG, "Last downloaded:" + lastDownloadDate + " today:" + currentTodayDate);

        try {
            // Example: a last fetch at 23:00 yesterday and a check at 01:00 today parse to
            // midnights one day apart, so date1.after(date2) is true. Two times on the same day
            // parse equal, which gives false.
            Date date1 = simpleDateFormat.parse(currentTodayDate);
            Date date2 = simpleDateFormat.parse(lastDownloadDate);
            if (date1.after(date2))
                return true;
            else {
                Log.d(DEBUG_TAG, "Messages already downloaded today");
                return false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only when parsing fails, which is treated as already fetched today.
        return false;
    }

    /**
     * Daily sweep over every episode of the current clinic and therapist. It requests one page of
     * each channel, and the results are stored by the download methods. The empty listeners mean
     * no further pages, no saved resume token and no callback to anyone.
     */
    public void fetchAllMessagesForToday() {
        // The fetch time is recorded before any request starts, so shouldFetchAllMessagesToday
        // returns false for the rest of the day even if these downloads fail.
        UsageDataManager.getSharedInstance().setLastMsgsDownloadedDate(new Date().getTime());

        // All stored resume tokens are cleared first, so the resumes read in the loop below are
        // whatever UsageDataManager returns once cleared.
        clearMessageResumes();

        EpisodeRepository episodeRepository = new EpisodeRepository(managerContext);
        // The clinic id comes from a new ClinicManager, not the shared clinicManager field.
        List<Episode> currentEpisodes = episodeRepository.getAllEpisodesOfSelectedClinic(new ClinicManager(managerContext).getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId());

        // Only the patient list is replaced here. The clinical downloads below are added to the
        // existing clinicalActiveWebServices list.
        patientActiveWebServices = new ArrayList<>();

        for (Episode episode : currentEpisodes)
        {
            //For Patient Messages
            String patientResume = UsageDataManager.getSharedInstance().getMessageResume(episode.getEpisodeId(), "patient");

            // The downloads run on getSharedInstance(), which after resetManager can be a
            // different object from this one.
            getSharedInstance().downloadPatientMessages(episode.getEpisodeId(), Constants.REQUEST_LIMIT_DEFAULT, patientResume, new TaskCompletedListener() {
                @Override
                public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {

                }
            });

            //For clinical messages
            String clinicalResume = UsageDataManager.getSharedInstance().getMessageResume(episode.getEpisodeId(), "clinical");

            getSharedInstance().downloadClinicalMessages(episode.getEpisodeId(), Constants.REQUEST_LIMIT_DEFAULT, clinicalResume, new TaskCompletedListener() {
                @Override
                public void completedTask(int task, Message message, MessageResponse messageResponse, AppError error) {

                }
            });

        }

    }

    /**
     * Removes every stored resume token through UsageDataManager, for both channels and all
     * episodes.
     */
    private void clearMessageResumes() {
        UsageDataManager.getSharedInstance().clearMessageResumes();
    }

    /**
     * Wraps the stored millisecond value in a Date; a stored 0 becomes the epoch, which
     * shouldFetchAllMessagesToday treats as never fetched.
     */
    private Date getLastMessagesDownloadDate() {
        long date = UsageDataManager.getSharedInstance().getLastMsgsDownloadedDate();
        return new Date(date);
    }

    /**
     * Associate held for other callers; nothing else in this class reads it.
     */
    private Associate associate;
    public Associate getAssociate() {
        return associate;
    }

    public void setAssociate(Associate associate) {
        this.associate = associate;
    }

    public List<Message> getStoredSystemMessages(String episodeID, String clinicId) {
        return MessageRepository.getSystemMessages(episodeID,clinicId);
    }

    /**
     * When true, both poll runnables skip their downloads but keep rescheduling, so polling
     * resumes on its own once this flag is cleared.
     */
    private boolean fetchingInitialMessages = false;
    public boolean isFetchingInitialMessages() {
        return fetchingInitialMessages;
    }

    public void setFetchingInitialMessages(boolean fetchingInitialMessages) {
        this.fetchingInitialMessages = fetchingInitialMessages;
    }

    /**
     * Flag stored for callers. The setter unboxes its Boolean argument, so passing null throws a
     * NullPointerException.
     */
    private boolean virtualVisitInProgress = false;
    public Boolean isVirtualVisitInProgress(){
        return virtualVisitInProgress;
    }
    public void setVirtualVisit(Boolean visitId){
        virtualVisitInProgress = visitId;
    }

    /**
     * Listener for unread-message fetches: onComplete gets the stored list, and onError is used
     * only by the cloud fetch.
     */
    public interface MessageFetchListener{ void onComplete(List<Message> messages);
        void onError(AppError appError);
    }

    /**
     * No-argument completion signal, used once the unread-message merge operation has finished.
     */
    public interface OperationCompleteListener{
        void onOperationCompleted();
    }

}//end of class
