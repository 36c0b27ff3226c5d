/*
 * Syncs the current clinic's preset messages from the server into the local database page by page,
 * then serves them from the database. getPresetMessagesFromServer picks the page size from whether
 * the local table is empty and fetches a page with the stored resume token. It saves that page on
 * a background task and, once the page is saved, either calls itself for the next page or loads
 * the local messages and reports onComplete. The shared singleton keeps the running record count,
 * the latest page and the page-size mode between these recursive calls, and the resume token lives
 * in preferences under "resumePresetMessages".
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.PresetMessage;
import com.talsadex.therapist.model.container.PresetContainer;
import com.talsadex.therapist.operation.SavePresetMessagesOperation;
import com.talsadex.therapist.repository.PresetMessageRepository;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.GetPresetMessagesWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PresetMessageManager {

    public interface PresetMessagesFetchListener {
        void onComplete();
        void onError(AppError appError);
    }

    private static PresetMessageManager sharedInstance;
    private Context context;
    /**
     * Holds the latest server page while syncing and is replaced by the local list once syncing
     * ends, so getPresetMessages returns the database copy only after onComplete.
     */
    private List<PresetMessage> presetMessages;
    PresetMessageRepository presetMessageRepository;
    /**
     * Accumulates across the recursive fetches of one sync and is reset to 0 only when the sync
     * ends normally, not on an error.
     */
    private int numberOfRecordsFetched;
    /**
     * True when the table was empty at the start of the current request, which selects the smaller
     * REQUEST_LIMIT_DEFAULT page size.
     */
    private boolean presetPartiallyFetched;

    public static PresetMessageManager getSharedInstance() {

        if(sharedInstance == null) {
            sharedInstance =  new PresetMessageManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
        }
        return sharedInstance;
    }

    /**
     * The context is set only by getSharedInstance, so an instance built directly here has no
     * context for preference reads.
     */
    public PresetMessageManager() {

        this.presetMessages = new ArrayList<>();
        this.presetPartiallyFetched = false;
        presetMessageRepository = new PresetMessageRepository();
    }

    public List<PresetMessage> getPresetMessages() {
        return presetMessages;
    }

    public void getPresetMessagesFromServer(final PresetMessagesFetchListener presetMessagesFetchListener) {

        // Re-evaluated on every call, so once a first page has been saved the table is no longer
        // empty and the follow-up request switches to the REQUEST_LIMIT_1000 page size.
        if (presetMessageRepository.isPresetMessageTableEmpty()) {
            presetPartiallyFetched = true;
        } else {
            presetPartiallyFetched = false;
        }

        HashMap<String, String> queryPathParams = new HashMap<>();
        queryPathParams.put("clinicId", PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Clinic"));

        GetPresetMessagesWebService getPresetMessageWebService = new GetPresetMessagesWebService(queryPathParams, buildQueryParams(), new WebServiceListener() {
            @Override
            public void onComplete(Object responseItem, AppError error) {
                if (error.getErrorCode() == 0) {
                    final PresetContainer presetContainer = (PresetContainer) responseItem;
                    // A missing container or message list ends here without calling either
                    // listener method.
                    presetMessages = presetContainer != null ? presetContainer.getPresetMessages() : null;
                    if(presetMessages != null) {
                        // Each page is written to the database before the record count is updated
                        // or the next request is sent, so the next request sees the saved rows.
                        savePresetMessageToDatabase(presetMessages, new EpisodeManager.OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                // A full page means more records may remain on the server
                                numberOfRecordsFetched = numberOfRecordsFetched + presetMessages.size();
                                // A full first page of 30 is followed by a request that uses the
                                // 1000 limit and starts again from the first record.
                                if (presetPartiallyFetched && numberOfRecordsFetched == Constants.REQUEST_LIMIT_DEFAULT) {
                                    saveResumeString("");
                                    getPresetMessagesFromServer(presetMessagesFetchListener);
                                    return;
                                }
                                // The count is cumulative, so once 1000 is reached any non-empty
                                // page fetches again. For example, 1000 then 200 continues, and
                                // the following empty page stops. A first page of fewer than 30
                                // stops at once.
                                if (numberOfRecordsFetched >= Constants.REQUEST_LIMIT_1000 && !presetMessages.isEmpty()) {
                                    // The server's resume token is stored so that buildQueryParams
                                    // sends it with the next request.
                                    saveResumeString(presetContainer.getResume());
                                    getPresetMessagesFromServer(presetMessagesFetchListener);
                                } else {
                                    // The count and resume token are cleared because the singleton
                                    // outlives this sync and the next sync must start over.
                                    numberOfRecordsFetched = 0;
                                    saveResumeString("");
                                    getLocalPresetMessages(presetMessagesFetchListener);
                                }
                            }
                        });
                    }
                } else {
                    // On a failed request the count and resume token are left as they are.
                    if(presetMessagesFetchListener != null) {
                        presetMessagesFetchListener.onError(error);
                    }
                }
            }
        });
        getPresetMessageWebService.execute();
    }

    private void saveResumeString(String resume) {
        PreferenceManager.getInstance().saveKeyValue(context, "resumePresetMessages", resume);
    }

    public void getLocalPresetMessages(PresetMessagesFetchListener presetMessagesFetchListener) {

        // Replaces presetMessages with the database rows for the clinic id stored under
        // IHH_Therapist_Current_Clinic, the same id used for the server request.
        presetMessages = presetMessageRepository.getLocalPresetMessages(PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Clinic"));
        if(presetMessagesFetchListener != null) {
            presetMessagesFetchListener.onComplete();
        }
    }

    private void savePresetMessageToDatabase(final List<PresetMessage> presetMessages, final EpisodeManager.OperationCompleteListener operationCompleteListener) {

        SavePresetMessagesOperation operation = new SavePresetMessagesOperation(context, presetMessageRepository, presetMessages);
        // The save runs asynchronously through executeTaskAsync, and this listener fires after the
        // operation completes.
        PerformOperationTaskNew.OperationCompletionListener<Void> operationCompletionListener = new PerformOperationTaskNew.OperationCompletionListener<Void>() {
            @Override
            public void onComplete(Void result) {
                if(operationCompleteListener != null) {
                    operationCompleteListener.onOperationCompleted();
                }
            }
        };
        PerformOperationTaskNew<Void> performOperationTask = new PerformOperationTaskNew<>(operation, operationCompletionListener);
        performOperationTask.executeTaskAsync();
    }

    private HashMap<String, String> buildQueryParams() {

        HashMap<String, String> queryParams = new HashMap<>();
        // The resume token comes from preferences and is sent even when none was saved, in which
        // case getValueForKey gives an empty string.
        queryParams.put("resume", PreferenceManager.getInstance().getValueForKey(context, "resumePresetMessages"));
        if (presetPartiallyFetched) {
            queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_DEFAULT));
        } else {
            queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        }
        return queryParams;
    }

    public static void resetManager() {
        sharedInstance = null;
    }
}
