/*
 * Fetches therapy exercises from the web service, stores them in the local ExerciseRepository, and
 * serves lists, searches and single exercises back out of that store. The three server list
 * fetches share one path: a web service call, then a SaveServerExercisesOperation run through
 * PerformOperationTaskNew, then a fresh read from ExerciseRepository handed to the caller's
 * ExerciseFetchListener. On success, callers therefore get the sorted local copy rather than the
 * raw response. Local reads are filtered by the current clinic group id from ClinicManager and
 * sorted by the option held in UsageDataManager. Deletion is split in two: deleteExercises goes to
 * the server and deleteExercisesFromDatabase removes local rows, and the caller decides when to
 * run each.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.ResistanceItemResource;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.UploadUrl;
import com.talsadex.therapist.model.container.ExerciseContainer;
import com.talsadex.therapist.operation.DeleteExerciseOperation;
import com.talsadex.therapist.operation.SaveServerExercisesOperation;
import com.talsadex.therapist.repository.ExerciseRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.ResistanceItemResourceRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.DeleteExerciseWebService;
import com.talsadex.therapist.webservice.GetExerciseByIdWebService;
import com.talsadex.therapist.webservice.GetExerciseClinicFilterWebService;
import com.talsadex.therapist.webservice.GetExerciseWebService;
import com.talsadex.therapist.webservice.PostExerciseWebService;

import java.util.HashMap;
import java.util.List;

/**
 * Exercise Manager
 */
public class ExerciseManager {
    /**
     * Used to build the repositories and the save operation, and to read resources when QueryStore
     * builds the sort query.
     */
    private Context context;
    private ExerciseRepository exerciseRepository;
    private PatientRepository patientRepository;

    private TagResourceRepository tagResourceRepository;
    private ResistanceItemResourceRepository resistanceItemResourceRepository;
    /**
     * Supplies the current clinic group id that local list and search queries are filtered by.
     */
    private ClinicManager clinicManager;
    private List<Exercise> exerciseList;
    private int numberOfRecordsFetched;

    /**
     * Each instance builds its own repositories and ClinicManager from the given context; nothing
     * here is shared between instances except what UsageDataManager and the repositories keep
     * themselves.
     */
    public ExerciseManager(Context context) {
        this.context = context;
        exerciseRepository = new ExerciseRepository(context);
        patientRepository = new PatientRepository(context);
        tagResourceRepository = new TagResourceRepository();
        resistanceItemResourceRepository = new ResistanceItemResourceRepository();
        clinicManager = new ClinicManager(context);
    }

    /**
     * Reads on the calling thread and reports through onComplete straight away; onError is never
     * called here. The query is limited to the therapist, the clinic and the current clinic group,
     * and QueryStore turns UsageDataManager's saved sort option into the query. With a null
     * listener the result is simply dropped.
     */
    public void getExercisesFromDatabase(String therapistId, String clinicId, final ExerciseFetchListener exerciseFetchListener) {
        List<Exercise> exerciseList = exerciseRepository.getLocalExercises(therapistId, clinicId, clinicManager.getCurrentClinicGroupResourceId(), QueryStore.getExerciseQuery(UsageDataManager.getSharedInstance().getExerciseSortOption(), context.getResources()));
        if(exerciseFetchListener != null) {
            exerciseFetchListener.onComplete(exerciseList);
        }
    }

    /**
     * exercisePutListener must be non-null: on success it is called with the response cast to
     * Exercise, and on an error code other than 0 the AppError goes to onError.
     */
    public void updateExercise(String exerciseId, Exercise exercise, final ExercisePutListener exercisePutListener) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("exerciseId", exerciseId);
        PostExerciseWebService postExerciseWebService = new PostExerciseWebService(exercise, new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError e) {
                // Testing for null first lets a response that carries no AppError at all count as
                // success.
                if (e != null && e.getErrorCode() != 0) {
                    exercisePutListener.onError(e);
                } else {
                    exercisePutListener.onComplete((Exercise) o);
                }
            }
        });
        // The result reaches the caller only through the listener above; this method returns
        // nothing.
        postExerciseWebService.execute();
    }

    /**
     * Requests exercises for the therapist and clinic, passing the stored resume token and the
     * request limit. It then saves the response locally and answers from the database.
     */
    public void getExercisesFromServer(final String therapistId, final String clinicId, final ExerciseFetchListener exerciseFetchListener) {
        GetExerciseWebService getExerciseWebService = new GetExerciseWebService(buildQueryParams(therapistId, clinicId), new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError e) {
                // The AppError must be non-null here because its code is read directly; code 0
                // marks success.
                if (e.getErrorCode() == 0) {
                    ExerciseContainer exerciseContainer = (ExerciseContainer) o;
                    if (exerciseContainer != null && exerciseContainer.getExercises() != null) {
                        // The database read waits for the save operation's completion callback, so
                        // the listener sees the rows just saved rather than the state before this
                        // fetch.
                        saveExerciseToTheDatabase(exerciseContainer, therapistId, clinicId, new OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                getExercisesFromDatabase(therapistId, clinicId, exerciseFetchListener);
                            }
                        });
                    } else {
                        // A success code with no container or no exercise list still goes to
                        // onError, with the same AppError whose code is 0. A listener can't tell
                        // this case from a failure by the code alone.
                        if(exerciseFetchListener != null) {
                            exerciseFetchListener.onError(e);
                        }
                    }
                } else {
                    if(exerciseFetchListener != null) {
                        exerciseFetchListener.onError(e);
                    }
                }
            }
        });
        getExerciseWebService.execute();
    }

    /**
     * This method gets the exercises from the server with the 'My Clinic' filter (complete = true).
     */
    public void getExercisesFromServerWithMyClinicFilter(final String therapistId, final String clinicId, final ExerciseFetchListener exerciseFetchListener) {
        // Follows the same save-then-read flow as getExercisesFromServer. Here the clinic id goes
        // in the path and the query asks for complete exercises only; therapistId is not sent and
        // is used only to save and read back locally.
        GetExerciseClinicFilterWebService filterWebService = new GetExerciseClinicFilterWebService(buildPathParamsWithFilter(clinicId), buildQueryParamsWithFilter(therapistId, clinicId), new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError e) {
                if (e.getErrorCode() == 0) {
                    ExerciseContainer exerciseContainer = (ExerciseContainer) o;
                    if (exerciseContainer != null && exerciseContainer.getExercises() != null) {
                        saveExerciseToTheDatabase(exerciseContainer, therapistId, clinicId, new OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                getExercisesFromDatabase(therapistId, clinicId, exerciseFetchListener);
                            }
                        });
                    } else {
                        if(exerciseFetchListener != null) {
                            exerciseFetchListener.onError(e);
                        }
                    }
                } else {
                    if(exerciseFetchListener != null) {
                        exerciseFetchListener.onError(e);
                    }
                }
            }
        });
        filterWebService.execute();
    }

    /**
     * This method gets the exercises from the server with the 'My Clinic Group' filter (complete = true, private = false).
     */
    public void getExercisesFromServerWithMyClinicGroupFilter(final String therapistId, final String clinicId, String clinicGroupId, final ExerciseFetchListener exerciseFetchListener) {
        // The clinic id still fills the path, while clinicGroupId is sent as a query parameter
        // with complete=true and private=false. Results are saved and read back under therapistId
        // and clinicId, not under the group id.
        GetExerciseClinicFilterWebService filterWebService = new GetExerciseClinicFilterWebService(buildPathParamsWithFilter(clinicId), buildQueryParamsWithMyClinicGroupFilter(clinicGroupId), new WebServiceListener() {
            @Override
            public void onComplete(Object o, AppError e) {
                if (e.getErrorCode() == 0) {
                    ExerciseContainer exerciseContainer = (ExerciseContainer) o;
                    if (exerciseContainer != null && exerciseContainer.getExercises() != null) {
                        saveExerciseToTheDatabase(exerciseContainer, therapistId, clinicId, new OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                getExercisesFromDatabase(therapistId, clinicId, exerciseFetchListener);
                            }
                        });
                    } else {
                        if(exerciseFetchListener != null) {
                            exerciseFetchListener.onError(e);
                        }
                    }
                } else {
                    if(exerciseFetchListener != null) {
                        exerciseFetchListener.onError(e);
                    }
                }
            }
        });
        filterWebService.execute();
    }

    /**
     * Runs the same filtered, sorted local query as getExercisesFromDatabase, with the search text
     * added; the matching itself happens in ExerciseRepository. It makes no server call and only
     * ever calls onComplete.
     */
    public void searchExercises(String text, String therapistId, String clinicId, ExerciseFetchListener exerciseFetchListener) {
        List<Exercise> exercisesSearchList = exerciseRepository.getSearchLocalExercises(text, therapistId, clinicId, clinicManager.getCurrentClinicGroupResourceId(), QueryStore.getExerciseQuery(UsageDataManager.getSharedInstance().getExerciseSortOption(), context.getResources()));
        if(exerciseFetchListener != null) {
            exerciseFetchListener.onComplete(exercisesSearchList);
        }
    }

    /**
     * Makes only the web request; this method doesn't touch ExerciseRepository, so local removal
     * goes through deleteExercisesFromDatabase.
     */
    public void deleteExercises(List<Exercise> exercises, final WebExerciseDeleteListener webExerciseDeleteListener) {
        DeleteExerciseWebService deleteExerciseWebService = new DeleteExerciseWebService(exercises, new DeleteExerciseWebService.DeleteExerciseWebServiceListener() {
            // Only this three-argument callback reaches the caller, passing the exercise it
            // concerns with its AppError, so a listener can match each result to an exercise; the
            // two-argument callback below is left empty.
            @Override
            public void onComplete(Exercise exercise, Object o, AppError appError) {
                if (webExerciseDeleteListener != null) {
                    webExerciseDeleteListener.onComplete(exercise, appError);
                }
            }

            @Override
            public void onComplete(Object o, AppError appError) {
            }
        });
        deleteExerciseWebService.execute();
    }

    /**
     * Removes the exercises from the local store through DeleteExerciseOperation, run by
     * PerformOperationTaskNew, with no web request. The optional listener is called once the
     * operation reports completion.
     */
    public void deleteExercisesFromDatabase(List<Exercise> exercises, final DeleteCompletionListener deleteCompletionListener) {
        DeleteExerciseOperation deleteExerciseOperation = new DeleteExerciseOperation(exercises, exerciseRepository);
        PerformOperationTaskNew<Void> performOperationTask = new PerformOperationTaskNew<>(deleteExerciseOperation, new PerformOperationTaskNew.OperationCompletionListener<Void>() {
            @Override
            public void onComplete(Void result) {
                if (deleteCompletionListener != null) {
                    deleteCompletionListener.onComplete();
                }
            }
        });
        performOperationTask.executeTaskAsync();
    }

    /**
     * Sends copy as the string "true" or "false". The caller's listener receives the raw result
     * and AppError unchanged, and nothing is saved locally.
     */
    public void fetchExerciseById(String exerciseId, boolean copy, WebServiceListener webServiceListener) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("copy", String.valueOf(copy));

        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("exerciseId", exerciseId);

        GetExerciseByIdWebService getExerciseByIdWebService = new GetExerciseByIdWebService(queryParams, pathParams, webServiceListener);
        getExerciseByIdWebService.execute();
    }

    /**
     * This method returns the exercise by exerciseId from the database.
     *
     * @return exercise
     */
    public Exercise getExerciseFromDatabaseById(String exerciseId) {
        return exerciseRepository.getExercise(exerciseId);
    }

    /**
     * This method saves the list of exercise in Database.
     *
     * @param exerciseContainer : container to save.
     * @param therapistId : therapistId
     * @param clinicId : clinicId
     * @param operationCompleteListener : operationCompleteListener
     */
    void saveExerciseToTheDatabase(ExerciseContainer exerciseContainer, String therapistId, String clinicId, final OperationCompleteListener operationCompleteListener) {
        // The operation gets this manager's own repository, so it writes to the same store that
        // getExercisesFromDatabase reads afterwards.
        SaveServerExercisesOperation saveServerExercisesOperation = new SaveServerExercisesOperation(context, exerciseContainer, therapistId, clinicId, exerciseRepository);

        PerformOperationTaskNew<Void> performOperationTask = new  PerformOperationTaskNew<>(saveServerExercisesOperation, new PerformOperationTaskNew.OperationCompletionListener<Void>() {
            @Override
            public void onComplete(Void result) {
                // With a null listener the save still runs, but nobody is told when it finishes.
                if (operationCompleteListener != null) {
                    operationCompleteListener.onOperationCompleted();
                }
            }
        });
        performOperationTask.executeTaskAsync();
    }

    /**
     * Reconciles the server list with the local one on the calling thread, then reports through
     * getExercisesFromDatabase. Example: local ids {A, B} and server ids {B, C} leave A saved as
     * archived, while B and C are saved with the server's values.
     */
    private void saveExercisesToDatabase(ExerciseContainer exerciseContainer,
                                         String therapistId,
                                         String clinicId,
                                         final ExerciseFetchListener exerciseFetchListener) {
        //---Save new exercises and update existing
        List<Exercise> exercises = exerciseContainer.getExercises();

        List<Exercise> localExercises = exerciseRepository.getLocalExercises(therapistId, clinicId, clinicManager.getCurrentClinicGroupResourceId(),QueryStore.getExerciseQuery(UsageDataManager.getSharedInstance().getExerciseSortOption(), context.getResources()));
        // Each local exercise is compared by exerciseId against every server exercise, so the work
        // grows as local count times server count. Server exercise ids must be non-null, since
        // equals is called on them.
        for (Exercise localExercise : localExercises) {
            boolean exerciseFound = false;
            for (int i = 0; i < exercises.size(); i++) {
                if (exercises.get(i).getExerciseId().equals(localExercise.getExerciseId())) {
                    exerciseFound = true;
                    break;
                }
            }
            if (!exerciseFound) {
                //--
                // This exercise is in our local list but not in the new data, so archive it
                //--
                archiveExercise(localExercise);
            }
        }

        for (int i = 0; i < exercises.size(); i++) {
            Exercise exercise = exercises.get(i);
            // Author and clinic must be present, because their ids are copied into flat fields
            // before saving; patient is optional.
            exercise.setAuthorId(exercise.getAuthor().getTherapistId());
            exercise.setClinicId(exercise.getClinic().getId());
            if (exercise.getPatient() != null)
                exercise.setPatientId(exercise.getPatient().getId());
            if (exercise.getParentExercise() != null) {
                //--
                // save the exercise before we save the 'This' exercise
                // otherwise the relation doesn't get created.
                //--
                exerciseRepository.saveParentExercise(exercise.getParentExercise());
            }
            // Tags and the resistance item go to their own repositories before the exercise row is
            // written.
            saveTags(exercise);
            //--Saving resistance item to the database.
            if(exercise.getResistanceItem() != null) {
                saveResistanceItemResource(exercise.getResistanceItem());
            }
            exerciseRepository.saveExercise(exercise);

        }
        //--
        // get the values from the db and return to interested parties
        //--
        getExercisesFromDatabase(therapistId, clinicId, exerciseFetchListener);
    }


    /**
     * Skips a null or empty tag list; otherwise each tag is saved on its own through
     * TagResourceRepository.
     */
    public void saveTags(Exercise exercise) {
        if (exercise.getTags() != null && exercise.getTags().size() > 0) {
            for(TagResource tagResource : exercise.getTags()) {
                saveTagResource(tagResource);
            }
        }
    }

    private void saveTagResource(TagResource tagResource) {
        tagResourceRepository.saveTagResource(tagResource);
    }

    public void saveResistanceItemResource(ResistanceItemResource resistanceItemResource) {
        resistanceItemResourceRepository.saveResistanceItemResource(resistanceItemResource);
    }

    /**
     * Marks the exercise archived and stores it with the same parent, tag and resistance steps as
     * a normal save, so it stays in the store rather than being removed. Unlike the save loop, it
     * leaves the author and clinic ids as they already are on the object.
     */
    public void archiveExercise(Exercise exercise) {
        exercise.setArchived(true);
        if (exercise.getPatient() != null) {
            exercise.setPatientId(exercise.getPatient().getId());
        }
        if (exercise.getParentExercise() != null) {
            //--
            // save the exercise before we save the 'This' exercise
            // otherwise the relation doesn't get created.
            //--
            exerciseRepository.saveParentExercise(exercise.getParentExercise());
        }
        saveTags(exercise);
        //--Saving resistance item to the database.
        if(exercise.getResistanceItem() != null) {
            saveResistanceItemResource(exercise.getResistanceItem());
        }
        exerciseRepository.saveExercise(exercise);
    }


    // persist exercise resume string
    private void saveResumeString(String resume) {
        // Writes the token that buildQueryParams later reads back and sends as the resume
        // parameter.
        PreferenceManager.getInstance().saveKeyValue(context, "resumeExercises", resume);
    }

    // build the path parameter map
    private HashMap<String, String> buildPathParams(String oldestEpisode, String resource) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("exerciseId", oldestEpisode);
        pathParams.put("name", resource);
        return pathParams;
    }

    // build the path parameter map for my clinic filter
    private HashMap<String, String> buildPathParamsWithFilter(String clinicId) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicId);
        return pathParams;
    }

    // build query param map
    private HashMap<String, String> buildQueryParams(String therapistId, String clinicId) {
        HashMap<String, String> queryParams = new HashMap<>();
        // The token is read from preferences on every plain server fetch, so a value saved earlier
        // goes out with each request.
        queryParams.put("resume", PreferenceManager.getInstance().getValueForKey(context, "resumeExercises"));

        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        queryParams.put("clinicId", clinicId);
        queryParams.put("therapistId", therapistId);
        return queryParams;
    }

    // build query param map for my clinic filter.
    private HashMap<String, String> buildQueryParamsWithFilter(String therapistId, String clinicId) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        queryParams.put("clinicId", clinicId);
        queryParams.put("complete",String.valueOf(true));
        return queryParams;
    }

    // build query param map for my clinicGroup filter.
    private HashMap<String, String> buildQueryParamsWithMyClinicGroupFilter(String clinicId) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        // The argument, which getExercisesFromServerWithMyClinicGroupFilter fills with the clinic
        // group id, is sent under clinicGroupId. private=false is what sets this query apart from
        // the My Clinic one.
        queryParams.put("clinicGroupId", clinicId);
        queryParams.put("complete",String.valueOf(true));
        queryParams.put("private",String.valueOf(false));
        return queryParams;
    }

    /**
     * Name and title must be non-null, since length() is read from them directly. In effect, a
     * report-only exercise needs a name and title of at least 3 characters plus either stills or
     * an overview video. Any other exercise needs name, title, at least one non-empty video and at
     * least one still, whether or not an announcement is set. Example: name "Squat" with title
     * "Sq" fails in every branch, because the title has only 2 characters.
     */
    public boolean isExerciseValid(Exercise newExercise) {
        boolean nameOK = newExercise.getName().length() >= 3;
        boolean titleOK = newExercise.getTitle().length() >= 3;
        boolean overviewVideoOK = (newExercise.getOverviewVideo() != null) && (!newExercise.getOverviewVideo().equals(""));
        boolean exerciseVideoOK = (newExercise.getExerciseVideo() != null) && (!newExercise.getExerciseVideo().equals(""));
        boolean videosOK = overviewVideoOK || exerciseVideoOK;
        // Stills is an array, so emptiness is checked through its length, and null counts as
        // having no stills.
        boolean stillsOK = (newExercise.getStills() != null) && (newExercise.getStills().length > 0);
        boolean announcementOK = (newExercise.getAnnouncement() != null) && (!newExercise.getAnnouncement().equals(""));
        if (newExercise.isReportOnly()&&(nameOK && titleOK && stillsOK)) {
            return true;
        } else if (newExercise.isReportOnly() && (nameOK && titleOK && overviewVideoOK)) {
            return true;
        } else if (!newExercise.isReportOnly() && (nameOK && titleOK && videosOK && stillsOK && announcementOK))  {
            return true;
        } else {
            return nameOK && titleOK && videosOK && stillsOK;
        }
    }

    /**
     * onComplete always carries a list read from the local store; onError carries the AppError
     * from the web call.
     */
    public interface ExerciseFetchListener {
        public void onComplete(List<Exercise> exerciseList);
        void onError(AppError error);
    }

    public interface ExerciseMediaPutListener {
        public void onComplete(UploadUrl uploadUrl);
        void onError(AppError error);
    }

    public interface ExercisePutListener {
        public void onComplete(Exercise exercise);
        void onError(AppError error);
    }

    /**
     * Called from the per-exercise delete callback, with the exercise the result concerns.
     */
    public interface WebExerciseDeleteListener {
        public void onComplete(Exercise exercise, AppError error);
    }

    public interface DeleteCompletionListener {
        public void onComplete();
    }

    /**
     * Signals that the save operation has finished; it carries no result, so callers read the
     * database again.
     */
    public interface OperationCompleteListener {
        public void onOperationCompleted();
    }

}
