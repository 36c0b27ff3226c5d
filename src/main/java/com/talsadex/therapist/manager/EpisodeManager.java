/*
 * Keeps the local episode store in step with the server and serves episode lists to the patient
 * screens. Cloud fetches request the episodes endpoint page by page and hand each page to a
 * background save operation. When paging ends, they read the list back from the local repository
 * through the same local getters that screens call directly. Local reads pick a repository query
 * from the stored sort, filter and care-group options, may re-sort in memory, narrow by the care
 * groups cached by getCareGroupsFromServer, and drop paper-only patients. Writes store an
 * episode's related records before the episode row, and a PUT that meets an update conflict is
 * retried after merging the server copy.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.CareGroup;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.CustomAttribute;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeOfCareType;
import com.talsadex.therapist.model.EpisodeWorkflow;
import com.talsadex.therapist.model.Measure;
import com.talsadex.therapist.model.MeasureSummary;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.PrescriptionResource;
import com.talsadex.therapist.model.Preset;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.model.container.CareGroupContainer;
import com.talsadex.therapist.model.container.EpisodeContainer;
import com.talsadex.therapist.operation.SaveEpisodesOperation;
import com.talsadex.therapist.operation.SearchEpisodeOperation;
import com.talsadex.therapist.repository.AssociateRepository;
import com.talsadex.therapist.repository.CareGroupRepository;
import com.talsadex.therapist.repository.ClinicGroupResourceRepository;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.CustomAttributeRepository;
import com.talsadex.therapist.repository.EpisodeOfCareTypeRepository;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.EpisodeWorkflowRepository;
import com.talsadex.therapist.repository.MeasureRepository;
import com.talsadex.therapist.repository.MeasureSummaryRepository;
import com.talsadex.therapist.repository.MeasureSummaryValueRepository;
import com.talsadex.therapist.repository.MetricsRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.PrescriptionResourceRepository;
import com.talsadex.therapist.repository.PresetRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.GetAssociateByClinicProfessional;
import com.talsadex.therapist.webservice.GetCareGroupsWebService;
import com.talsadex.therapist.webservice.GetEpisodeByIdWebService;
import com.talsadex.therapist.webservice.GetEpisodesWebService;
import com.talsadex.therapist.webservice.PutEpisodeOfCareWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance holds its own repositories, paging flags, running count and cached care groups, so
 * two instances do not see each other's state.
 */
public class EpisodeManager {

    private Context context;
    private EpisodeRepository episodeRepository;
    private MetricsRepository metricsRepository;
    private PatientRepository patientRepository;
    private PersonRepository personRepository;
    private ClinicManager clinicManager;
    private ClinicRepository clinicRepository;
    private TagResourceRepository tagResourceRepository;
    private ClinicGroupResourceRepository clinicGroupResourceRepository;
    private TherapistRepository therapistRepository;
    private AssociateRepository associateRepository;
    private CareGroupRepository careGroupRepository;
    /**
     * Care groups from the last successful getCareGroupsFromServer call. It starts empty, and
     * while it is empty the patients-tab care-group narrowing is skipped.
     */
    private List<CareGroup> careGroupList;
    /**
     * True while the first, smaller page is being requested. It is set from whether the episode
     * table is empty when a cloud fetch starts, and buildQueryParams reads it to pick the page
     * limit.
     */
    private boolean episodesPartiallyFetched = false;
    /**
     * Running total of episodes saved across the pages of one cloud fetch. It grows after each
     * saved page and is reset to 0 only when paging finishes, so its value decides whether another
     * page is requested.
     */
    private int numberOfRecordsFetched;
    /**
     * Set when a patients-tab fetch starts on an empty table and cleared once that paging
     * finishes; callers read it through isShowProgressLoader.
     */
    private boolean showProgressLoader = false;


    /**
     * Builds every repository once; only the episode, metrics and patient repositories and the
     * ClinicManager receive the context.
     */
    public EpisodeManager(Context context) {
        this.context = context;
        episodeRepository = new EpisodeRepository(context);
        metricsRepository = new MetricsRepository(context);
        patientRepository = new PatientRepository(context);
        personRepository = new PersonRepository();
        clinicManager = new ClinicManager(context);
        clinicRepository = new ClinicRepository();
        tagResourceRepository = new TagResourceRepository();
        clinicGroupResourceRepository = new ClinicGroupResourceRepository();
        therapistRepository = new TherapistRepository();
        associateRepository = new AssociateRepository();
        careGroupRepository = new CareGroupRepository();
        careGroupList = new ArrayList<>();
    }


    /**
     * Signals that a background save finished; it carries no result or error.
     */
    public interface OperationCompleteListener {
        void onOperationCompleted();
    }

    /**
     * Used by the search methods; the local and cloud getters take the PatientsFragment listener
     * type instead.
     */
    public interface EpisodeFetchListener {
        void onComplete(List<Episode> episodes);

        void onError(AppError error);
    }

    public interface AssociateFetchListener {
        void onComplete(Associate associate);
        void onError(AppError error);
    }

    /**
     * On success, onComplete receives the same list object that is cached in careGroupList.
     */
    public interface CareGroupsFetchListener {
        void onComplete(List<CareGroup> careGroups);
        void onError(AppError error);
    }

    /**
     * Reads synchronously from the local store and calls the listener on the calling thread. With
     * isSort false, the onTrack filter picks the default query and the sort option is ignored.
     * With isSort true, associates get their own episodes sorted in memory by name, regardless of
     * clinicId, while others get the query built from the stored sort option.
     */
    public void getLocalEpisodes(String clinicId, boolean isSort, Boolean onTrack, PatientsFragment.EpisodeFetchListener episodeFetchListener) {

        // The QueryStore is bound to this clinic and the current therapist, so each query it
        // builds is scoped to both.
        QueryStore queryStore = new QueryStore(clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId());
        String sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();
        List<Episode> episodes = null;

        if (isSort) {

            if (AssociateUtil.isAssociate()) {
                String therapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();
                List<Episode> result = sortAssociateEpisodes(episodeRepository.getEpisodesForAssociate(therapistId));
                episodes = result;
            } else {
                // The query is still built with the composite option, and the rows it returns are
                // then reordered in memory by sortEpisodesOnComposite.
                if (isCompositeSortOption(sortOption)) {
                    List<Episode> result = sortEpisodesOnComposite(episodeRepository.getSortedEpisodes(queryStore.getEpisodeQuery(sortOption, context.getResources())));
                    episodes = result;
                } else {
                    episodes = episodeRepository.getSortedEpisodes(queryStore.getEpisodeQuery(sortOption, context.getResources()));
                }
            }

        } else {

            episodes = episodeRepository.getSortedEpisodes(queryStore.getDefaultQuery(onTrack));

        }

        if (episodeFetchListener != null) {
            // Paper-only filtering runs last, after any sorting, and keeps the sorted order.
            episodeFetchListener.onComplete(filterOutPaperOnlyPatients(episodes));
        }
    }

    /**
     * Same three routes as getLocalEpisodes, but the non-associate query also takes the stored
     * filter and care-group options.
     */
    public void getLocalEpisodesForPatientsTab(String clinicId, boolean isSort, Boolean onTrack, PatientsFragment.EpisodeFetchListener episodeFetchListener) {
        QueryStore queryStore = new QueryStore(clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId());
        String sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();
        String careGroupOption = UsageDataManager.getSharedInstance().getEpisodeCareGroupOption();
        String filterOption = UsageDataManager.getSharedInstance().getEpisodeFilterOption();

        List<Episode> episodes = null;

        if (isSort) {

            if (AssociateUtil.isAssociate()) {
                String therapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();
                List<Episode> result = sortAssociateEpisodes(episodeRepository.getEpisodesForAssociate(therapistId));
                episodes = result;
            } else {
                if (isCompositeSortOption(sortOption)) {
                    List<Episode> result = sortEpisodesOnComposite(episodeRepository.getSortedEpisodes(queryStore.getEpisodeQueryForPatientTab(filterOption, careGroupOption, sortOption, context.getResources())));
                    episodes = result;
                } else {
                    episodes = episodeRepository.getSortedEpisodes(queryStore.getEpisodeQueryForPatientTab(filterOption, careGroupOption, sortOption, context.getResources()));
                }
                // Narrowing applies only when a specific group is chosen and the groups have been
                // loaded. It runs after the composite sort and keeps that order; for associates
                // and unsorted reads the care-group option has no effect here.
                if (careGroupOption != null && !careGroupOption.contentEquals(context.getResources().getString(R.string.care_Group_all))) {
                    if (careGroupList != null && !careGroupList.isEmpty()) {
                        episodes = filterEpisodeForCareGroups(careGroupOption, episodes);
                    }
                }
            }

        } else {

            episodes = episodeRepository.getSortedEpisodes(queryStore.getDefaultQuery(onTrack));

        }

        if (episodeFetchListener != null) {
            episodeFetchListener.onComplete(filterOutPaperOnlyPatients(episodes));
        }
    }

    /**
     * Keeps, in input order, the episodes that list a care group whose id matches the id looked up
     * for the given name; episodes with a null or empty care-group list are dropped. Example: with
     * careGroupList holding a group named North with id g1, an episode with groups [g1, g4] is
     * kept and one with [g4] is not.
     */
    public List<Episode> filterEpisodeForCareGroups(String currentCareGroup, List<Episode> episodes) {

        List<Episode> filterEpisodes = new ArrayList<>();
        // The name is resolved to an id through careGroupList, so the result depends on that list
        // having been loaded.
        String careGroupId = getCareGroupIdFromCareGroupName(currentCareGroup);
        for (Episode episode : episodes) {
            if (episode.getCareGroups() != null && episode.getCareGroups().size() > 0) {
                for (CareGroup careGroup : episode.getCareGroups()) {
                    if (careGroup.getCareGroupId() != null && careGroup.getCareGroupId().contentEquals(careGroupId)) {
                        filterEpisodes.add(episode);
                    }
                }
            }
        }

        return filterEpisodes;
    }

    /**
     * Linear search by exact name in which the first match wins; an empty string is returned when
     * the list is empty or no name matches. currentCareGroup must be non-null, as contentEquals is
     * called on it.
     */
    private String getCareGroupIdFromCareGroupName(String currentCareGroup) {
        if (careGroupList != null && careGroupList.size() > 0) {
            for (CareGroup careGroup : careGroupList) {
                if (currentCareGroup.contentEquals(careGroup.getName())) {
                    return careGroup.getCareGroupId();
                }

            }

        }

        return "";
    }

    /**
     * Exact, case-sensitive match against the two composite options from PatientsManager;
     * sortOption must be non-null because equals is called on it.
     */
    public boolean isCompositeSortOption(String sortOption) {
        if (sortOption.equals(PatientsManager.getSharedInstance().getCompositeSortOptionLoHi()) || sortOption.equals(PatientsManager.getSharedInstance().getCompositeSortOptionHiLo()))
            return true;
        else
            return false;
    }

    /**
     * Fetches the clinic's active, not ended episodes page by page, saving each page before
     * deciding on the next request. The listener hears only from the final local read or from an
     * error. Each further page re-enters this method, so the flags and the count on the instance
     * carry state from one page to the next.
     */
    public void getEpisodesFromCloud(String clinicId, boolean isSort, Boolean onTrack, PatientsFragment.EpisodeFetchListener episodeFetchListener) {

        // This must run before buildQueryParams below, since the flag picks the page limit: an
        // empty table starts with REQUEST_EPISODE_LIMIT, otherwise REQUEST_LIMIT_1000 is used.
        if (episodeRepository.isEpisodeTableEmpty()) {
            episodesPartiallyFetched = true;
        } else {
            episodesPartiallyFetched = false;
        }
        // buildQueryParams runs here and reads the stored resume token, so whatever
        // saveResumeString stored before this call is what the request carries.
        GetEpisodesWebService getEpisodesWebService = new GetEpisodesWebService(buildPathParams(clinicId), buildQueryParams(), new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {

                // The error object is read on every response, so the service has to pass a
                // non-null AppError even on success; code 0 means success.
                if (error.getErrorCode() == 0) {
                    final EpisodeContainer episodeContainer = (EpisodeContainer) response;
                    final List<Episode> episodes = (episodeContainer != null) ? episodeContainer.getEpisodes() : null;
                    // A response without a container or an episode list is reported through
                    // onError with this same error object, whose code is 0 here.
                    if (episodes != null) {
                        saveEpisodesToDatabase(episodes, new OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                // This runs only after the page is stored, so the next request or
                                // the final local read sees these rows.
                                numberOfRecordsFetched = numberOfRecordsFetched + episodes.size();
                                // A full first page of 20 is followed by a request that uses the
                                // 1000 limit and starts again from the first record.
                                if (episodesPartiallyFetched && numberOfRecordsFetched == Constants.REQUEST_EPISODE_LIMIT) {
                                    // Clearing the flag makes the next buildQueryParams use
                                    // REQUEST_LIMIT_1000, and the empty resume restarts from the
                                    // first record. The count is not cleared, so the next page's
                                    // size is added on top of this page's.
                                    episodesPartiallyFetched = false;
                                    saveResumeString("");
                                    // The return stops this callback from also running the checks
                                    // below for the same page.
                                    getEpisodesFromCloud(clinicId, isSort, onTrack, episodeFetchListener);
                                    return;
                                }
                                // The running total is tested, not the page size, so once it
                                // reaches REQUEST_LIMIT_1000 every non-empty page asks for
                                // another. With that limit as L: a first page shorter than L goes
                                // straight to the local read, while pages of L, L and then a
                                // shorter one keep fetching. Only an empty page then ends the
                                // loop.
                                if (numberOfRecordsFetched >= Constants.REQUEST_LIMIT_1000 && !episodes.isEmpty()) {
                                    // The resume token returned with this page is stored so the
                                    // next request continues after it.
                                    saveResumeString(episodeContainer.getResume());
                                    getEpisodesFromCloud(clinicId, isSort, onTrack, episodeFetchListener);
                                } else {
                                    // End of paging: the count and resume token are reset so the
                                    // next cloud fetch starts from the first record. The listener
                                    // then gets the full local list rather than the downloaded
                                    // pages.
                                    numberOfRecordsFetched = 0;
                                    saveResumeString("");
                                    getLocalEpisodes(clinicId, isSort, onTrack, episodeFetchListener);
                                }
                            }
                        });
                    } else {
                        if (episodeFetchListener != null) {
                            episodeFetchListener.onError(error);
                        }
                    }
                } else {
                    if (episodeFetchListener != null) {
                        episodeFetchListener.onError(error);
                    }
                }

            }
        });

        // Returns at once; everything above runs later in the web service callback.
        getEpisodesWebService.execute();

    }

    /**
     * Patients-tab variant: on an empty table it shows the first small page from the local store
     * right away and keeps fetching behind it. showProgressLoader tells the screen whether more is
     * still coming.
     */
    public void getEpisodesFromCloudForPatientTab(String clinicId, boolean isSort, Boolean onTrack, PatientsFragment.EpisodeFetchListener episodeFetchListener) {

        if (episodeRepository.isEpisodeTableEmpty()) {
            episodesPartiallyFetched = true;
            // Only a start on an empty table turns the loader on; a fetch on a populated table
            // leaves it as it was.
            showProgressLoader = true;
        } else {
            episodesPartiallyFetched = false;
        }
        GetEpisodesWebService getEpisodesWebService = new GetEpisodesWebService(buildPathParams(clinicId), buildQueryParams(), new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {

                if (error.getErrorCode() == 0) {
                    final EpisodeContainer episodeContainer = (EpisodeContainer) response;
                    final List<Episode> episodes = (episodeContainer != null) ? episodeContainer.getEpisodes() : null;
                    if (episodes != null) {
                        saveEpisodesToDatabase(episodes, new OperationCompleteListener() {
                            @Override
                            public void onOperationCompleted() {
                                numberOfRecordsFetched = numberOfRecordsFetched + episodes.size();
                                // Taken only for the first small page. With REQUEST_EPISODE_LIMIT
                                // as E, a first page of fewer than E episodes is the whole data
                                // set, so the loader is cleared. A page of exactly E is shown and
                                // followed by a full-limit request from the first record.
                                if (numberOfRecordsFetched <= Constants.REQUEST_EPISODE_LIMIT && episodesPartiallyFetched) {
                                    episodesPartiallyFetched = false;
                                    saveResumeString("");

                                    // The local list is delivered here before any follow-up
                                    // request, so the listener can be called a second time when
                                    // paging ends.
                                    getLocalEpisodesForPatientsTab(clinicId, isSort, onTrack, episodeFetchListener);
                                    // The count is not reset before this request, so the following
                                    // pages are judged against REQUEST_LIMIT_1000 with these first
                                    // rows already included.
                                    if (numberOfRecordsFetched == Constants.REQUEST_EPISODE_LIMIT) {
                                        getEpisodesFromCloudForPatientTab(clinicId, isSort, onTrack, episodeFetchListener);
                                    } else {
                                        showProgressLoader = false;
                                    }
                                } else if (numberOfRecordsFetched >= Constants.REQUEST_LIMIT_1000 && !episodes.isEmpty()) {
                                    // Same continuation as getEpisodesFromCloud: store the resume
                                    // token and request the next page while the running total is
                                    // at or above REQUEST_LIMIT_1000 and this page was not empty.
                                    saveResumeString(episodeContainer.getResume());
                                    getEpisodesFromCloudForPatientTab(clinicId, isSort, onTrack, episodeFetchListener);
                                } else {
                                    // Paging done: reset the count and token, turn off the loader,
                                    // and send the final local list.
                                    numberOfRecordsFetched = 0;
                                    saveResumeString("");
                                    showProgressLoader = false;
                                    getLocalEpisodesForPatientsTab(clinicId, isSort, onTrack, episodeFetchListener);
                                }
                            }
                        });
                    } else {
                        if (episodeFetchListener != null) {
                            episodeFetchListener.onError(error);
                        }
                    }
                } else {
                    if (episodeFetchListener != null) {
                        episodeFetchListener.onError(error);
                    }
                }
            }
        });

        getEpisodesWebService.execute();

    }

    /**
     * The clinic id is the only path parameter; getCareGroupsFromServer reuses this map as well.
     */
    private HashMap<String, String> buildPathParams(String clinicId) {

        HashMap<String, String> pathParams = new HashMap<>();

        pathParams.put("clinicId", clinicId);
        return pathParams;
    }

    /**
     * Stored under the resumeEpisodes key, which buildQueryParams reads back for the next request.
     * An empty value is stored whenever paging restarts or ends.
     */
    private void saveResumeString(String resume) {
        PreferenceManager.getInstance().saveKeyValue(context, "resumeEpisodes", resume);
    }

    /**
     * Hands the episodes to SaveEpisodesOperation on a background task and forwards the completion
     * to the listener; no result is passed on.
     */
    private void saveEpisodesToDatabase(List<Episode> episodes, final OperationCompleteListener operationCompleteListener) {

        SaveEpisodesOperation operation = new SaveEpisodesOperation(context, clinicManager, episodeRepository, episodes);
        PerformOperationTaskNew<Void> saveEpisodesTask = new PerformOperationTaskNew<Void>(operation, new PerformOperationTaskNew.OperationCompletionListener<Void>() {
            @Override
            public void onComplete(Void result) {
                if (operationCompleteListener != null) {
                    operationCompleteListener.onOperationCompleted();
                }
            }
        });
        saveEpisodesTask.executeTaskAsync();

    }

    /**
     * Saves one episode with its related records, storing each of those before the episode row.
     * The episode's clinic and patient must be non-null, since both are dereferenced without a
     * check.
     */
    public void saveEpisode(Episode episode) {

        // Therapist objects are reduced to an id array for storage. A null therapist list leaves
        // any existing ids in place, and an empty list stores an empty array.
        List<Therapist> therapists = episode.getTherapists();
        if (therapists != null) {
            String[] therapistIds = new String[therapists.size()];

            for (int counter = 0; counter < therapists.size(); counter++) {
                therapistIds[counter] = therapists.get(counter).getTherapistId();
            }

            episode.setTherapistIds(therapistIds);
        }

        if (episode.getEpisodeMetrics() != null) {
            // The metrics object is tagged with the episode's id before saving so it links back to
            // this episode.
            episode.getEpisodeMetrics().setEpisodeId(episode.getEpisodeId());
            metricsRepository.saveMetric(episode.getEpisodeMetrics());
        }

        saveClinic(episode.getClinic());

        if (episode.getPatient().getPerson() != null) {
            personRepository.savePerson(episode.getPatient().getPerson());
        }

        if (episode.getPatient().getClinic() != null) {
            saveClinic(episode.getPatient().getClinic());
        }

        // The patient's person and clinic are saved first, then the patient row.
        patientRepository.savePatient(episode.getPatient());

        if (episode.getAssociates() != null && episode.getAssociates().size() > 0) {
            for (Associate associate : episode.getAssociates()) {

                saveAssociate(associate);

            }
        }
        if (episode.getMeasureSummary() != null) {
            saveMeasureSummary(episode.getMeasureSummary());
        }

        if (episode.getType() != null) {
            saveEpisodeType(episode.getType());
        }

        if (episode.getWorkflowTrigger() != null) {
            saveWorkflowTrigger(episode.getWorkflowTrigger());
        }

        if (episode.getCareGroups() != null && episode.getCareGroups().size() > 0) {
            for (CareGroup careGroup : episode.getCareGroups()) {
                saveCareGroup(careGroup);
            }
        }

        // The episode row is written after all the related records above.
        episodeRepository.saveEpisode(episode);
    }

    private void saveCareGroup(CareGroup careGroup) {
        careGroupRepository.saveCareGroup(careGroup);
    }

    private void saveWorkflowTrigger(PrescriptionResource workflowTrigger) {
        PrescriptionResourceRepository.save(workflowTrigger);
    }

    /**
     * The workflow, with its attributes, is saved before the type that holds it.
     */
    private void saveEpisodeType(EpisodeOfCareType type) {
        if (type.getWorkflow() != null) {
            saveEpisodeWorkflow(type.getWorkflow());
        }
        EpisodeOfCareTypeRepository.save(type);
    }

    /**
     * Null entries in the attribute list are skipped, and the workflow row is saved after its
     * attributes.
     */
    private void saveEpisodeWorkflow(EpisodeWorkflow workflow) {
        if (workflow.getAttributes() != null && workflow.getAttributes().size() > 0) {
            for (CustomAttribute attribute : workflow.getAttributes()) {
                if (attribute != null) {
                    saveCustomAttribute(attribute);
                }
            }
        }
        EpisodeWorkflowRepository.save(workflow);
    }

    private void saveCustomAttribute(CustomAttribute attribute) {
        CustomAttributeRepository.save(attribute);
    }

    /**
     * Each non-null value is saved with the summary's id, then the summary row itself.
     */
    private void saveMeasureSummary(MeasureSummary measureSummary) {
        if (measureSummary.getMeasureSummaryValues() != null && measureSummary.getMeasureSummaryValues().size() > 0) {
            for (MeasureSummaryValue measureSummaryValue : measureSummary.getMeasureSummaryValues()) {
                if (measureSummaryValue != null) {
                    saveMeasureSummaryValue(measureSummary.getObjectId(), measureSummaryValue);
                }
            }
        }

        MeasureSummaryRepository.save(measureSummary);
    }

    private void saveMeasureSummaryValue(String summaryId, MeasureSummaryValue measureSummaryValue) {
        if (measureSummaryValue.getMeasure() != null) {
            saveMeasure(measureSummaryValue.getMeasure());
        }
        // The value's id is the summary id concatenated with its measure's object id; for example,
        // summary s1 and measure m7 give s1m7.
        measureSummaryValue.setObjectId(summaryId + measureSummaryValue.getMeasure().getObjectId());
        MeasureSummaryValueRepository.save(measureSummaryValue);
    }

    private void saveMeasure(Measure measure) {

        // Presets are saved before the measure; a null or empty preset list saves only the
        // measure.
        if (measure.getPresets() != null && measure.getPresets().size() > 0) {
            savePresets(measure.getPresets());
        }

        MeasureRepository.save(measure);
    }

    private void savePresets(ArrayList<Preset> presets) {
        for (Preset preset : presets) {
            PresetRepository.save(preset);
        }
    }

    private void saveAssociate(Associate associate) {

        if (associate.getClinicProfessional() != null) {
            // The nested clinic professional is reduced to its therapist id before the associate
            // is stored; without one, the existing id field is kept.
            associate.setClinicProfessionalId(associate.getClinicProfessional().getTherapistId());
        }

        associateRepository.saveAssociate(associate);

    }

    /**
     * Tags and the clinic group resource are saved ahead of the clinic row; clinic must be
     * non-null.
     */
    private void saveClinic(Clinic clinic) {

        if (clinic.getTags() != null && clinic.getTags().size() > 0) {
            for (TagResource tagResource : clinic.getTags()) {
                tagResourceRepository.saveTagResource(tagResource);
            }
        }
        if (clinic.getClinicGroupResource() != null) {
            clinicGroupResourceRepository.saveClinicGroupResource(clinic.getClinicGroupResource());
        }
        clinicRepository.saveClinic(clinic);
    }

    private boolean savePerson(Person person) {
        return personRepository.savePerson(person);
    }

    /**
     * Marks the episode archived and saves only the episode row, without the related records that
     * saveEpisode writes, then returns the repository's result.
     */
    public boolean archiveEpisode(Episode episode) {
        List<Therapist> therapists = episode.getTherapists();
        if (therapists != null) {
            // Same therapist-to-id step as in saveEpisode, done before the save so the stored row
            // keeps the current therapist ids.
            String[] therapistIds = new String[therapists.size()];

            for (int counter = 0; counter < therapists.size(); counter++) {
                therapistIds[counter] = therapists.get(counter).getTherapistId();
            }

            episode.setTherapistIds(therapistIds);
        }

        episode.setArchived(true);

        return episodeRepository.saveEpisode(episode);
    }

    /**
     * Builds the query parameters for every cloud page. The role-dependent key from AssociateUtil
     * carries the current therapist id, and the limit follows episodesPartiallyFetched. The
     * boolean flags are sent as the strings true and false.
     */
    private HashMap<String, String> buildQueryParams() {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(AssociateUtil.getKeyForSelectedRole(), TherapistManager.getSharedInstance().getCurrentTherapistId());
        // The token read here is whatever the previous page stored, or empty after a reset.
        queryParams.put("resume", PreferenceManager.getInstance().getValueForKey(context, "resumeEpisodes"));
        if (episodesPartiallyFetched) {
            queryParams.put("limit", String.valueOf(Constants.REQUEST_EPISODE_LIMIT));

        } else {
            queryParams.put("limit", String.valueOf(Constants.REQUEST_LIMIT_1000));
        }
        queryParams.put("active", String.valueOf(true));
        queryParams.put("ended", String.valueOf(false));
        queryParams.put("lean", String.valueOf(true));
        queryParams.put("order","Recent");

        return queryParams;
    }

    /**
     * Search for the general list. Associates are searched and sorted synchronously on the calling
     * thread. Everyone else runs SearchEpisodeOperation in the background, with a query built from
     * the stored sort option, or with the default search query when isSort is false.
     */
    public void searchEpisodes(String property, String clinicId, boolean isSort, boolean includeInactive, EpisodeFetchListener episodeFetchListener) {
        QueryStore queryStore = new QueryStore(clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId());
        if (isSort) {

            if (AssociateUtil.isAssociate()) {
                List<Episode> result = sortAssociateEpisodes(episodeRepository.searchEpisodesForAssociate(property, TherapistManager.getSharedInstance().getCurrentTherapistId()));

                // episodeFetchListener must be non-null on the associate path, as it is called
                // directly here.
                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
            } else {
                SearchEpisodeOperation operation = new SearchEpisodeOperation(context, property, clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId(), episodeRepository, queryStore.getEpisodeQueryForSearch(UsageDataManager.getSharedInstance().getEpisodeSortOption(), context.getResources()));
                PerformOperationTaskNew<List<Episode>> task = new PerformOperationTaskNew<>(operation, new PerformOperationTaskNew.OperationCompletionListener<List<Episode>>() {
                    @Override
                    public void onComplete(List<Episode> result) {
                        // The sort option is read again when the results arrive, so the in-memory
                        // reorder follows the option that is current at that moment.
                        String sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();
                        if (isCompositeSortOption(sortOption)) {
                            if (episodeFetchListener != null) {
                                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(sortEpisodesOnComposite(result)));
                            }
                        } else {
                            if (episodeFetchListener != null) {
                                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
                            }
                        }
                    }
                });
                task.executeTaskAsync();
            }
        } else {
            // includeInactive only affects this unsorted branch; the sorted queries above do not
            // take it.
            SearchEpisodeOperation operation = new SearchEpisodeOperation(context, property, clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId(), episodeRepository, queryStore.getDefaultQuerySearch(includeInactive));
            PerformOperationTaskNew<List<Episode>> task = new PerformOperationTaskNew<>(operation, new PerformOperationTaskNew.OperationCompletionListener<List<Episode>>() {
                @Override
                public void onComplete(List<Episode> result) {
                    if (episodeFetchListener != null) {
                        episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
                    }
                }
            });
            task.executeTaskAsync();
        }
    }

    /**
     * Patients-tab search: like searchEpisodes, but the query also takes the filter option, and
     * results are narrowed to the chosen care group before any composite reorder. The three
     * options are read once, before the background search starts.
     */
    public void searchEpisodesForPatientTab(String property, String clinicId, boolean isSort, boolean includeInactive, EpisodeFetchListener episodeFetchListener) {
        QueryStore queryStore = new QueryStore(clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId());
        if (isSort) {
            String filterOption = UsageDataManager.getSharedInstance().getEpisodeFilterOption();
            String careGroupOption = UsageDataManager.getSharedInstance().getEpisodeCareGroupOption();
            String sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();

            if (AssociateUtil.isAssociate()) {
                List<Episode> result = sortAssociateEpisodes(episodeRepository.searchEpisodesForAssociate(property, TherapistManager.getSharedInstance().getCurrentTherapistId()));

                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
            } else {
                SearchEpisodeOperation operation = new SearchEpisodeOperation(context, property, clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId(), episodeRepository, queryStore.getEpisodeQueryForSearchForPatientTab(filterOption, sortOption, context.getResources()));
                PerformOperationTaskNew<List<Episode>> task = new PerformOperationTaskNew<>(operation, new PerformOperationTaskNew.OperationCompletionListener<List<Episode>>() {
                    @Override
                    public void onComplete(List<Episode> result) {
                        // Same condition as in getLocalEpisodesForPatientsTab: a specific group is
                        // chosen and careGroupList is loaded.
                        if (careGroupOption != null && !careGroupOption.contentEquals(context.getResources().getString(R.string.care_Group_all))) {
                            if (careGroupList != null && !careGroupList.isEmpty()) {
                                result = filterEpisodeForCareGroups(careGroupOption, result);
                            }
                        }
                        // This uses the sort option captured before the search, whereas
                        // searchEpisodes reads it again on completion.
                        if (isCompositeSortOption(sortOption)) {
                            if (episodeFetchListener != null) {
                                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(sortEpisodesOnComposite(result)));
                            }
                        } else {
                            if (episodeFetchListener != null) {
                                episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
                            }
                        }
                    }
                });
                task.executeTaskAsync();
            }
        } else {
            SearchEpisodeOperation operation = new SearchEpisodeOperation(context, property, clinicId, TherapistManager.getSharedInstance().getCurrentTherapistId(), episodeRepository, queryStore.getDefaultQuerySearch(includeInactive));
            PerformOperationTaskNew<List<Episode>> task = new PerformOperationTaskNew<>(operation, new PerformOperationTaskNew.OperationCompletionListener<List<Episode>>() {
                @Override
                public void onComplete(List<Episode> result) {
                    if (episodeFetchListener != null) {
                        episodeFetchListener.onComplete(filterOutPaperOnlyPatients(result));
                    }
                }
            });
            task.executeTaskAsync();
        }
    }

    /**
     * Patient-scoped read from the local store, with onTrack handed to the repository query and
     * the result passed through the paper-only filter.
     */
    public void getLocalEpisodesForPatient(String clinicId, String patientId, Boolean onTrack, PatientsFragment.EpisodeFetchListener episodeFetchListener) {

        List<Episode> episodes = episodeRepository.getEpisodesForPatient(clinicId, patientId, onTrack);

        if (episodeFetchListener != null) {
            episodeFetchListener.onComplete(filterOutPaperOnlyPatients(episodes));
        }
    }


    public Episode getEpisodeFromDatabaseById(String currentEpisodeId) {
        return episodeRepository.getEpisode(currentEpisodeId);
    }

    /**
     * Looks up the associate record for the current clinic and staff member on the server, stores
     * it locally, then notifies the listener. The id passed in is sent under the patientId query
     * key.
     */
    public void getAssociateByClinicProfessional(String currentEpisodeId, final AssociateFetchListener associateFetchListener) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("staffId", TherapistManager.getSharedInstance().getCurrentTherapistId());
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("patientId", currentEpisodeId);

        GetAssociateByClinicProfessional getAssociateByClinicProfessional = new GetAssociateByClinicProfessional(pathParams, queryParams, new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                if (error.getErrorCode() == 0) {
                    final Associate associate = (Associate) response;
                    // The associate is saved before the listener runs, so a local read inside
                    // onComplete already finds it.
                    saveAssociate(associate);
                    if (associateFetchListener != null) {
                        associateFetchListener.onComplete(associate);
                    }
                } else {
                    if (associateFetchListener != null) {
                        associateFetchListener.onError(error);
                    }
                }
            }
        });

        getAssociateByClinicProfessional.execute();
    }

    /**
     * When hiding paper-only patients is enabled, returns a new list holding only the episodes
     * whose patient has a person record. Otherwise it returns the given list itself. Order is kept
     * either way.
     */
    private List<Episode> filterOutPaperOnlyPatients(List<Episode> episodesFetched) {
        if (UserAppSettingsManager.getSharedInstance().hidePaperOnlyPatientsEnabled()) {
            List<Episode> filteredOutEpisodes = new ArrayList<Episode>();
            for (Episode episode : episodesFetched) {
                if (episode.getPatient() != null && episode.getPatient().getPerson() != null) {
                    filteredOutEpisodes.add(episode);
                }
            }
            return filteredOutEpisodes;

        } else {

            return episodesFetched;

        }
    }

    /**
     * Associates sort in memory by patient first or last name. A null sort option becomes "" and
     * matches no branch. A missing name sorts before present names in ascending order and after
     * them in descending order. An unknown option compares equal, so the stable sort keeps
     * repository order. The list is sorted in place.
     */
    private List<Episode> sortAssociateEpisodes(List<Episode> episodes) {
        String sortOption = (UsageDataManager.getSharedInstance().getEpisodeSortOption() == null) ? "" : UsageDataManager.getSharedInstance().getEpisodeSortOption();

        Collections.sort(episodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode o1, Episode o2) {
                if (sortOption.equalsIgnoreCase(context.getString(R.string.first_name_ascending))) {
                    return compareNames(o1.getPatient().getFirstName(), o2.getPatient().getFirstName());
                } else if (sortOption.equalsIgnoreCase(context.getString(R.string.first_name_descending))) {
                    return compareNames(o2.getPatient().getFirstName(), o1.getPatient().getFirstName());
                } else if (sortOption.equalsIgnoreCase(context.getString(R.string.last_name_ascending))) {
                    return compareNames(o1.getPatient().getLastName(), o2.getPatient().getLastName());
                } else if (sortOption.equalsIgnoreCase(context.getString(R.string.last_name_descending))) {
                    return compareNames(o2.getPatient().getLastName(), o1.getPatient().getLastName());
                }
                return 0;
            }
        });

        return episodes;
    }

    /**
     * Case-insensitive comparison with nulls first: for example, (null, "ann") gives -1 and
     * ("Ann", "ann") gives 0. Callers swap the arguments to get descending order.
     */
    private int compareNames(String name1, String name2) {
        if (name1 == null) {
            return (name2 == null) ? 0 : -1;
        }
        if (name2 == null) {
            return 1;
        }
        return name1.compareToIgnoreCase(name2);
    }

    /**
     * Reorders the list in place by each episode's composite measure value and returns the same
     * list. With values 5, none and 2, LoHi gives none, 2, 5 and HiLo gives 5, 2, none. Any other
     * option leaves the list as it is.
     */
    public List<Episode> sortEpisodesOnComposite(List<Episode> episodes) {
        String sortOption = "";
        if (UsageDataManager.getSharedInstance().getEpisodeSortOption() == null) {
            sortOption = "";
        } else {
            sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();
        }

        if (sortOption.equalsIgnoreCase(PatientsManager.getSharedInstance().getCompositeSortOptionLoHi())) {
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode o1, Episode o2) {
                    try {
                        // The composite value is looked up with the episode type's composite
                        // measure id among the summary values; a missing summary or type throws
                        // and is caught below.
                        MeasureSummaryValue measure1 = PatientsManager.getSharedInstance().getMeasureSummaryValueWithCompositeId(o1.getMeasureSummary().getMeasureSummaryValues(), o1.getType().getCompositeMeasureId());
                        MeasureSummaryValue measure2 = PatientsManager.getSharedInstance().getMeasureSummaryValueWithCompositeId(o2.getMeasureSummary().getMeasureSummaryValues(), o2.getType().getCompositeMeasureId());

                        if (isMeasureValuePresent(measure1) && !isMeasureValuePresent(measure2)) {
                            return 1;
                        } else if (!isMeasureValuePresent(measure1) && isMeasureValuePresent(measure2)) {
                            return -1;
                        } else if (!isMeasureValuePresent(measure1) && !isMeasureValuePresent(measure2)) {
                            return 0;
                        } else {
                            return measure1.getMeasureValue().compareTo(measure2.getMeasureValue());
                        }

                    } catch (Exception ex) {
                        // Any failure while reading the values makes the pair compare equal, so
                        // the stable sort keeps that pair's prior relative order.
                        return 0;
                    }
                }
            });

        } else if (sortOption.equalsIgnoreCase(PatientsManager.getSharedInstance().getCompositeSortOptionHiLo())) {
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode o1, Episode o2) {
                    try {
                        MeasureSummaryValue measure1 = PatientsManager.getSharedInstance().getMeasureSummaryValueWithCompositeId(o1.getMeasureSummary().getMeasureSummaryValues(), o1.getType().getCompositeMeasureId());
                        MeasureSummaryValue measure2 = PatientsManager.getSharedInstance().getMeasureSummaryValueWithCompositeId(o2.getMeasureSummary().getMeasureSummaryValues(), o2.getType().getCompositeMeasureId());

                        if (isMeasureValuePresent(measure1) && !isMeasureValuePresent(measure2)) {
                            return -1;
                        } else if (!isMeasureValuePresent(measure1) && isMeasureValuePresent(measure2)) {
                            return 1;
                        } else if (!isMeasureValuePresent(measure1) && !isMeasureValuePresent(measure2)) {
                            return 0;
                        } else {
                            // The arguments are swapped relative to the LoHi comparator to give
                            // descending order.
                            return measure2.getMeasureValue().compareTo(measure1.getMeasureValue());
                        }

                    } catch (Exception ex) {
                        return 0;
                    }
                }
            });
        }

        return episodes;
    }

    /**
     * A value counts as present only when both the summary value and its measure value are
     * non-null.
     */
    private boolean isMeasureValuePresent(MeasureSummaryValue measure) {
        return !(measure == null || measure.getMeasureValue() == null);
    }

    /**
     * Sends the episode to the server with PUT. Therapists are rebuilt from the stored ids through
     * the local TherapistRepository, replacing whatever list the episode held; with no ids, the
     * episode is sent with an empty list. webServiceListener must be non-null.
     */
    public void updateEpisodeOfCare(final Episode episode, final WebServiceListener webServiceListener) {

        ClinicManager clinicManager = new ClinicManager(context);
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("episodeId", episode.getEpisodeId());

        List<Therapist> therapists = new ArrayList<>();

        if (episode.getTherapistIds() != null) {

            String[] therapistIds = episode.getTherapistIds();

            for (String id : therapistIds) {
                Therapist therapist = new TherapistRepository().getTherapist(id);
                therapists.add(therapist);
            }
        }

        episode.setTherapists(therapists);

        PutEpisodeOfCareWebService putEpisodeOfCareWebService = new PutEpisodeOfCareWebService(pathParams, null, episode, new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                // On an update conflict, the server copy is fetched and merged and the PUT is
                // retried. Any other outcome, success or error, goes straight to the caller.
                if (error.isUpdateConflictError()) {
                    handlePutEpisodeConflict(episode, new WebServiceListener() {
                        @Override
                        public void onComplete(Object response, AppError error) {
                            webServiceListener.onComplete(response, error);
                        }
                    });
                } else {
                    webServiceListener.onComplete(response, error);
                }
            }
        });

        putEpisodeOfCareWebService.execute();
    }

    /**
     * Fetches the current server copy of the episode. On success with a matching id, it copies the
     * server's dates, trust flag, clinic, patient and therapists onto the local episode, keeping
     * the other local changes, and repeats the PUT. A retry that conflicts again comes back
     * through this method, so the cycle repeats until a PUT stops conflicting or a fetch fails.
     */
    private void handlePutEpisodeConflict(final Episode episode, final WebServiceListener webServiceListener) {
        ClinicManager clinicManager = new ClinicManager(context);
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("episodeId", episode.getEpisodeId());

        GetEpisodeByIdWebService getEpisodeByIdWebService = new GetEpisodeByIdWebService(pathParams, new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                if (error.getErrorCode() == 0) {
                    Episode episodeToCompare = (Episode) response;
                    // Fields are copied only when the ids match; with a mismatch, the retry goes
                    // out without merging.
                    if (episode.getEpisodeId().contentEquals(episodeToCompare.getEpisodeId())) {
                        episode.setBeginDate(episodeToCompare.getBeginDate());
                        episode.setCreated(episodeToCompare.getCreated());
                        episode.setEdited(episodeToCompare.getEdited());
                        episode.setDefaultTrustClaimedAllDone(episodeToCompare.isDefaultTrustClaimedAllDone());
                        episode.setClinic(episodeToCompare.getClinic());
                        episode.setPatient(episodeToCompare.getPatient());
                        episode.setTherapists(episodeToCompare.getTherapists());
                    }
                    updateEpisodeOfCare(episode, new WebServiceListener() {
                        @Override
                        public void onComplete(Object response, AppError error) {
                            webServiceListener.onComplete(response, error);
                        }
                    });

                } else {
                    // A failed fetch ends the retry and reports that fetch's own response and
                    // error.
                    webServiceListener.onComplete(response, error);
                }
            }
        });
        getEpisodeByIdWebService.execute();
    }

    /**
     * Loads the current clinic's care groups and caches them in careGroupList before notifying, so
     * later patients-tab reads can map group names to ids. A response without a list leaves the
     * cache unchanged and reports an error.
     */
    public void getCareGroupsFromServer(final CareGroupsFetchListener careGroupsFetchListener) {

        GetCareGroupsWebService getCareGroupsWebService = new GetCareGroupsWebService(buildPathParams(clinicManager.getCurrentClinicId()), new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                if (error.getErrorCode() == 0) {
                    final CareGroupContainer careGroupContainer = (CareGroupContainer) response;
                    final List<CareGroup> careGroups = (careGroupContainer != null) ? careGroupContainer.getCareGroups() : null;
                    if (careGroups != null) {
                        // The reference is assigned directly, so the cache and the list handed to
                        // the listener are the same object.
                        careGroupList = careGroups;
                        careGroupsFetchListener.onComplete(careGroups);
                    } else {
                        if (careGroupsFetchListener != null) {
                            careGroupsFetchListener.onError(error);
                        }
                    }
                } else {
                    if (careGroupsFetchListener != null) {
                        careGroupsFetchListener.onError(error);
                    }
                }
            }
        });
        getCareGroupsWebService.execute();
    }

    public boolean isEpisodesPartiallyFetched() {
        return episodesPartiallyFetched;
    }

    public void setEpisodesPartiallyFetched(boolean episodesPartiallyFetched) {
        this.episodesPartiallyFetched = episodesPartiallyFetched;
    }

    public boolean isShowProgressLoader() {
        return showProgressLoader;
    }

    public void setShowProgressLoader(boolean showProgressLoader) {
        this.showProgressLoader = showProgressLoader;
    }

    public List<CareGroup> getCareGroupList() {
        return careGroupList;
    }

    /**
     * Returns the tracked measure id from the episode type's workflow, or null when the type, the
     * workflow or the id is missing.
     */
    public String getWorkFlowTrackedMeasureId(Episode episode) {
        if (episode.getType() != null) {
            EpisodeWorkflow episodeWorkflow = episode.getType().getWorkflow();
            if (episodeWorkflow != null && episodeWorkflow.getTrackedMeasureId() != null) {
                return episodeWorkflow.getTrackedMeasureId();
            }
        }
        return null;
    }

    /**
     * Same null handling as getWorkFlowTrackedMeasureId, applied to the next-change measure id.
     */
    public String getNextChangeMeasureId(Episode episode) {
        if (episode.getType() != null) {
            EpisodeWorkflow episodeWorkflow = episode.getType().getWorkflow();
            if (episodeWorkflow != null && episodeWorkflow.getNextChangeMeasureId() != null) {
                return episodeWorkflow.getNextChangeMeasureId();
            }
        }
        return null;
    }
}
