/*
 * Shows the current clinic's episodes so the user can pick one for a personal exercise or for a
 * resource, switching between patients and leads and supporting search and sorting. onCreate reads
 * the extras and the exercise held by PrescriptionManager, wires the views, and then calls
 * fetchEpisodesFromDB(true), which shows locally stored episodes first and then requests fresh
 * ones from the cloud. Cloud results pass through episodeFetchListener, which narrows them to one
 * patient in private mode, sorts them and fills the adapter. The leads flag, the sort option kept
 * in UsageDataManager and the last search query are shared by every fetch and search path. Picking
 * an episode either opens ResourceProcessingActivity or stores the episode id and a new
 * Prescription in PrescriptionManager, then closes this screen.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.PrescriptionManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.ui.adapters.PrivateExercisePatientListAdapter;
import com.talsadex.therapist.ui.adapters.SortListViewAdapter;
import com.talsadex.therapist.ui.customview.PrivateExercisePatientListSearchSortView;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrivateEpisodeListActivity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener,
        Animation.AnimationListener, View.OnFocusChangeListener {

    /**
     * True while the leads tab is selected. It is passed to every local, cloud and search request,
     * and it picks the empty-list text in setNoContentText.
     */
    private boolean leads;
    /**
     * Comes from the "resource" extra. When false, the exercise taken from PrescriptionManager
     * decides whether the list is limited to one patient.
     */
    private boolean isResource;
    /**
     * Read only when isResource is true; if set, every list and search result is narrowed to
     * patientId.
     */
    private boolean isPrivateResource;
    /**
     * Comes from the "patientId" extra, but in exercise mode the exercise's own patient id
     * replaces it when present.
     */
    private String patientId;
    private Exercise exercise;

    /** Private Exercise Episodes layout **/
    private LinearLayout loadingDataView;
    private ImageView loadingIndicatorImage;
    private AnimationDrawable loadingAnimation;
    private ListView privateExerciseEpisodeListView;
    private LinearLayout noContentView;
    private TextView noContentText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout leadsTabSegment;
    private Button patientsButton;
    private Button leadsButton;
    private ListView sortEpisodesListView;
    private RelativeLayout sortLayout;
    private PrivateExercisePatientListSearchSortView searchSortView;
    private Button privateExerciseCloseButton;
    private TextView textViewLabel;

    private Animation animationSlideIn;
    private Animation animationSlideOut;
    /**
     * Tracks whether the sort panel is open, so each close path starts the slide-out only once;
     * the panel becomes GONE in onAnimationEnd.
     */
    private boolean sortListShown;

    private SortListViewAdapter sortListViewAdapter;

    private PrivateExercisePatientListAdapter privateExerciseEpisodeListAdapter;
    private EpisodeManager episodeManager;
    private ClinicManager clinicManager;
    private String selectedWizardType;
    /**
     * Holds the last query text. When it is non-empty, a new sort choice re-runs the search
     * instead of reloading the full list.
     */
    private String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_exercise_episode_list);
        episodeManager = new EpisodeManager(this);
        clinicManager = new ClinicManager(this);

        // Each extra is read only if its key exists, so missing keys leave the defaults of false
        // and null.
        if (getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("resource")) {
                isResource = getIntent().getExtras().getBoolean("resource");
            }

            if(getIntent().getExtras().containsKey("privateResource")) {
                isPrivateResource = getIntent().getExtras().getBoolean("privateResource");
            }

            if(getIntent().getExtras().containsKey("patientId")) {
                patientId = getIntent().getExtras().getString("patientId");
            }

            if(getIntent().getExtras().containsKey("selectedWizardType")) {
                selectedWizardType = getIntent().getExtras().getString("selectedWizardType");
            }
        }

        // In exercise mode the exercise's patient id takes priority over the extra; if the
        // exercise or its patient id is null, the extra value stays.
        if(!isResource) {
            exercise = PrescriptionManager.getInstance().getExercise();
            if(exercise != null) {
                if(exercise.getPatientId() != null) {
                    patientId = exercise.getPatientId();
                }
            }
        }

        // setupViews must run first because the later setup steps use the views it finds. The
        // adapter must exist before fetchEpisodesFromDB, whose callbacks write into it. Passing
        // true here chains a cloud request after the local load.
        setupViews();
        setupSearchSortView();
        setSortListAdapter();
        setSortListViewItemClickListener();
        setupTabs();
        setEpisodeListAdapter();
        setPullToRefreshListener();
        fetchEpisodesFromDB(true);
    }

    private void setupSearchSortView() {
        // The sort button's clicks arrive in this activity's onClick, under the
        // private_exercise_list_button_sort case.
        searchSortView.setSortClickListener(this);
        searchSortView.setQueryTextListener(this);
        searchSortView.setOnQueryTextFocusChangeListener(this);
    }

    private void setSortListAdapter() {
        // The option labels come from a string array, and sortEpisodes compares the stored option
        // against separate string resources. The array entries must match those strings exactly,
        // or no sort is applied.
        this.sortListViewAdapter = new SortListViewAdapter(getLayoutInflater(), getResources().getStringArray(R.array.episode_chooser_sort_options));
        this.sortEpisodesListView.setAdapter(this.sortListViewAdapter);
    }

    private void setSortListViewItemClickListener() {
        sortEpisodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The option text is stored in the shared usage data, so sortEpisodes and the
                // highlighted row both read it from there. The local re-read, or the search while
                // a query is shown, applies the new order without a cloud call.
                sortListViewAdapter.setSelectedItem(position);
                String sortOption = (String) sortListViewAdapter.getItem(position);
                UsageDataManager.getSharedInstance().setEpisodeChooserOption(sortOption);

                if (searchQuery != null && !searchQuery.isEmpty())
                    searchEpisodes(searchQuery);
                else
                    fetchEpisodesFromDB(false);

                // Only the slide-out animation has a listener, and its end hides the panel.
                sortLayout.startAnimation(animationSlideOut);
                sortListShown = false;
            }
        });
    }

    /**
     * Resource mode with a private resource, or exercise mode with a private exercise, loads only
     * patientId's episodes; every other case loads the clinic's episodes for the current tab. Only
     * onCreate passes true; tab switches and sort changes reload local data only.
     */
    private void fetchEpisodesFromDB(boolean fetchDataFromCloud) {
        if(isResource) {
            if(isPrivateResource) {
                getLocalEpisodesForPatient(fetchDataFromCloud);
            } else {
                getLocalEpisodes(fetchDataFromCloud);
            }
        } else {
            if(exercise.isPrivateFlag()) {
                getLocalEpisodesForPatient(fetchDataFromCloud);
            } else {
                getLocalEpisodes(fetchDataFromCloud);
            }
        }
    }

    /**
     * Loads stored episodes for the clinic and the current tab, sorts and shows them. The cloud
     * fetch starts inside the callback, so the local list is on screen before the network result
     * replaces it.
     */
    private void getLocalEpisodes(boolean fetchDataFromCloud) {
        episodeManager.getLocalEpisodes(clinicManager.getCurrentClinicId(), false, leads, new PatientsFragment.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                if (episodes != null) {

                    episodes = sortEpisodes(episodes);
                    privateExerciseEpisodeListAdapter.setEpisodes(episodes);

                    if (episodes != null && !episodes.isEmpty()) {
                        hideView(noContentView);
                    } else {
                        showView(noContentView);
                    }
                } else {
                    // A null result shows the empty view but does not clear rows already in the
                    // adapter.
                    showView(noContentView);
                }
                if (fetchDataFromCloud) {
                    fetchEpisodesFromCloud();
                }
            }
            @Override
            public void onError(AppError appError) {

            }
        });
    }

    /**
     * Same flow as getLocalEpisodes, but the local query is scoped to patientId.
     */
    private void getLocalEpisodesForPatient(boolean fetchDataFromCloud) {
        episodeManager.getLocalEpisodesForPatient(clinicManager.getCurrentClinicId(), patientId, leads, new PatientsFragment.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                if (episodes != null) {

                    episodes = sortEpisodes(episodes);
                    privateExerciseEpisodeListAdapter.setEpisodes(episodes);

                    if (episodes != null && !episodes.isEmpty()) {
                        hideView(noContentView);
                    } else {
                        showView(noContentView);
                    }
                } else {
                    showView(noContentView);
                }
                if (fetchDataFromCloud) {
                    fetchEpisodesFromCloud();
                }
            }
            @Override
            public void onError(AppError appError) {

            }
        });

    }


    /**
     * A pull refresh goes straight to the cloud; episodeFetchListener stops the spinner on both
     * success and error.
     */
    private void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchEpisodesFromCloud();
            }
        });
    }

    /**
     * Shared completion handler for cloud results and for the local re-read after a tab change.
     * The cloud request is not scoped to a patient, so private mode filters here before sorting.
     */
    private final PatientsFragment.EpisodeFetchListener episodeFetchListener = new PatientsFragment.EpisodeFetchListener() {
        @Override
        public void onComplete(List<Episode> episodes) {

            hideLoadingPatientsScreen();
            // Once set, later calls to fetchEpisodesFromCloud skip the full-screen loading overlay
            // and rely on the refresh spinner or the list already shown.
            UsageDataManager.getSharedInstance().setPatientDataFetched(true);

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (episodes != null) {
                if(episodes.isEmpty()){
                    // An empty result is still handed to the adapter, so rows from an earlier load
                    // are cleared.
                    privateExerciseEpisodeListAdapter.setEpisodes(episodes);
                    showView(noContentView);
                }else {
                    if (isResource) {
                        if(isPrivateResource) {
                            episodes = filterEpisodes(episodes);
                        }
                    } else {
                        if(exercise.isPrivateFlag()) {
                            episodes = filterEpisodes(episodes);
                        }
                    }

                    episodes = sortEpisodes(episodes);
                    privateExerciseEpisodeListAdapter.setEpisodes(episodes);

                    // Filtering can empty a non-empty result. For example, if five clinic episodes
                    // arrive and none belongs to patientId, the empty view is shown.
                    if (episodes != null && !episodes.isEmpty()) {

                        hideView(noContentView);
                    } else {
                        showView(noContentView);
                    }
                }
            } else {
                showView(noContentView);
            }
        }

        @Override
        public void onError(AppError appError) {
            // On error only the loading indicators are cleared; the list keeps whatever the local
            // load showed.
            hideLoadingPatientsScreen();
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };


    private void fetchEpisodesFromCloud() {
        if(!UsageDataManager.getSharedInstance().isPatientDataFetched()) {
            showLoadingPatientsScreen();
        }
        // The tab is captured when the request starts. If the user switches tabs before the
        // response arrives, the response belongs to the other tab and is dropped. For example, a
        // request sent with leads=false that returns after the leads tap leads to a local re-read
        // of the leads list.
        final boolean requestLeads = leads;
        episodeManager.getEpisodesFromCloud(clinicManager.getCurrentClinicId(), false, leads, new PatientsFragment.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                if (requestLeads == leads) {
                    episodeFetchListener.onComplete(episodes);
                } else {
                    episodeManager.getLocalEpisodes(clinicManager.getCurrentClinicId(), false, leads, episodeFetchListener);
                }
            }
            @Override
            public void onError(AppError appError) {
                episodeFetchListener.onError(appError);
            }
        });
    }

    /**
     * Builds a new list that keeps episodes whose patient id equals patientId and leaves the input
     * untouched. If patientId is null, equals never matches, so the result is empty.
     */
    private List<Episode> filterEpisodes(List<Episode> episodeList) {
        List<Episode> result = new ArrayList<>();
        for(Episode episode : episodeList) {
            if(episode.getPatient().getId().equals(patientId)) {
                result.add(episode);
            }
        }
        return result;
    }

    /**
     * Writes the given text into noContentText whichever view is passed; searchEpisodes uses this
     * for its no-match message.
     */
    private void showView(View view, String textValue) {
        view.setVisibility(View.VISIBLE);
        noContentText.setText(textValue);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        // Only the no-content view gets the tab text, so after a search message the next list load
        // restores the patients or leads wording.
        if (view.getId() == R.id.private_exercise_no_content_view_episode) {
            setNoContentText();
        }
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }


    private void setNoContentText() {
        if (leads) {
            noContentText.setText(getResources().getString(R.string.text_no_leads));
        } else {
            noContentText.setText(getResources().getString(R.string.text_no_patients));
        }
    }

    private void showLoadingPatientsScreen(){
        loadingDataView.setVisibility(View.VISIBLE);
        // The animation is taken from the image background each time and kept in the field, so
        // hideLoadingPatientsScreen can stop it.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();
    }

    private void hideLoadingPatientsScreen(){
        if(loadingAnimation != null && loadingAnimation.isRunning()){
            loadingAnimation.stop();
        }
        // INVISIBLE keeps the overlay's layout space, unlike the GONE used for the other views.
        loadingDataView.setVisibility(View.INVISIBLE);
    }

    private void setEpisodeListAdapter() {
        // In resource mode a click opens the processing screen. Otherwise it builds a
        // personal-exercise Prescription, stores it and the episode id in the PrescriptionManager
        // singleton, and finishes, leaving both values there after this screen closes.
        this.privateExerciseEpisodeListAdapter = new PrivateExercisePatientListAdapter(this, new PrivateExercisePatientListAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClicked(Episode episode) {

               if(isResource) {
                   showResourceProcessingScreen(episode.getEpisodeId());
               } else {
                   Prescription prescription = new Prescription();
                   prescription.setName(getResources().getString(R.string.personal_exercise));
                   // The prescribed value is the current epoch time in milliseconds, stored as a
                   // string.
                   prescription.setPrescribed(String.valueOf(System.currentTimeMillis()));
                   // A frequency already picked on the settings screen is kept.
                   if (PrescriptionManager.getInstance().getPrescription() != null) prescription.setFrequencyPerDay(PrescriptionManager.getInstance().getPrescription().getFrequencyPerDay());
                   PrescriptionManager.getInstance().setEpisodeId(episode.getEpisodeId());
                   PrescriptionManager.getInstance().setPrescription(prescription);
                   finish();
               }
            }
        });

        this.privateExerciseEpisodeListView.setAdapter(privateExerciseEpisodeListAdapter);
    }

    private void showResourceProcessingScreen(String episodeId) {
        Intent intent = new Intent(this, ResourceProcessingActivity.class);
        // The episode id goes under the "episode_id" key, and this screen finishes, so going back
        // from the processing screen skips it.
        intent.putExtra("episode_id", episodeId);
        startActivity(intent);
        finish();
    }

    private void setupViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.private_exercise_swipe_refresh_episode);
        noContentView = (LinearLayout) findViewById(R.id.private_exercise_no_content_view_episode);
        noContentText = (TextView) findViewById(R.id.private_exercise_text_no_content);
        loadingDataView = (LinearLayout) findViewById(R.id.private_exercise_loading_indicator_view_episode);
        loadingIndicatorImage = (ImageView) findViewById(R.id.private_exercise_loading_indicator_episode);
        privateExerciseEpisodeListView = (ListView) findViewById(R.id.private_exercise_listView_episode);
        sortEpisodesListView = (ListView) findViewById(R.id.private_exercise_sort_list);
        searchSortView = (PrivateExercisePatientListSearchSortView) findViewById(R.id.private_exercise_search_sort);
        sortLayout = (RelativeLayout) findViewById(R.id.private_exercise_sort_list_container);
        textViewLabel = (TextView) findViewById(R.id.private_exercise_text_view_episode);

        // The return value is discarded; only the call itself happens before setFont.
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, textViewLabel, 4);

        // The label depends on the mode. In exercise mode with a null exercise no text is set, so
        // the layout's own text remains.
        if(isResource) {
            if (isPrivateResource) {
                textViewLabel.setText(getResources().getString(R.string.private_resource_label_private_episode));
            } else {
                textViewLabel.setText(getResources().getString(R.string.private_resource_label_episode));
            }
        } else {
            if(exercise != null) {
                if(exercise.isPrivateFlag()) {
                    textViewLabel.setText(getResources().getString(R.string.private_activity_label_patient));
                } else {
                    textViewLabel.setText(getResources().getString(R.string.private_activity_label_episode));
                }
            }
        }

        privateExerciseCloseButton = (Button) findViewById(R.id.private_exercise_button_close_episode);
        privateExerciseCloseButton.setOnClickListener(this);

        animationSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);

        animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        // Registering only on slide-out means onAnimationEnd runs for closing the panel, while
        // slide-in leaves it visible.
        animationSlideOut.setAnimationListener(this);
    }

    private void setupTabs() {
        leadsTabSegment = (LinearLayout) findViewById(R.id.private_exercise_leads_segment);
        Clinic clinic = clinicManager.getClinicById(clinicManager.getCurrentClinicId());
        // The leads tab is shown only when the clinic's lead generation flag is true. A missing
        // clinic or a null flag leaves the layout's default visibility.
        if (clinic != null && clinic.getLeadGeneration() != null) {
            if(clinic.getLeadGeneration()) {
                leadsTabSegment.setVisibility(View.VISIBLE);
            } else {
                leadsTabSegment.setVisibility(View.GONE);
            }
        }

        patientsButton = (Button) findViewById(R.id.private_exercise_button_patients);
        patientsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching tabs restyles the buttons and reloads local data only; an active
                // search query is not re-run.
                leads = false;
                toggleTabs();
                fetchEpisodesFromDB(false);
            }
        });

        leadsButton = (Button) findViewById(R.id.private_exercise_button_leads);
        leadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leads = true;
                toggleTabs();
                fetchEpisodesFromDB(false);
            }
        });

        // leads starts false, so the first call styles the patients tab as selected.
        toggleTabs();
    }

    /**
     * The selected tab gets black text on a white background; the other gets white text on
     * leads_tab_background.
     */
    private void toggleTabs() {

        if (leads) {
            leadsButton.setTextColor(getResources().getColor(R.color.black));
            leadsButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
            patientsButton.setTextColor(getResources().getColor(R.color.white_background_color));
            patientsButton.setBackground(getResources().getDrawable(R.drawable.leads_tab_background));
        } else {
            patientsButton.setTextColor(getResources().getColor(R.color.black));
            patientsButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
            leadsButton.setTextColor(getResources().getColor(R.color.white_background_color));
            leadsButton.setBackground(getResources().getDrawable(R.drawable.leads_tab_background));
        }
    }

    /**
     * Sorts the list in place and returns the same reference. A null option is mapped to an empty
     * string, and any option that matches no string leaves the order as delivered. Names compare
     * ignoring case, so "adam" comes before "Bob" ascending. Collections.sort is stable, so equal
     * names keep their incoming order.
     */
    private List<Episode> sortEpisodes(List<Episode> episodes) {
        String sortOption = UsageDataManager.getSharedInstance().getEpisodeChooserSortOption();
        if(sortOption == null){
            sortOption = "";
        }
        if(sortOption.equals(getResources().getString(R.string.first_name_ascending))){
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode p1, Episode p2) {
                    return (p1.getPatient().getFirstName().compareToIgnoreCase(p2.getPatient().getFirstName()));
                }
            });
        }else if(sortOption.equals(getResources().getString(R.string.first_name_descending))){
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode p1, Episode p2) {
                    return (p2.getPatient().getFirstName().compareToIgnoreCase(p1.getPatient().getFirstName()));
                }
            });
        }else if(sortOption.equals(getString(R.string.last_name_ascending))){
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode p1, Episode p2) {
                    return (p1.getPatient().getLastName().compareToIgnoreCase(p2.getPatient().getLastName()));
                }
            });
        }else if(sortOption.equals(getString(R.string.last_name_descending))){
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode p1, Episode p2) {
                    return (p2.getPatient().getLastName().compareToIgnoreCase(p1.getPatient().getLastName()));
                }
            });
        }
        return episodes;
    }

    @Override
    public void onClick(View view) {
        // The sort button's listener is registered through searchSortView, so its click is handled
        // here too.
        switch (view.getId()) {
            case R.id.private_exercise_button_close_episode:
                closeButtonClicked();
                break;

            case R.id.private_exercise_list_button_sort:
                // The keyboard is hidden before the panel opens, so it does not cover the sort
                // list.
                Common.hideKeyboard(this);
                if (!sortListShown) {
                    sortLayout.setVisibility(View.VISIBLE);
                    sortLayout.startAnimation(animationSlideIn);
                    // When the panel opens, the highlighted row is looked up from the stored
                    // option. A choice made on another screen that shares UsageDataManager also
                    // shows here.
                    sortListViewAdapter.setSelectedItem(QueryStore.getSortOptionPosition(getResources().getStringArray(R.array.episode_chooser_sort_options),
                            UsageDataManager.getSharedInstance().getEpisodeChooserSortOption()));
                    sortListShown = true;
                } else {
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
                break;
        }
    }

    private void closeButtonClicked() {
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchEpisodes(query);
        // Returning false lets the SearchView perform its default submit action after the search
        // starts.
        return false;
    }

    /**
     * Every text change runs a search and closes an open sort panel. Clearing the field searches
     * with "" and stores it, so a later sort choice reloads the full local list instead of
     * searching.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        if(sortListShown)
        {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
        searchEpisodes(s);
        return true;
    }

    private void searchEpisodes(String query) {
        // Storing the query here lets a later sort choice re-run the same search.
        searchQuery = query;
        this.episodeManager.searchEpisodes(query, clinicManager.getCurrentClinicId(), false, leads, new EpisodeManager.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                // A private exercise or resource is limited to its patient's episodes, as in the list.
                if (episodes != null && (isResource ? isPrivateResource : exercise.isPrivateFlag())) episodes.removeIf(e -> !e.getPatient().getId().equals(patientId));
                episodes = sortEpisodes(episodes);
                privateExerciseEpisodeListAdapter.setEpisodes(episodes);
                if (episodes != null && !episodes.isEmpty()) {
                    hideView(noContentView);
                } else {
                    // An empty search result shows a no-match message instead of the tab-specific
                    // empty text.
                    showView(noContentView, getResources().getString(R.string.text_no_search_entries));
                }
            }

            @Override
            public void onError(AppError appError) {

            }
        });
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only animationSlideOut carries this listener, so this runs when the sort panel finishes
        // closing.
        sortLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Focusing the search field or leaving it closes an open sort panel, so the panel does not
        // stay over the results.
        if(sortListShown){
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
    }
}
