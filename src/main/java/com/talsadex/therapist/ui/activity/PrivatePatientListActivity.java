/*
 * Lets the user pick a patient episode from a searchable, sortable list and hands the choice back
 * to the calling activity as a result. onCreate reads the intent flags and wires the views, tabs,
 * search and sort controls, adapters and pull-to-refresh. It then shows the locally stored
 * episodes and follows with a cloud fetch. The leads tab flag, the current clinic id, the sort
 * option held by UsageDataManager and the last search query are shared state that the local, cloud
 * and search loads read, so a reload follows the active tab and sort. Picking an episode finishes
 * with RESULT_OK and the episode id and patient names; close or back finishes with
 * RESULT_CANCELED.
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
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.repository.query.QueryStore;
import com.talsadex.therapist.ui.adapters.PrivateExercisePatientListAdapter;
import com.talsadex.therapist.ui.adapters.SortListViewAdapter;
import com.talsadex.therapist.ui.customview.PrivateExercisePatientListSearchSortView;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrivatePatientListActivity extends BaseActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener, View.OnFocusChangeListener, Animation.AnimationListener {

    /**
     * Keys of the extras put on the result intent when an episode is clicked; a caller reads the
     * chosen episode id and patient names from the returned data under these keys.
     */
    public static final String INTENT_EXTRA_EPISODE_ID = "episode_id";
    public static final String INTENT_EXTRA_PATIENT_FIRST_NAME = "patient_first_name";
    public static final String INTENT_EXTRA_PATIENT_LAST_NAME = "patient_last_name";

    //utility classes
    private EpisodeManager episodeManager;
    private ClinicManager clinicManager;

    //view components
    private LinearLayout leadsTabSegment;
    private Button privateExerciseCloseButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView privateExercisePatientListView;
    private LinearLayout noContentView;
    private TextView noContentText;
    private LinearLayout loadingDataView;
    private ImageView loadingIndicatorImage;
    private TextView privateListTitle;
    private RelativeLayout sortLayout;
    private ListView sortEpisodesListView;
    private PrivateExercisePatientListSearchSortView searchSortView;

    //adapters
    private SortListViewAdapter sortListViewAdapter;//sort list
    private PrivateExercisePatientListAdapter privateExercisePatientListAdapter;

    //animation
    private AnimationDrawable loadingAnimation;
    private Animation animationSlideIn;
    private Animation animationSlideOut;

    /**
     * True while the leads tab is active. It is passed as the leads argument of every local, cloud
     * and search load, and setNoContentText uses it to pick the empty-list message.
     */
    private boolean leads;

    //flag
    private boolean sortListShown;
    /**
     * Filled from the "resource" and "processing" extras in onCreate; in the code shown they only
     * choose the title text in setupViews.
     */
    private boolean isResource;
    private boolean fromResourceProcessing;

    private Button patientsButton;
    private Button leadsButton;
    private String selectedWizardType;
    /**
     * Last text passed to searchEpisodes. When it is non-empty, choosing a sort option re-runs the
     * search instead of reloading every local episode.
     */
    private String searchQuery;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class already sees the value while its own
        // onCreate runs.
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_exercise_patient_list);
        episodeManager = new EpisodeManager(this);
        clinicManager = new ClinicManager(this);
        // Each extra is read only when its key is present, so a missing key leaves the flag false
        // or the string null.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("resource"))
                isResource = getIntent().getExtras().getBoolean("resource");
            if (getIntent().getExtras().containsKey("processing"))
                fromResourceProcessing = getIntent().getExtras().getBoolean("processing");
            if (getIntent().getExtras().containsKey("selectedWizardType"))
                selectedWizardType = getIntent().getStringExtra("selectedWizardType");

        }
        // The order matters: setupViews needs the flags read above for the title, the setup steps
        // after it use the views it looks up, and the first load needs the patient adapter and the
        // no-content view to exist.
        setupViews();
        setupTabs();
        setupSearchSortView();
        setSortListAdapter();
        setSortListViewItemClickListener();
        setPatientListAdapter();
        setPullToRefreshListener();
        // Passing true shows the stored episodes at once and starts the cloud refresh only after
        // the local read completes.
        fetchEpisodesFromDB(true);
    }

    private void setupSearchSortView() {
        searchSortView.setSortClickListener(this);
        searchSortView.setQueryTextListener(this);
        searchSortView.setOnQueryTextFocusChangeListener(this);
    }

    private void setSortListAdapter() {
        // The sort rows come from the same string array that onClick uses to find the position of
        // the stored option when the list opens, so the positions line up.
        sortListViewAdapter = new SortListViewAdapter(getLayoutInflater(), getResources().getStringArray(R.array.episode_chooser_sort_options));
        sortEpisodesListView.setAdapter(sortListViewAdapter);
    }

    private void setSortListViewItemClickListener() {
        sortEpisodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the chosen label with UsageDataManager and then reloads, so sortEpisodes
                // applies the new option to the list that is shown.
                sortListViewAdapter.setSelectedItem(i);
                String selected = (String) sortListViewAdapter.getItem(i);
                UsageDataManager.getSharedInstance().setEpisodeChooserOption(selected);
                // An active query is searched again so the filter is kept. Otherwise all local
                // episodes for the tab are reloaded, without a cloud call.
                if (searchQuery != null && !searchQuery.isEmpty())
                    searchEpisodes(searchQuery);
                else
                    fetchEpisodesFromDB(false);
                // The slide-out animation has this activity as its listener, so onAnimationEnd
                // sets the layout to GONE once it finishes.
                sortLayout.startAnimation(animationSlideOut);
                sortListShown = false;
            }
        });
    }

    private void setPatientListAdapter() {
        privateExercisePatientListAdapter = new PrivateExercisePatientListAdapter(this, new PrivateExercisePatientListAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClicked(Episode episode) {
                // The intent only carries data back through setResult; the activity then finishes
                // and the caller receives RESULT_OK with the three extras.
                Intent intent = new Intent();
                intent.putExtra(INTENT_EXTRA_EPISODE_ID, episode.getEpisodeId());
                intent.putExtra(INTENT_EXTRA_PATIENT_FIRST_NAME, episode.getPatient().getFirstName());
                intent.putExtra(INTENT_EXTRA_PATIENT_LAST_NAME, episode.getPatient().getLastName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        privateExercisePatientListView.setAdapter(privateExercisePatientListAdapter);
    }

    private void setupViews() {
        privateExerciseCloseButton = (Button) findViewById(R.id.private_exercise_button_close);
        privateExerciseCloseButton.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.private_exercise_swipe_refresh);
        privateExercisePatientListView = (ListView) findViewById(R.id.private_exercise_listView);
        sortEpisodesListView = (ListView) findViewById(R.id.private_exercise_sort_list);
        noContentView = (LinearLayout) findViewById(R.id.private_exercise_no_content_view);
        noContentText = (TextView) findViewById(R.id.private_exercise_text_no_content);
        loadingDataView = (LinearLayout) findViewById(R.id.private_exercise_loading_indicator_view);
        loadingIndicatorImage = (ImageView) findViewById(R.id.private_exercise_loading_indicator);
        privateListTitle = (TextView) findViewById(R.id.private_exercise_text_view);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, privateListTitle, 4);
        // The processing flag is checked first, so when both extras are true the title shows the
        // episode resource label. With neither flag set it shows the patient label.
        if (fromResourceProcessing)
            privateListTitle.setText(getResources().getString(R.string.private_resource_label_episode));
        else if (isResource)
            privateListTitle.setText(getResources().getString(R.string.private_resource_label_private_episode));
        else
            privateListTitle.setText(getResources().getString(R.string.private_activity_label_patient));
        sortEpisodesListView = (ListView) findViewById(R.id.private_exercise_sort_list);
        searchSortView = (PrivateExercisePatientListSearchSortView) findViewById(R.id.private_exercise_search_sort);
        sortLayout = (RelativeLayout) findViewById(R.id.private_exercise_sort_list_container);

        animationSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        // Only the slide-out animation gets the listener, so the layout is hidden after sliding
        // out, while sliding in leaves it visible.
        animationSlideOut.setAnimationListener(this);
    }

    private void setupTabs() {
        leadsTabSegment = (LinearLayout) findViewById(R.id.private_exercise_leads_segment);
        // The leads tab is shown or hidden only when the current clinic exists and its
        // lead-generation value is non-null; otherwise the segment keeps the visibility its layout
        // gives it.
        Clinic clinic = clinicManager.getClinicById(clinicManager.getCurrentClinicId());
        if(clinic != null && clinic.getLeadGeneration() != null) {
            if (clinic.getLeadGeneration()) {
                leadsTabSegment.setVisibility(View.VISIBLE);
            } else {
                leadsTabSegment.setVisibility(View.GONE);
            }
        }
        patientsButton = (Button) findViewById(R.id.private_exercise_button_patients);
        patientsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // leads is updated before the reload, so the fetch and the empty-list text both
                // use the newly chosen tab. This reload reads local data only and ignores any
                // search query.
                leads = false;
                toggleTabs();
                fetchEpisodesFromDB(false);
            }
        });

        leadsButton = (Button) findViewById(R.id.private_exercise_button_leads);
        leadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leads = true;
                toggleTabs();
                fetchEpisodesFromDB(false);
            }
        });

        // Applies the first styling while leads is still false, so the patients tab starts out
        // selected.
        toggleTabs();
    }

    /**
     * The active tab gets black text on a white background; the inactive tab gets white text on
     * the leads_tab_background drawable.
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

    private void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes straight to the cloud. episodeFetchListener turns the
                // spinner off on both success and error.
                fetchEpisodesFromCloud();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.private_exercise_button_close:
                closeButtonClicked();
                break;
            // This id belongs to the sort button inside the search and sort view, which sends its
            // clicks here through setSortClickListener in setupSearchSortView.
            case R.id.private_exercise_list_button_sort:
                Common.hideKeyboard(PrivatePatientListActivity.this);
                if (!sortListShown) {
                    sortLayout.setVisibility(View.VISIBLE);
                    sortLayout.startAnimation(animationSlideIn);
                    String selectedEpisodeChooserSortOption = UsageDataManager.getSharedInstance().getEpisodeChooserSortOption();
                    String[] sortList = getResources().getStringArray(R.array.episode_chooser_sort_options);
                    // Highlights the row for the stored option each time the list opens, so it
                    // matches a choice made before.
                    int position = QueryStore.getSortOptionPosition(sortList, selectedEpisodeChooserSortOption);
                    sortListViewAdapter.setSelectedItem(position);
                    sortListShown = true;
                } else {
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
                break;
        }
    }

    private void closeButtonClicked() {
        // Close and back both return RESULT_CANCELED, so the caller gets no episode data on either
        // path.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void fetchEpisodesFromDB(final boolean shouldFetchFromCloud) {
        episodeManager.getLocalEpisodes(clinicManager.getCurrentClinicId(), false, leads, new PatientsFragment.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                // A null result shows the empty view and leaves the adapter as it was. Otherwise
                // the sorted list replaces the adapter content, and the empty view is toggled by
                // size.
                if (episodes != null) {
                    episodes = sortEpisodes(episodes);
                    privateExercisePatientListAdapter.setEpisodes(episodes);
                    if (episodes != null && !episodes.isEmpty()) {
                        hideView(noContentView);
                    } else {
                        showView(noContentView);
                    }
                } else {
                    showView(noContentView);
                }
                // The cloud fetch is chained only here, after the local read completes, so stored
                // data is shown first. If the local read fails, onError does nothing and no cloud
                // fetch follows.
                if (shouldFetchFromCloud)
                    fetchEpisodesFromCloud();
            }

            @Override
            public void onError(AppError appError) {

            }
        });
    }

    /**
     * Shared handler for cloud results and for the local reload that follows a tab change. It
     * hides the loading screen, stops the refresh spinner and marks patient data as fetched, so
     * later cloud fetches skip the full-screen loader.
     */
    private final PatientsFragment.EpisodeFetchListener episodeFetchListener = new PatientsFragment.EpisodeFetchListener() {
        @Override
        public void onComplete(List<Episode> episodes) {
            hideLoadingPatientsScreen();
            UsageDataManager.getSharedInstance().setPatientDataFetched(true);
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            if (episodes != null) {
                // An empty list is still set on the adapter so rows from an earlier load are
                // cleared before the empty view is shown.
                if (episodes.isEmpty()) {
                    privateExercisePatientListAdapter.setEpisodes(episodes);
                    showView(noContentView);
                } else {
                    episodes = sortEpisodes(episodes);
                    privateExercisePatientListAdapter.setEpisodes(episodes);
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
            hideLoadingPatientsScreen();
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private void fetchEpisodesFromCloud() {
        // The full-screen loader appears only until a load reaches episodeFetchListener.onComplete
        // and sets the flag; onError does not set it. After that, only the swipe spinner marks a
        // refresh.
        if (!UsageDataManager.getSharedInstance().isPatientDataFetched())
            showLoadingPatientsScreen();
        // Captures the tab at request time. For example, a request made with leads false when the
        // user then taps the leads tab gives false != true, so the stale cloud result is dropped
        // and local leads are loaded instead.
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
     * Sorts the episodes in place by the sort option chosen in the episode chooser.
     *
     * @param episodes
     * @return sortedEpisodes
     */
    private List<Episode> sortEpisodes(List<Episode> episodes) {
        // A null option is replaced so that equals can be called. Any value matching none of the
        // four labels leaves the list in its given order.
        String episodeChooserSortOption = UsageDataManager.getSharedInstance().getEpisodeChooserSortOption();
        if (episodeChooserSortOption == null)
            episodeChooserSortOption = "";
        if (episodeChooserSortOption.equals(getResources().getString(R.string.first_name_ascending))) {
            // compareToIgnoreCase ignores case, so "anna" sorts before "Bob". Collections.sort is
            // stable, so patients with equal names keep their earlier relative order.
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode episode, Episode episode1) {
                    return episode.getPatient().getFirstName().compareToIgnoreCase(episode1.getPatient().getFirstName());
                }
            });
        } else if (episodeChooserSortOption.equals(getResources().getString(R.string.first_name_descending))) {
            // The arguments are swapped compared with the ascending case, which reverses the
            // order.
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode episode, Episode episode1) {
                    return episode1.getPatient().getFirstName().compareToIgnoreCase(episode.getPatient().getFirstName());
                }
            });
        } else if (episodeChooserSortOption.equals(getString(R.string.last_name_ascending))) {
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode episode, Episode episode1) {
                    return episode.getPatient().getLastName().compareToIgnoreCase(episode1.getPatient().getLastName());
                }
            });
        } else if (episodeChooserSortOption.equals(getString(R.string.last_name_descending))) {
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode episode, Episode episode1) {
                    return episode1.getPatient().getLastName().compareToIgnoreCase(episode.getPatient().getLastName());
                }
            });
        }
        return episodes;
    }

    /**
     * Showing the no-content view also refreshes its message for the active tab, so callers never
     * set that text themselves.
     */
    private void showView(View viewToShow) {
        viewToShow.setVisibility(View.VISIBLE);

        if (viewToShow.getId() == R.id.private_exercise_no_content_view)
            setNoContentText();
    }

    private void hideView(View viewToHide) {
        viewToHide.setVisibility(View.GONE);
    }

    private void setNoContentText() {
        if (leads)
            noContentText.setText(getResources().getString(R.string.text_no_leads));
        else
            noContentText.setText(getResources().getString(R.string.text_no_patients));
    }

    private void showLoadingPatientsScreen() {
        loadingDataView.setVisibility(View.VISIBLE);
        // The indicator image's background is cast to AnimationDrawable and kept in a field, so
        // hideLoadingPatientsScreen can stop that same animation.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();
    }

    private void hideLoadingPatientsScreen() {
        // The null check covers a hide that comes before any show, such as when the loader was
        // skipped because data had already been fetched.
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        // INVISIBLE rather than GONE, so the loading view keeps its space in the layout.
        loadingDataView.setVisibility(View.INVISIBLE);
    }

    /**
     * SearchView.OnQueryTextListener callback method
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchEpisodes(query);
        // Returning false lets the SearchView also run its default submit handling after the
        // search starts.
        return false;
    }

    /**
     * SearchView.OnQueryTextListener callback method
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing closes an open sort list before the results change.
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
        searchEpisodes(newText);
        // Returning true marks the change as handled by this listener.
        return true;
    }

    private void searchEpisodes(String searchQuery) {
        // Stored even when empty; an empty query makes a later sort choice reload the full local
        // list instead of searching.
        this.searchQuery = searchQuery;
        episodeManager.searchEpisodes(searchQuery, clinicManager.getCurrentClinicId(), false, leads, new EpisodeManager.EpisodeFetchListener() {
            @Override
            public void onComplete(List<Episode> episodes) {
                // Search results go through the same sort as the other loads and replace the
                // adapter content, with the empty view toggled by size.
                episodes = sortEpisodes(episodes);
                privateExercisePatientListAdapter.setEpisodes(episodes);
                if (episodes != null && !episodes.isEmpty()) {
                    hideView(noContentView);
                } else {
                    showView(noContentView);
                }
            }

            @Override
            public void onError(AppError appError) {

            }
        });
    }

    /**
     * View.OnFocusChangeListener callback method for the search query field; hides the sort list.
     */
    @Override
    public void onFocusChange(View view, boolean queryTextFocused) {
        // Any focus change on the query field, gained or lost, slides away an open sort list.
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // This runs only for the slide-out animation, the one that has this listener, so the sort
        // list leaves the layout only after it has finished sliding.
        sortLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
