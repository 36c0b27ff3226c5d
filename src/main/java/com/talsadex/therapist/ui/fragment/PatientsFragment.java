/*
 * Shows the clinic's episodes as a searchable list with a slide-down filter, care group and sort
 * panel. The chosen options are kept in the shared UsageDataManager. On start, care groups are
 * fetched first. Their completion or failure rebuilds the panel rows and then loads episodes,
 * either from the local store followed by the cloud, or from the cloud alone on pull-to-refresh.
 * Filter selections and cloud loads report to episodeFetchListener, which stops the spinners,
 * toggles the empty-state view and fills the adapter or reruns the current search. Tapping an
 * episode opens the detail section viewed last, after a permission check when the user is an
 * associate.
 */
package com.talsadex.therapist.ui.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.CreatePatientManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.PatientsManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.CareGroup;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.ui.activity.AlignerSettingsActivity;
import com.talsadex.therapist.ui.activity.CreatePatientActivity;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.ui.activity.MessageViewActivity;
import com.talsadex.therapist.ui.activity.ProgressActivity;
import com.talsadex.therapist.ui.activity.StatisticsActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.ui.adapters.FilterSortListViewAdapter;
import com.talsadex.therapist.ui.adapters.PatientsListAdapter;
import com.talsadex.therapist.ui.customview.CommonListHeader;
import com.talsadex.therapist.ui.customview.SearchSortView;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.FilterType;

import java.util.List;

/**
 * The fragment is its own listener for the sort button and create-new header clicks, search text
 * and focus changes, the slide-out animation end and the filter adapter's dropdown callback; the
 * Animator callbacks have empty bodies.
 */
public class PatientsFragment extends BaseFragment implements View.OnClickListener, Animator.AnimatorListener,
        SearchView.OnQueryTextListener, Animation.AnimationListener, View.OnFocusChangeListener,
        FilterSortListViewAdapter.FilterSortListViewAdapterDelegate {

    private static final int REQUEST_CODE_CREATE_PATIENT = 0;
    public static final int REQUEST_CODE_EDIT_PATIENT = 1;
    /**
     * These start as fixed values, but for non-associates setSortEpisodesListAdapter overwrites
     * them with the row just after the "Sort by" label. For example, a filter label, three filter
     * options and the sort label make five rows, so lo-hi becomes 5 and hi-lo 6. Being static, the
     * values are shared by every instance.
     */
    private static int COMPOSITE_LO_HI_OPTION_INDEX = 6;
    private static int COMPOSITE_HI_LO_OPTION_INDEX = 7;

    private RelativeLayout sortLayout;
    private CommonListHeader patientListHeader;

    /**
     * The launcher is registered as a field initializer, so registration happens while the
     * fragment is being created, as the result API requires. Any return, cancelled or not, reloads
     * episodes from the cloud. The wizard opens only when the result carries extras.
     */
    ActivityResultLauncher<Intent> createPatientActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                fetchEpisodesFromCloud();
                if (result.getData() != null) {
                    Bundle extras = result.getData().getExtras();
                    if (extras != null) {
                        openWizardScreen(extras);
                    }
                }
            });

    /**
     * Flipped to false when the slide-out animation starts; the panel itself is set GONE only in
     * onAnimationEnd.
     */
    private boolean sortListShown;
    private ImageView loadingIndicatorImage;
    /**
     * One field is shared by both loading indicators, so either hide method stops whichever
     * animation was started last.
     */
    private AnimationDrawable loadingAnimation;
    private TextView noContentText;
    private Animation animationSlideIn;
    private Animation animationSlideOut;
    private FilterSortListViewAdapter filterSortListViewAdapter;
    private EpisodeManager episodeManager;
    private ClinicManager clinicManager;
    private PatientsListAdapter patientsListAdapter;
    private ListView patientsListView;
    private ListView sortEpisodesListView;
    private SearchSortView searchSortView;
    private LinearLayout noContentView;
    private LinearLayout loadingDataView;
    private LinearLayout loadingMoreEpisodesDataView;
    private RelativeLayout rootLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * When this is null, messageManagerListener neither stores the unread count nor updates the
     * badge.
     */
    private HomeActivity.BadgeListener badgeListener;
    private ImageView loadingMoreEpisodesIndicatorImage;
    private TextView moreEpisodesLoadingTextView;
    private ImageView sortListDropdownImage;
    /**
     * Reset in onCreateView so a new view looks for a composite description again.
     */
    private boolean isSortListUpdated;

    public void setBadgeListener(HomeActivity.BadgeListener badgeListener) {
        this.badgeListener = badgeListener;
    }

    /**
     * The bundle becomes the fragment's arguments, so it survives fragment recreation.
     */
    public static PatientsFragment newInstance(Bundle bundle) {
        PatientsFragment fragment = new PatientsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patients, container, false);

        // The managers must exist before setSortEpisodesListAdapter and the fetches use them.
        episodeManager = new EpisodeManager(getActivity());
        clinicManager = new ClinicManager(getActivity());
        isSortListUpdated = false;
        setupViews(view);
        setupSearchSortView();
        setFonts();
        // Defaults must be stored before the header, adapter and swipe steps below, because each
        // one calls equals on the stored filter option.
        setDefaultEpisodeFilter();
        setupListViewHeader();
        // The adapter must be created before refreshListViewHeader, which calls
        // notifyDataSetChanged on it.
        setEpisodeListAdapter();
        refreshListViewHeader();
        setSortEpisodesListAdapter();
        setSortListViewItemClickListener();
        setPullToRefreshListener();
        // The full-screen loader stays up until the first fetch reports back and hides it.
        showLoadingPatientsScreen();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before fetching, so each request to refresh triggers one
        // reload here.
        if (Constants.SHOULD_REFRESH_PATIENT_LIST) {
            Constants.SHOULD_REFRESH_PATIENT_LIST = false;
            fetchCareGroupsFromTheServer(false);
        }
        // Re-reads the stored filter option so swiping matches it when the fragment comes back
        // into view.
        setupSwipeListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing false loads local episodes first; that path then always asks the cloud as well.
        fetchCareGroupsFromTheServer(false);
    }

    /**
     * Only the "episode" serializable is copied from the result extras; the other two flags are
     * fixed for a new, non-editing wizard run.
     */
    private void openWizardScreen(Bundle b) {
        Intent i = new Intent(getActivity(), WizardActivity.class);
        i.putExtra("editing", false);
        i.putExtra("shouldStartPrivateExercise", true);
        i.putExtra("episode", b.getSerializable("episode"));
        startActivity(i);
    }

    private void setupViews(View view) {
        patientsListView = (ListView) view.findViewById(R.id.fragmentPatientListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentPatientSwipeRefresh);
        sortEpisodesListView = (ListView) view.findViewById(R.id.sortEpisodesListView);
        sortLayout = (RelativeLayout) view.findViewById(R.id.sortEpisodesLayoutContainer);
        searchSortView = (SearchSortView) view.findViewById(R.id.patients_layout_search_sort);
        rootLayout = (RelativeLayout) view.findViewById(R.id.fragmentPatientsRoot);
        noContentView = (LinearLayout) view.findViewById(R.id.fragmentPatientsNoContentView);
        noContentText = (TextView) view.findViewById(R.id.patients_text_no_content);
        loadingDataView = (LinearLayout) view.findViewById(R.id.fragmentPatientsLoadingIndicatorView);
        loadingIndicatorImage = (ImageView) view.findViewById(R.id.patients_loading_indicator);
        loadingMoreEpisodesDataView = (LinearLayout) view.findViewById(R.id.fragmentPatientsMoreEpisodesLoadingIndicatorView);
        loadingMoreEpisodesIndicatorImage = (ImageView) view.findViewById(R.id.patients_more_episodes_loading_indicator);
        moreEpisodesLoadingTextView = (TextView) view.findViewById(R.id.textView_more_episodes_loading);
        sortListDropdownImage = (ImageView) view.findViewById(R.id.imageView_dropdown);

        // Only the slide-out animation gets this fragment as its listener, so onAnimationEnd hides
        // the panel after sliding out and never after sliding in.
        animationSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        animationSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        animationSlideOut.setAnimationListener(this);
    }

    private void setupSearchSortView() {
        searchSortView.setSortClickListener(this);
        searchSortView.setQueryTextListener(this);
        searchSortView.setOnQueryTextFocusChangeListener(this);
    }

    /**
     * The header is built once and kept in a field, so refreshListViewHeader can remove and re-add
     * the same view.
     */
    private void setupListViewHeader() {
        patientListHeader = new CommonListHeader(getActivity());
        patientListHeader.setCreateNewClickListener(this);
        patientListHeader.setCreateText(getString(R.string.text_create_new_patient));
        patientsListView.addHeaderView(patientListHeader);
    }

    /**
     * Associates and the Leads filter never show the create-new row. Otherwise the row is added
     * only when the list has no header, which keeps it from being added twice.
     */
    private void refreshListViewHeader() {
        if (AssociateUtil.isAssociate()) {
            removeListViewHeader();
        } else if (UsageDataManager.getSharedInstance().getEpisodeFilterOption().equals(getString(R.string.leads))) {
            removeListViewHeader();
        } else if (patientsListView.getHeaderViewsCount() == 0) {
            addListViewHeader();
        }
        patientsListAdapter.notifyDataSetChanged();
    }

    private void addListViewHeader() {
        if (patientListHeader != null) {
            patientsListView.addHeaderView(patientListHeader);
        }
    }

    private void removeListViewHeader() {
        if (patientListHeader != null) {
            patientsListView.removeHeaderView(patientListHeader);
        }
    }

    /**
     * setupSwipeListener runs here, once the adapter exists, because it does nothing while the
     * adapter is null.
     */
    private void setEpisodeListAdapter() {
        patientsListAdapter = new PatientsListAdapter(getActivity(), patientListListener);
        setupSwipeListener();
        patientsListView.setAdapter(patientsListAdapter);
    }

    /**
     * Swiping is on only when the stored filter option is "Leads"; for example, "Both" turns it
     * off.
     */
    private void setupSwipeListener() {
        String episodeFilterOption = UsageDataManager.getSharedInstance().getEpisodeFilterOption();
        if (patientsListAdapter != null) {
            if (episodeFilterOption.equals(getString(R.string.leads))) {
                patientsListAdapter.setShouldSwipe(true);
            } else {
                patientsListAdapter.setShouldSwipe(false);
            }
        }
    }

    private PatientsListAdapter.PatientListListener patientListListener = new PatientsListAdapter.PatientListListener() {
        @Override
        public void onPatientTapped(final Episode episode) {
            // Associates must have read permission on the episode. The associate is fetched for
            // the patient's id while the loader shows. On error the loader is hidden and nothing
            // opens.
            if (AssociateUtil.isAssociate()) {
                showLoadingPatientsScreen();
                episodeManager.getAssociateByClinicProfessional(episode.getPatient().getId(), new EpisodeManager.AssociateFetchListener() {
                    @Override
                    public void onComplete(Associate associate) {
                        hideLoadingPatientsScreen();
                        if (canReadEpisode(associate)) {
                            openMessageOrStatsScreen(episode, associate);
                        } else {
                            Common.createAlertDialog(getActivity(),
                                    null, getString(R.string.message_not_authorized),
                                    "Ok", null,
                                    null, null, null, null).show();
                        }
                    }

                    @Override
                    public void onError(AppError error) {
                        hideLoadingPatientsScreen();
                    }
                });

            } else {
                // Therapists open the detail screen directly, with no associate.
                openMessageOrStatsScreen(episode, null);
            }
        }

        @Override
        public void onConvertTapped(Episode episode) {
            convertLeadToPatient(episode);
        }

        @Override
        public void onPaperPatientTapped() {
            showPaperPatientAlert();
        }

        // The bottom loader follows the manager's progress flag each time the list end is reached.
        @Override
        public void onLastItemReached() {
            if (episodeManager.isShowProgressLoader()) {
                showMoreEpisodesLoadingPatientsScreen();
            } else {
                hideMoreEpisodesLoadingPatientsScreen();
            }
        }
    };

    private void openMessageOrStatsScreen(Episode episode, Associate associate) {
        // Every section (and the header bar's next one) reads the associate's permissions from the
        // shared manager, so it holds this list's associate, or none for a therapist.
        MessageManager.getSharedInstance().setAssociate(associate);
        // The stored last-viewed section picks the screen. Null or STATISTICS opens statistics.
        // ALIGNER_SETTINGS is honoured only if the episode type has a workflow, and PROGRESS only
        // if a tracked measure id exists. Anything else opens messages, with clinical set only for
        // CLINICAL_MESSAGES. For example, PROGRESS without a tracked measure falls through to the
        // message view with clinical false.
        if (UsageDataManager.getSharedInstance().getLastViewForEpisode() != null) {
            if (UsageDataManager.getSharedInstance().getLastViewForEpisode().equals(UsageData.PatientEpisodeDetailSection.STATISTICS)) {
                openStatisticsActivity(episode);
            } else if (UsageDataManager.getSharedInstance().getLastViewForEpisode().equals(UsageData.PatientEpisodeDetailSection.ALIGNER_SETTINGS) && episode.getType().getWorkflow() != null) {
                openAlignerSettingsActivity(episode);
            } else if (UsageDataManager.getSharedInstance().getLastViewForEpisode().equals(UsageData.PatientEpisodeDetailSection.PROGRESS) && episodeManager.getWorkFlowTrackedMeasureId(episode) != null) {
                openProgressActivity(episode);
            } else {
                openMessageViewActivity(episode, associate, UsageDataManager.getSharedInstance().getLastViewForEpisode().equals(UsageData.PatientEpisodeDetailSection.CLINICAL_MESSAGES));
            }
        } else {
            openStatisticsActivity(episode);
        }
    }

    /**
     * Like the other detail launches, this sends the episode id and update_last_view set to true.
     */
    private void openProgressActivity(Episode episode) {
        Intent statisticsIntent = new Intent(getActivity(), ProgressActivity.class);
        statisticsIntent.putExtra("episode_id", episode.getEpisodeId());
        statisticsIntent.putExtra("update_last_view", true);
        startActivity(statisticsIntent);
    }

    private void openAlignerSettingsActivity(Episode episode) {
        Intent statisticsIntent = new Intent(getActivity(), AlignerSettingsActivity.class);
        statisticsIntent.putExtra("episode_id", episode.getEpisodeId());
        statisticsIntent.putExtra("update_last_view", true);
        startActivity(statisticsIntent);
    }

    /**
     * Unlike the other detail screens, this one uses MessageViewActivity's own id key and also
     * receives the patient's name, the description, the associate and the clinical flag.
     */
    private void openMessageViewActivity(Episode episode, Associate associate, boolean clinical) {
        Intent intent = new Intent(getActivity(), MessageViewActivity.class);
        intent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episode.getEpisodeId());
        intent.putExtra("update_last_view", true);
        intent.putExtra("clinical", clinical);
        intent.putExtra("firstName", episode.getPatient().getFirstName());
        intent.putExtra("lastName", episode.getPatient().getLastName());
        intent.putExtra("description", episode.getDescription());
        intent.putExtra("associate", associate);
        startActivity(intent);
    }

    private void openStatisticsActivity(Episode episode) {
        Intent statisticsIntent = new Intent(getActivity(), StatisticsActivity.class);
        statisticsIntent.putExtra("episode_id", episode.getEpisodeId());
        statisticsIntent.putExtra("update_last_view", true);
        startActivity(statisticsIntent);
    }

    private void showPaperPatientAlert() {
        Common.createAlertDialog(getActivity(),
                null, getString(R.string.message_paper_patient),
                "Ok", null,
                null, null, null, null).show();
    }

    /**
     * The patient held by the episode is changed to non-lead and in-plan before the update is
     * sent.
     */
    private void convertLeadToPatient(Episode episode) {
        Patient patient = episode.getPatient();
        patient.setLead(false);
        patient.setInPlan(true);
        showLoadingPatientsScreen();
        CreatePatientManager.getSharedInstance().updatePatient(patient, new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                // An error code of zero reloads from the cloud, whose listener then hides the
                // loader; any other code only hides the loader.
                if (error.getErrorCode() == 0) {
                    fetchEpisodesFromCloud();
                } else {
                    hideLoadingPatientsScreen();
                }
            }
        });
    }

    /**
     * The argument chooses the episode source after care groups arrive: true loads from the cloud
     * only, false loads from the local store and then the cloud.
     */
    private void fetchCareGroupsFromTheServer(final boolean shouldGetEpisodeFromServer) {
        episodeManager.getCareGroupsFromServer(new EpisodeManager.CareGroupsFetchListener() {
            @Override
            public void onComplete(List<CareGroup> careGroups) {
                // A stored care group that is missing from the fetched list is reset to "All". For
                // example, a stored "North" with groups "East" and "West" becomes "All". An empty
                // or null stored value is left alone.
                if (UsageDataManager.getSharedInstance().getEpisodeCareGroupOption() != null
                        && !UsageDataManager.getSharedInstance().getEpisodeCareGroupOption().isEmpty()) {
                    if (!doesCareGroupNameExistInTheList(UsageDataManager.getSharedInstance().getEpisodeCareGroupOption())) {
                        UsageDataManager.getSharedInstance().setEpisodeCareGroupOption(getResources().getString(R.string.care_Group_all));
                    }
                }
                // The rows are rebuilt so the care group section matches the new list.
                setSortEpisodesListAdapter();
                if (shouldGetEpisodeFromServer) {
                    fetchEpisodesFromCloud();
                } else {
                    fetchEpisodesFromDB();
                }
            }

            @Override
            public void onError(AppError error) {
                // On failure the rows are still rebuilt from whatever care groups the manager
                // holds, and episodes still load.
                setSortEpisodesListAdapter();
                if (shouldGetEpisodeFromServer) {
                    fetchEpisodesFromCloud();
                } else {
                    fetchEpisodesFromDB();
                }
            }
        });
    }

    /**
     * A fresh adapter is built on every call. Non-associates get, in order: "Filter by" and its
     * options, Leads when the clinic has lead generation, and a care group section when groups
     * exist. Then come "Sort by", any composite options and the sort options. Associates get only
     * the sort options, with no label rows.
     */
    private void setSortEpisodesListAdapter() {
        filterSortListViewAdapter = new FilterSortListViewAdapter(getActivity());
        filterSortListViewAdapter.setFilterSortListViewAdapterDelegate(this);
        String[] episodeFilterOptions = getResources().getStringArray(R.array.episode_filter_options);
        String[] episodeSortOptions = getResources().getStringArray(R.array.episode_sort_options);

        if (!AssociateUtil.isAssociate()) {
            filterSortListViewAdapter.addItem(getResources().getString(R.string.filter_by), FilterType.FILTER_BY, true);
            for (int i = 0; i < episodeFilterOptions.length; i++) {
                filterSortListViewAdapter.addItem(episodeFilterOptions[i], FilterType.FILTER_BY, false);
            }

            Clinic currentClinic = clinicManager.getClinicById(clinicManager.getCurrentClinicId());
            // Lead generation is a Boolean object, so it is checked for null before unboxing.
            if (currentClinic != null && currentClinic.getLeadGeneration() != null && currentClinic.getLeadGeneration()) {
                filterSortListViewAdapter.addItem(getResources().getString(R.string.leads), FilterType.FILTER_BY, false);
            }

            if (!episodeManager.getCareGroupList().isEmpty()) {
                filterSortListViewAdapter.addItem(getResources().getString(R.string.care_group), FilterType.CARE_GROUP, true);
                // "All" always heads the group names, so that choice stays available.
                filterSortListViewAdapter.addItem(getResources().getString(R.string.care_Group_all), FilterType.CARE_GROUP, false);
                for (CareGroup group : episodeManager.getCareGroupList()) {
                    filterSortListViewAdapter.addItem(group.getName(), FilterType.CARE_GROUP, false);
                }
            }

            filterSortListViewAdapter.addItem(getResources().getString(R.string.sort_by), FilterType.SORT_BY, true);
            // Sizes are read right after the "Sort by" label, so the composite options sit first
            // in the sort section, ahead of the fixed sort options appended below.
            COMPOSITE_LO_HI_OPTION_INDEX = filterSortListViewAdapter.getEpisodeFilterList().size();
            COMPOSITE_HI_LO_OPTION_INDEX = filterSortListViewAdapter.getEpisodeFilterList().size() + 1;

            String sortLoHiOption = PatientsManager.getSharedInstance().getCompositeSortOptionLoHi();
            String sortHiLoOption = PatientsManager.getSharedInstance().getCompositeSortOptionHiLo();

            // The composite options appear only after updateSortList has stored them.
            if (sortLoHiOption != null && !sortLoHiOption.isEmpty()) {
                filterSortListViewAdapter.addItem(COMPOSITE_LO_HI_OPTION_INDEX, sortLoHiOption, FilterType.SORT_BY, false);
            }

            if (sortHiLoOption != null && !sortHiLoOption.isEmpty()) {
                filterSortListViewAdapter.addItem(COMPOSITE_HI_LO_OPTION_INDEX, sortHiLoOption, FilterType.SORT_BY, false);
            }
        }

        for (int i = 0; i < episodeSortOptions.length; i++) {
            filterSortListViewAdapter.addItem(episodeSortOptions[i], FilterType.SORT_BY, false);
        }
        sortEpisodesListView.setAdapter(filterSortListViewAdapter);
    }

    /**
     * Matching is exact and case-sensitive. Groups with null names are skipped, and a null or
     * empty list gives false. Callers pass only a non-empty name.
     */
    public boolean doesCareGroupNameExistInTheList(String groupName) {
        if (episodeManager.getCareGroupList() != null && !episodeManager.getCareGroupList().isEmpty()) {
            for (CareGroup group : episodeManager.getCareGroupList()) {
                if (group.getName() != null && group.getName().contentEquals(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only missing or empty options are filled in, with "most recent", "All" and "both"; stored
     * choices are kept.
     */
    private void setDefaultEpisodeFilter() {
        if (UsageDataManager.getSharedInstance().getEpisodeSortOption() == null || UsageDataManager.getSharedInstance().getEpisodeSortOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setEpisodeSortOption(getResources().getString(R.string.most_recent));
        }
        if (UsageDataManager.getSharedInstance().getEpisodeCareGroupOption() == null || UsageDataManager.getSharedInstance().getEpisodeCareGroupOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setEpisodeCareGroupOption(getResources().getString(R.string.care_Group_all));
        }
        if (UsageDataManager.getSharedInstance().getEpisodeFilterOption() == null || UsageDataManager.getSharedInstance().getEpisodeFilterOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setEpisodeFilterOption(getResources().getString(R.string.both));
        }
    }

    private void setSortListViewItemClickListener() {
        sortEpisodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's name is read before the label check, and it later sets the
                // leads flag for the reload.
                String selectedOption = filterSortListViewAdapter.getItem(position).getName();
                // Label rows ignore taps and leave the panel open.
                if (!filterSortListViewAdapter.getEpisodeFilterList().get(position).isLabel()) {
                    filterSortListViewAdapter.setSelectedItem(position);
                    // Filter and care group indices above zero, and any sort index, are written
                    // back to the stored options; associates' sort rows start at zero.
                    if (filterSortListViewAdapter.getSelectedFilterItem() > 0) {
                        UsageDataManager.getSharedInstance().setEpisodeFilterOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedFilterItem()).getName());
                    }
                    if (filterSortListViewAdapter.getSelectedCareGroupItem() > 0) {
                        UsageDataManager.getSharedInstance().setEpisodeCareGroupOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedCareGroupItem()).getName());
                    }
                    if (filterSortListViewAdapter.getSelectedSortItem() >= 0) {
                        UsageDataManager.getSharedInstance().setEpisodeSortOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedSortItem()).getName());
                    }
                    // Swipe mode and the header are updated before the reload, so the list matches
                    // the new filter.
                    setupSwipeListener();
                    refreshListViewHeader();
                    // Results go through episodeFetchListener, which also stops the spinners.
                    episodeManager.getLocalEpisodesForPatientsTab(clinicManager.getCurrentClinicId(), true, selectedOption.equals(getString(R.string.leads)), episodeFetchListener);
                    // The panel is hidden in onAnimationEnd once the slide-out finishes.
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
            }
        });
    }

    private void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh updates the unread count and then reloads care groups and
                // episodes from the cloud only; episodeFetchListener stops the spinner.
                fetchUnreadMessages();
                fetchCareGroupsFromTheServer(true);
            }
        });
    }

    /**
     * A non-empty local list is shown at once. An empty one keeps the loader up until the cloud
     * result arrives. The cloud fetch follows in every case except an error.
     */
    private void fetchEpisodesFromDB() {
        episodeManager.getLocalEpisodesForPatientsTab(clinicManager.getCurrentClinicId(), true, UsageDataManager.getSharedInstance().getEpisodeFilterOption().equals(getString(R.string.leads)), new EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                if (episodes != null) {
                    patientsListAdapter.setEpisodes(episodes);
                    if (!episodes.isEmpty()) {
                        hideLoadingPatientsScreen();
                        hideView(noContentView);
                        updateSortList(episodes);
                    }
                }
                fetchEpisodesFromCloud();
            }

            @Override
            public void onError(AppError error) {

            }
        });
    }

    private void updateSortList(List<Episode> episodes) {
        // Once a composite description has been found, this does nothing more for the created
        // view, since onCreateView resets the flag. The first
        // episode that has a composite measure and measure summaries supplies the description,
        // and later episodes are not checked.
        if(isSortListUpdated) {
            return;
        }
        // The composite description stays null when no episode qualifies, and then nothing
        // changes.
        String type = null;
        for(Episode episode: episodes) {
            if (episode.getType() != null && episode.getType().getCompositeMeasureId() != null && episode.getMeasureSummary() != null) {
                type = PatientsManager.getSharedInstance().getCompositeDescription(episode);
                break;
            }
        }

        if(type != null) {
            isSortListUpdated = true;
            // getActivity() is null once the fragment is detached. The catch absorbs that and any
            // formatting failure, and the flag is already set, so there is no retry.
            try {
                String loHi = getActivity().getString(R.string.composite_lo_hi, type);
                String hiLo = getActivity().getString(R.string.composite_hi_lo, type);

                PatientsManager.getSharedInstance().setCompositeSortOptionLoHi(loHi);
                PatientsManager.getSharedInstance().setCompositeSortOptionHiLo(hiLo);

                // The panel rows are rebuilt so the two new composite sort rows appear.
                setSortEpisodesListAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the cloud loads and the filter-panel reloads, so both update the screen the same
     * way.
     */
    private final EpisodeFetchListener episodeFetchListener = new EpisodeFetchListener() {
        @Override
        public void onComplete(List<Episode> episodes) {
            hideLoadingPatientsScreen();
            // Records in the shared manager that patient data has arrived.
            UsageDataManager.getSharedInstance().setPatientDataFetched(true);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // The bottom loader is hidden only once the manager no longer reports more episodes
            // loading.
            if (!episodeManager.isShowProgressLoader()) {
                hideMoreEpisodesLoadingPatientsScreen();
            }
            if (episodes != null) {
                // An empty result shows the empty state and also clears the adapter, so stale rows
                // do not stay visible.
                if (episodes.isEmpty()) {
                    showView(noContentView);
                    patientsListAdapter.setEpisodes(episodes);
                } else {
                    showView(swipeRefreshLayout);
                    hideView(noContentView);
                    updateSortList(episodes);
                    // Unread messages are counted against the stored episodes, which a first
                    // fetch has only just saved, so the Messages badge is brought up to date.
                    fetchUnreadMessages();
                    // When search text is present, the search is rerun instead of showing the
                    // whole list, so a reload keeps the user's query.
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchEpisodes(searchSortView.getSearchText());
                    } else {
                        patientsListAdapter.setEpisodes(episodes);
                        if (episodes == null || episodes.isEmpty()) {
                            showView(noContentView);
                        } else {
                            hideView(noContentView);
                        }
                    }
                }
            } else {
                // A null result shows the empty state but leaves the adapter's rows as they are.
                showView(noContentView);
            }
        }

        @Override
        public void onError(AppError error) {
            // On error the pull-to-refresh spinner is stopped and the loading view hidden. The
            // current list is left untouched.
            hideLoadingPatientsScreen();
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * The leads flag comes from the stored filter option, as in the local load.
     */
    private void fetchEpisodesFromCloud() {
        episodeManager.getEpisodesFromCloudForPatientTab(clinicManager.getCurrentClinicId(), true, UsageDataManager.getSharedInstance().getEpisodeFilterOption().equals(getResources().getString(R.string.leads)), episodeFetchListener);
    }

    private void startCreatePatientActivity() {
        Intent iCreatePatient = new Intent(getActivity(), CreatePatientActivity.class);
        createPatientActivityResultLauncher.launch(iCreatePatient);
    }

    /**
     * This overload always replaces the empty-state text with the given title, for example the
     * no-search-entries message.
     */
    private void showView(View view, String noContentTitle) {
        view.setVisibility(View.VISIBLE);
        noContentText.setText(noContentTitle);
    }

    /**
     * Only the no-content view gets its text reset; other views are just made visible.
     */
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        if (view.getId() == R.id.fragmentPatientsNoContentView) {
            setNoContentText();
        }
    }

    /**
     * getResources needs an attached fragment, so the text is left unchanged while detached or
     * while no sort option is stored.
     */
    private void setNoContentText() {
        if (isAdded()) {
            if (UsageDataManager.getSharedInstance().getEpisodeSortOption() != null && (!UsageDataManager.getSharedInstance().getEpisodeSortOption().isEmpty())) {
                // The no-content text depends on whether the stored filter option is "leads".
                if (UsageDataManager.getSharedInstance().getEpisodeFilterOption().equals(getResources().getString(R.string.leads))) {
                    noContentText.setText(getResources().getString(R.string.text_no_leads));
                } else {
                    noContentText.setText(getResources().getString(R.string.text_no_patients));
                }
            }
        }
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * The loader starts only when it is hidden, so a second call does not restart the animation.
     * The image background must be an AnimationDrawable for the cast to work.
     */
    private void showLoadingPatientsScreen() {
        if (loadingDataView.getVisibility() == View.INVISIBLE || loadingDataView.getVisibility() == View.GONE) {
            loadingDataView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    private void hideLoadingPatientsScreen() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        // INVISIBLE keeps the loader's layout space; the show methods accept either INVISIBLE or
        // GONE.
        loadingDataView.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirrors showLoadingPatientsScreen for the bottom loader and takes over the shared animation
     * field.
     */
    private void showMoreEpisodesLoadingPatientsScreen() {
        if (loadingMoreEpisodesDataView.getVisibility() == View.INVISIBLE || loadingMoreEpisodesDataView.getVisibility() == View.GONE) {
            loadingMoreEpisodesDataView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable) loadingMoreEpisodesIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    private void hideMoreEpisodesLoadingPatientsScreen() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        loadingMoreEpisodesDataView.setVisibility(View.INVISIBLE);
    }

    /**
     * Redraws the current rows without fetching anything.
     */
    public void refreshPatientList() {
        patientsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header_create_new) {
            startCreatePatientActivity();
        } else if (id == R.id.view_button_sort) {
            // While more episodes are still loading, the sort button shows the bottom loader
            // instead of opening the panel.
            if (episodeManager.isShowProgressLoader()) {
                showMoreEpisodesLoadingPatientsScreen();
            } else {
                Common.hideKeyboardFrom(getActivity(), v);
                if (!sortListShown) {
                    sortLayout.setVisibility(View.VISIBLE);
                    sortLayout.startAnimation(animationSlideIn);
                    // On each opening, the highlighted rows are re-synced from the stored options.
                    // "All" is used for care group when no groups exist.
                    filterSortListViewAdapter.setSelectedPositions(UsageDataManager.getSharedInstance().getEpisodeFilterOption(), episodeManager.getCareGroupList().size() > 0 ? UsageDataManager.getSharedInstance().getEpisodeCareGroupOption() : getResources().getString(R.string.care_Group_all), UsageDataManager.getSharedInstance().getEpisodeSortOption());
                    sortListShown = true;
                } else {
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
            }
        }
    }

    private void setFonts() {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // This runs only after slide-out, the one animation this fragment listens to.
        sortLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry on with its default submit handling.
        searchEpisodes(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke closes the panel and reruns the search; returning true marks the change
        // as handled.
        if (episodeManager.isShowProgressLoader()) {
            showMoreEpisodesLoadingPatientsScreen();
        } else {
            hideMoreEpisodesLoadingPatientsScreen();
        }

        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }

        searchEpisodes(newText);
        return true;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus moving into or out of the search field closes an open panel.
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
    }

    /**
     * The unread query is scoped to the current clinic and the current therapist.
     */
    private void fetchUnreadMessages() {
        MessageManager.getSharedInstance().getUnreadMessagesFromCloud(clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(), messageManagerListener);
    }

    private MessageManager.MessageFetchListener messageManagerListener = new MessageManager.MessageFetchListener() {
        @Override
        public void onComplete(List<Message> messages) {
            // Errors and null results leave the badge as it is.
            if (messages != null) {
                if (badgeListener != null) {
                    MessageManager.getSharedInstance().setNewMessageCount(messages.size());
                    badgeListener.onMessageBadgeUpdate();
                }
            }
        }

        @Override
        public void onError(AppError error) {

        }
    };

    private void searchEpisodes(String query) {
        // getString needs an attached fragment, so nothing runs while it is detached. The leads
        // flag here comes from the filter option.
        if (getActivity() != null) {
            episodeManager.searchEpisodesForPatientTab(query, clinicManager.getCurrentClinicId(), true, UsageDataManager.getSharedInstance().getEpisodeFilterOption().equals(getString(R.string.leads)), new EpisodeManager.EpisodeFetchListener() {
                @Override
                public void onComplete(List<Episode> episodes) {
                    // The search result fills the list directly. Empty or null results show the
                    // no-search-entries text instead of the no-patients text.
                    if (episodes != null) {
                        if (episodes.isEmpty()) {
                            showView(noContentView, getResources().getString(R.string.text_no_search_entries));
                            patientsListAdapter.setEpisodes(episodes);
                        } else {
                            showView(swipeRefreshLayout);
                            hideView(noContentView);
                            patientsListAdapter.setEpisodes(episodes);
                        }
                    } else {
                        showView(noContentView, getResources().getString(R.string.text_no_search_entries));
                    }

                }

                @Override
                public void onError(AppError error) {

                }
            });
        }

    }

    /**
     * The callback type used for the manager's local and cloud patient-tab loads; searchEpisodes
     * uses EpisodeManager's own listener type.
     */
    public interface EpisodeFetchListener {
        void onComplete(List<Episode> episodes);

        void onError(AppError error);
    }

    /**
     * Reading requires the associate to hold the "read.clinic.episode" permission.
     */
    private boolean canReadEpisode(Associate associate) {
        return AssociateUtil.isPermissionPresent(associate, "read.clinic.episode");
    }

    @Override
    public void showDropdown(boolean value) {
        if (value) {
            sortListDropdownImage.setVisibility(View.VISIBLE);
        } else {
            sortListDropdownImage.setVisibility(View.GONE);
        }
    }
}
