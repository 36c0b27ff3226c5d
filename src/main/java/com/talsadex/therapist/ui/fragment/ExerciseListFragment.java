/*
 * Shows the current therapist's exercises for the current clinic. The list is read first from the
 * local database and then from the server call chosen by the filter option stored in
 * UsageDataManager: my saved, my clinic or my clinic group. A slide-down panel changes that filter
 * and the stored sort option, and the search box reruns searches through ExerciseManager. Archive
 * mode lets rows be marked, deleted on the server and then deleted locally. The field exercises
 * holds the latest full list while the adapter may show search results, and archivedExerciseList
 * keeps marked rows across refreshes. onCreateView builds views, adapters and stored defaults
 * before the first fetch.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.ExerciseManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.EpisodeFilter;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.ui.activity.ExerciseDescriptionActivity;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.ui.adapters.ExerciseListAdapter;
import com.talsadex.therapist.ui.adapters.FilterSortListViewAdapter;
import com.talsadex.therapist.ui.customview.CommonListHeader;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.customview.SearchSortView;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.FilterType;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for clicks, search text, search focus, row marking and tapping,
 * the slide-out animation and the filter/sort adapter's dropdown callback, so every one of those
 * events ends up in the methods below.
 */
public class ExerciseListFragment extends BaseFragment implements View.OnClickListener, SearchView.OnQueryTextListener, ExerciseListAdapter.DeleteExerciseListener, ExerciseListAdapter.ExerciseTapListener, Animation.AnimationListener, View.OnFocusChangeListener, FilterSortListViewAdapter.FilterSortListViewAdapterDelegate {
    private ListView exerciseListView;
    private CommonListHeader exerciseListHeader;
    private ExerciseListAdapter exerciseListAdapter;
    static public final int REQUEST_CODE_EXERCISE = 101;
    static public final int REQUEST_CODE_EXERCISE_DESCRIPTION = 1000;
    /**
     * Rows picked for deletion in archive mode. It stays null until the first row is marked; after
     * that it is cleared rather than set back to null, so callers still check for null.
     */
    private List<Exercise> archivedExerciseList;
    private Button deleteExerciseButton;
    private AnimationDrawable loadingAnimation;
    private LinearLayout loadingIndicatorView;
    private ImageView loadingIndicatorImage;
    private ImageView sortListDropdownImage;
    /**
     * Kept from onCreateOptionsMenu; showMenuItem reads items by position from it, and the sort
     * panel reads the cancel item from it when it leaves archive mode.
     */
    private Menu menu;
    /**
     * True from the archive menu action until cancel; searchExercises only copies selection marks
     * into results while it is set.
     */
    private boolean isArchiveMode = false;
    /**
     * Set only by the three server fetch callbacks, and read by onPrepareOptionsMenu to hide the
     * archive action when there is nothing to archive.
     */
    private boolean exercisesAreEmpty;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ExerciseManager exerciseManager;

    private SearchSortView searchSortView;

    /**
     * The last full list from the database or server. Search results go to the adapter only and
     * never replace this list, so cancelling archive mode can repaint from it.
     */
    private List<Exercise> exercises = new ArrayList<>();

    /**
     * Created in onCreate and used for the clinic group lookup and unread messages;
     * fetchExercisesFromDatabase and searchExercises build their own ClinicManager instead.
     */
    private ClinicManager clinicManager;

    private ListView sortExercisesListView;
    private RelativeLayout sortLayout;
    /**
     * Turns false as soon as the slide-out animation starts; the panel itself is set to GONE only
     * in onAnimationEnd.
     */
    private boolean sortListShown;
    private Animation animationSlideIn;
    private Animation animationSlideOut;

    private FilterSortListViewAdapter filterSortListViewAdapter;

    private ProgressDialog progressDialog;

    /**
     * When no listener is set, messageManagerListener neither stores the unread count nor asks for
     * a badge update.
     */
    private HomeActivity.BadgeListener badgeListener;

    public void setBadgeListener(HomeActivity.BadgeListener badgeListener) {
        this.badgeListener = badgeListener;
    }

    // Resultant activity callback launcher
    ActivityResultLauncher<Intent> exerciseActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK reloads; a cancelled or failed result leaves the list as it
                    // is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshExercises();
                    }
                }
            });

    public ExerciseListFragment() {
        // Required empty public constructor
    }

    public static ExerciseListFragment newInstance(Bundle extras) {
        ExerciseListFragment fragment = new ExerciseListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which fills the menu field. The
     * clinicManager field is created here, before onCreateView starts any fetch that reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isArchiveMode = false;
        setHasOptionsMenu(true);
        clinicManager = new ClinicManager(getActivity());
    }

    /**
     * The order matters. setupViews must find the views that every later step uses, and the header
     * is added before setAdapter, which older ListView versions require. setDefaultExerciseFilter
     * runs before the fetch because the fetch calls equals on the stored filter option and would
     * throw on null. fetchExercisesFromDatabase also creates exerciseManager, which the sort
     * panel's click handler uses later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exercise_list, container, false);

        setupViews(view);
        setupSearchSortView();
        setupListViewHeader();
        setDefaultExerciseFilter();
        setListViewAdapter();
        setSortExercisesListAdapter();
        setSortListViewItemClickListener();
        fetchExercisesFromDatabase(true);
        setPullToRefreshListener();
        return view;
    }

    /**
     * Only null or empty stored values are replaced, with name ascending and my saved. Any
     * non-empty choice a user made earlier survives new fragment instances.
     */
    private void setDefaultExerciseFilter() {
        if (UsageDataManager.getSharedInstance().getExerciseSortOption() == null || UsageDataManager.getSharedInstance().getExerciseSortOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setExerciseSortOption(getResources().getString(R.string.name_ascending));
        }
        if (UsageDataManager.getSharedInstance().getExerciseFilterOption() == null || UsageDataManager.getSharedInstance().getExerciseFilterOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setExerciseFilterOption(getResources().getString(R.string.my_saved));
        }
    }

    /**
     * Builds one flat list: a Filter by label row, the clinic filter rows, a Sort by label row,
     * then the sort rows. With, say, 3 filters and 4 sorts, a non-associate gets 9 rows with
     * labels at positions 0 and 4. An associate gets only the 4 sort rows and no labels, so cannot
     * change the filter here.
     */
    private void setSortExercisesListAdapter() {
        filterSortListViewAdapter = new FilterSortListViewAdapter(getActivity());
        filterSortListViewAdapter.setFilterSortListViewAdapterDelegate(this);
        String[] filters;
        filters = getResources().getStringArray(R.array.filter_options_clinic);
        String[] sorts = getResources().getStringArray(R.array.sort_options);

        if (!AssociateUtil.isAssociate()) {
            filterSortListViewAdapter.addItem(getResources().getString(R.string.filter_by), FilterType.FILTER_BY, true);

            for (int i = 0; i < filters.length; i++) {
                filterSortListViewAdapter.addItem(filters[i], FilterType.FILTER_BY, false);
            }

            filterSortListViewAdapter.addItem(getResources().getString(R.string.sort_by), FilterType.SORT_BY, true);
        }

        for (int i = 0; i < sorts.length; i++) {
            filterSortListViewAdapter.addItem(sorts[i], FilterType.SORT_BY, false);
        }

        sortExercisesListView.setAdapter(filterSortListViewAdapter);
    }

    private void setupSearchSortView() {
        searchSortView.setSortClickListener(this);
        searchSortView.setQueryTextListener(this);
        searchSortView.setOnQueryTextFocusChangeListener(this);
    }

    /**
     * Label rows are ignored. For a real row the adapter records the selection, and the row's type
     * decides what is reloaded; either way the panel then slides out.
     */
    private void setSortListViewItemClickListener() {
        sortExercisesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EpisodeFilter selectedVisitItem = filterSortListViewAdapter.getEpisodeFilterList().get(position);

                if (!selectedVisitItem.isLabel()) {
                    filterSortListViewAdapter.setSelectedItem(position);

                    if (selectedVisitItem.getFilterType() == FilterType.FILTER_BY) {
                        // Position 0 is the Filter by label, so a selected filter index must be
                        // above 0. Leaving archive mode first clears the marked rows and resets
                        // the delete button before the list is replaced by the new filter's
                        // results.
                        if (filterSortListViewAdapter.getSelectedFilterItem() > 0) {
                            if (isArchiveMode) {
                                MenuItem cancelMenuItem = menu.findItem(R.id.menu_cancel);
                                hideMenuItem(cancelMenuItem);
                                onCancelArchiveButtonClick();
                            }
                            // The filter name is stored before getExerciseFromServer runs, because
                            // that method picks its server call by comparing the stored option.
                            UsageDataManager.getSharedInstance().setExerciseFilterOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedFilterItem()).getName());
                            getExerciseFromServer(true);
                        }
                    }
                    if (selectedVisitItem.getFilterType() == FilterType.SORT_BY) {
                        // A sort change only rereads the local database, with no server call. The
                        // new sort option is stored before the read starts.
                        if (filterSortListViewAdapter.getSelectedSortItem() >= 0) {
                            UsageDataManager.getSharedInstance().setExerciseSortOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedSortItem()).getName());
                            exerciseManager.getExercisesFromDatabase(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
                                @Override
                                public void onComplete(List<Exercise> exercises) {
                                    ExerciseListFragment.this.exercises = exercises;
                                    exerciseListAdapter.updateDataSet(exercises);
                                }

                                @Override
                                public void onError(AppError error) {
                                }
                            });
                        }
                    }
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
            }
        });
    }

    /**
     * The stored filter option is compared with three resource strings and one matching fetch
     * runs; the loading overlay is hidden by that fetch's callback. Pull-to-refresh passes false
     * because the swipe spinner is already showing.
     */
    private void getExerciseFromServer(boolean showLoading) {
        if (showLoading) {
            showLoadingExerciseScreen();
        }
        if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_saved))) {
            fetchExercisesFromServer(clinicManager);
        }
        if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic))) {
            fetchExercisesWithMyClinicFilterFromServer(clinicManager);
        }
        if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic_group))) {
            getClinicResourcesGroupId();
        }
    }

    /**
     * Handles three sources: the list header's create-new button, the sort button in the
     * search/sort view, and the delete button shown in archive mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_create_new:
                // While a video room is in progress, the wizard opens only after the user agrees
                // to end the call.
                if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null) {
                    startWizardActivity();
                } else {
                    Common.customAlertDialog(getActivity(), null,
                            getString(R.string.virtual_visit_call_cancel_alert_message), "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The room is checked again when Yes is tapped. If the RTC
                                    // room or episode id is missing, the progress dialog is
                                    // dismissed and the wizard is not opened. Otherwise the room
                                    // is deleted on the server, disconnected locally, and the
                                    // wizard opens once the delete listener reports back, whatever
                                    // error it passes.
                                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                                        VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                        VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);
                                        dialog.dismiss();
                                        progressDialog = CustomProgressDialog.init(getActivity());
                                        progressDialog.show();
                                        if (VideoChatManager.getSharedInstance().getRTCRoom() != null && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                            VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                                @Override
                                                public void onComplete(AppError error) {
                                                    progressDialog.dismiss();
                                                    VideoChatManager.getSharedInstance().roomDisconnect();
                                                    startWizardActivity();
                                                }
                                            });
                                        } else {
                                            progressDialog.dismiss();
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                }
                            }, "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, false).show();
                }
                break;
            // Hides the keyboard, then toggles the panel. When opening, the panel's selected rows
            // are synced from the stored filter and sort options; the null middle argument leaves
            // that selector unset.
            case R.id.view_button_sort:
                Common.hideKeyboardFrom(getActivity(), view);
                if (!sortListShown) {
                    sortLayout.setVisibility(View.VISIBLE);
                    sortLayout.startAnimation(animationSlideIn);
                    filterSortListViewAdapter.setSelectedPositions(UsageDataManager.getSharedInstance().getExerciseFilterOption(), null, UsageDataManager.getSharedInstance().getExerciseSortOption());
                    sortListShown = true;
                } else {
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
                break;
            case R.id.fragment_exercise_delete_button:
                showConfirmationAlert();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.archive_menu, menu);
        this.menu = menu;
    }

    /**
     * Reruns after each invalidateOptionsMenu from the server callbacks. Archive is hidden when
     * the list is empty, and in archive mode it stays hidden while the item at index 1 is shown
     * instead.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_archive);
        if (item != null) {
            if (exercisesAreEmpty) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            if (isArchiveMode) {
                hideMenuItem(item);
                showMenuItem(1);
            }
        }
    }

    /**
     * Archive shows the delete button disabled with white text until onExerciseMarkedForDeletion
     * enables it. Index 1 is shown when archive hides, and cancel brings back index 0 through
     * onCancelArchiveButtonClick.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_archive:
                putListViewInEditMode();
                hideMenuItem(item);
                showMenuItem(1);
                showView(deleteExerciseButton);
                disableView(deleteExerciseButton);
                deleteExerciseButton.setTextColor(getResources().getColor(R.color.white_background_color));
                isArchiveMode = true;
                return true;
            case R.id.menu_cancel:
                hideMenuItem(item);
                onCancelArchiveButtonClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes archive mode. Marks are cleared on both the selected objects and the full exercises
     * list, because search results and server reloads can hold separate objects. The button is
     * reset to its gray, disabled, singular state, and the adapter is repainted from the full list
     * even if a search is active.
     */
    private void onCancelArchiveButtonClick() {
        removedListViewFromEditMode();
        showMenuItem(0);
        hideView(deleteExerciseButton);
        resetExerciseState();
        resetExercisesMarkedForDeletion();
        clearArchivedExerciseList();
        setViewBackgroundColor(deleteExerciseButton, Color.GRAY);
        setViewText(deleteExerciseButton, getResources().getString(R.string.title_delete_exercise, "activity"));
        disableView(deleteExerciseButton);
        deleteExerciseButton.setTextColor(getResources().getColor(R.color.white_background_color));
        isArchiveMode = false;
        exerciseListAdapter.updateDataSet(exercises);
    }

    private void resetExercisesMarkedForDeletion() {
        for (Exercise exercise : exercises) {
            exercise.setMarkedForDeletion(false);
        }
    }

    /**
     * Public hook that reloads from the database and then from the server, as the activity-result
     * callback does.
     */
    public void getActivityResult() {
        refreshExercises();
    }

    /**
     * Submitting searches only for 3 or more characters. Returning false lets the SearchView carry
     * out its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.length() >= 3) {
            searchExercises(query);
        }
        return false;
    }

    /**
     * Any typing closes the open sort panel. For example, "a" or "ab" leave the list as it is,
     * "abc" searches, and clearing the field sends an empty query so the search runs again.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
        if (query.length() >= 3) {
            searchExercises(query);
        } else if (query.isEmpty()) {
            searchExercises(query);
        }
        return true;
    }

    /**
     * Focus gained or lost in the search field closes the sort panel if it is open.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
    }

    /**
     * The first mark enables the button and turns it red. From two marks on, the plural title is
     * set, and only if it is not already showing.
     */
    @Override
    public void onExerciseMarkedForDeletion(Exercise exercise) {
        if (archivedExerciseList == null) {
            archivedExerciseList = new ArrayList<>();
        }
        archivedExerciseList.add(exercise);
        if (!deleteExerciseButton.isEnabled()) {
            enableView(deleteExerciseButton);
            setViewBackgroundColor(deleteExerciseButton, Color.RED);
        }
        if ((archivedExerciseList.size() > 1) && !deleteExerciseButton.getText().toString().equals(getResources().getString(R.string.title_delete_exercises, "activities"))) {
            deleteExerciseButton.setText(getResources().getString(R.string.title_delete_exercises, "activities"));
        }
    }

    /**
     * Expects an earlier mark, since the list is null until then. Going from 2 marks to 1 restores
     * the singular title, and going from 1 to 0 disables the button and turns it gray.
     */
    @Override
    public void onExerciseUnmarkedForDeletion(Exercise exercise) {
        archivedExerciseList.remove(exercise);
        if (archivedExerciseList.isEmpty()) {
            disableView(deleteExerciseButton);
            deleteExerciseButton.setTextColor(getResources().getColor(R.color.white_background_color));
            setViewBackgroundColor(deleteExerciseButton, Color.GRAY);
        }
        if (archivedExerciseList.size() == 1) {
            setViewText(deleteExerciseButton, getResources().getString(R.string.title_delete_exercise, "activity"));
        }
    }

    /**
     * Only the slide-out animation gets this fragment as listener, so onAnimationEnd hides the
     * panel after sliding out, never after sliding in.
     */
    private void setupViews(View view) {
        exerciseListView = view.findViewById(R.id.fragment_exercise_list_view);
        deleteExerciseButton = view.findViewById(R.id.fragment_exercise_delete_button);
        loadingIndicatorView = view.findViewById(R.id.fragmentExerciseLoadingIndicatorView);
        loadingIndicatorImage = view.findViewById(R.id.exercise_loading_indicator);
        sortListDropdownImage = view.findViewById(R.id.imageView_dropdown);

        // The font manager is touched before Fonts.setFont styles the delete button with font
        // index 2.
        Fonts.getSharedFontsManager();
        Fonts.setFont(getActivity(), deleteExerciseButton, 2);

        deleteExerciseButton.setOnClickListener(this);

        swipeRefreshLayout = view.findViewById(R.id.exerciseListSwipeRefreshLayout);

        searchSortView = view.findViewById(R.id.exercise_layout_search_sort);
        sortExercisesListView = view.findViewById(R.id.sortExercisesListView);
        sortLayout = view.findViewById(R.id.sortExercisesLayoutContainer);

        animationSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);

        animationSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        animationSlideOut.setAnimationListener(this);

        setViewText(deleteExerciseButton, getResources().getString(R.string.title_delete_exercise, "activity"));
    }

    /**
     * The header's create-new button reports to onClick under R.id.header_create_new.
     */
    private void setupListViewHeader() {
        exerciseListHeader = new CommonListHeader(getActivity());
        exerciseListHeader.setCreateNewClickListener(this);
        exerciseListHeader.setCreateText(getString(R.string.text_create_new_activity));
        exerciseListView.addHeaderView(exerciseListHeader);
    }

    private void setListViewAdapter() {
        // The fragment is passed twice, serving as both the delete-marking listener and the tap
        // listener.
        exerciseListAdapter = new ExerciseListAdapter(getActivity(), this, this);
        exerciseListView.setAdapter(exerciseListAdapter);
    }

    /**
     * The wizard opens in create mode (editing false) and only through HomeActivity; under any
     * other host activity nothing happens.
     */
    private void startWizardActivity() {
        Intent intent = new Intent(getActivity(), WizardActivity.class);
        intent.putExtra("editing", false);
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openWizardActivity(intent);
        }
    }

    /**
     * Passes only the exercise id; the description screen opens only when the host is
     * HomeActivity.
     */
    private void startExerciseDescriptionActivity(Exercise exercise) {
        Intent intent = new Intent(getActivity(), ExerciseDescriptionActivity.class);
        intent.putExtra("exercise_id", exercise.getExerciseId());
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openExerciseDescriptionActivity(intent);
        }
    }

    private void showConfirmationAlert() {
        // Zero or one marked row gives the singular title, and more give the plural one. An
        // unrecognised filter option falls back to the my saved description. CANCEL has no
        // listener and only closes the dialog.
        String title = archivedExerciseList.size() <= 1 ? getResources().getString(R.string.title_delete_exercise, "activity") : getResources().getString(R.string.title_delete_exercises, "activities");

        String description;
        if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_saved))) {
            description = getResources().getString(R.string.alert_delete_my_saved_activities_description);
        } else if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic))) {
            description = getResources().getString(R.string.alert_delete_my_clinic_activities_description);
        } else if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic_group))) {
            description = getResources().getString(R.string.alert_delete_my_clinic_group_activities_description);
        } else {
            description = getResources().getString(R.string.alert_delete_my_saved_activities_description);
        }

        Common.createAlertDialog(getActivity(), title,
                description, "DELETE",
                positiveButtonClickListener, "CANCEL",
                null, null, null).show();
    }

    /**
     * Kept as a field so every confirmation dialog starts the same delete run.
     */
    private final DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            deleteExercises();
        }
    };

    /**
     * Each server delete reports back through this callback, and only when the count of callbacks
     * reaches the size of archivedExerciseList are those the server deleted removed from the local
     * database and the list reread. The counter lives in this listener, so every delete run starts
     * again from zero.
     */
    private void deleteExercises() {
        exerciseManager.deleteExercises(archivedExerciseList, new ExerciseManager.WebExerciseDeleteListener() {
            private int exerciseCounter;

            @Override
            public void onComplete(Exercise exercise, AppError error) {
                exerciseCounter += 1;
                // Codes 0 and 204 count as success and flag the exercise archived. For example,
                // with 3 rows marked and the second failing, the third callback brings the counter
                // to 3, and only rows 1 and 3 are deleted locally. The error object is read
                // directly, so the manager must always pass one.
                if (error.getErrorCode() == 0 || error.getErrorCode() == 204) {
                    exercise.setArchived(true);
                }
                if (exerciseCounter == archivedExerciseList.size()) {
                    // Only the exercises whose server delete succeeded are deleted locally.
                    List<Exercise> deletedExercises = new ArrayList<>();
                    for (Exercise deleted : archivedExerciseList) {
                        if (deleted.isArchived()) deletedExercises.add(deleted);
                    }
                    exerciseManager.deleteExercisesFromDatabase(deletedExercises, new ExerciseManager.DeleteCompletionListener() {
                        @Override
                        public void onComplete() {
                            // After the local delete, the list is reread through
                            // dbExerciseListener, which also clears the selection.
                            exerciseManager.getExercisesFromDatabase(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), dbExerciseListener);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs after a delete. It clears marks and the selection and puts the delete button back to
     * disabled, gray and singular. It reapplies the current search if there is one, otherwise it
     * shows the full list. Archive mode, the menu and the adapter's edit mode are left as they
     * are.
     */
    private final ExerciseManager.ExerciseFetchListener dbExerciseListener = new ExerciseManager.ExerciseFetchListener() {
        @Override
        public void onComplete(List<Exercise> exercises) {
            ExerciseListFragment.this.exercises = exercises;
            resetExerciseState();
            clearArchivedExerciseList();
            setViewBackgroundColor(deleteExerciseButton, Color.GRAY);
            setViewText(deleteExerciseButton, getResources().getString(R.string.title_delete_exercise, "activity"));
            disableView(deleteExerciseButton);
            deleteExerciseButton.setTextColor(getResources().getColor(R.color.white_background_color));
            if (exercises != null) {
                if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                    searchExercises(searchSortView.getSearchText());
                } else {
                    exerciseListAdapter.updateDataSet(exercises);
                }
            }
        }

        @Override
        public void onError(AppError error) {
        }
    };

    /**
     * Refresh updates the unread message badge and fetches from the server without the loading
     * overlay. The server callbacks, success or error, stop the swipe spinner.
     */
    private void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new ClinicManager(getActivity());
                fetchUnreadMessages();
                getExerciseFromServer(false);
            }
        });
    }

    private void refreshExercises() {
        fetchExercisesFromDatabase(true);
    }

    /**
     * Shows the overlay, then makes a new ExerciseManager, replacing the field, which the other
     * methods use afterwards. Database rows appear first. The overlay is hidden here only when
     * rows exist, so an empty database keeps it until the server answers. With fetchFromServer
     * true, the stored filter then picks the server call, as in getExerciseFromServer.
     */
    private void fetchExercisesFromDatabase(boolean fetchFromServer) {
        showLoadingExerciseScreen();
        exerciseManager = new ExerciseManager(getActivity());
        ClinicManager clinicManager = new ClinicManager(getActivity());
        exerciseManager.getExercisesFromDatabase(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                if (exercises != null) {
                    if (!exercises.isEmpty()) hideLoadingExerciseScreen();
                    ExerciseListFragment.this.exercises = exercises;
                    exerciseListAdapter.updateDataSet(exercises);
                }
                if (fetchFromServer) {
                    if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_saved))) {
                        fetchExercisesFromServer(clinicManager);
                    }
                    if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic))) {
                        fetchExercisesWithMyClinicFilterFromServer(clinicManager);
                    }
                    if (UsageDataManager.getSharedInstance().getExerciseFilterOption().equals(getResources().getString(R.string.my_clinic_group))) {
                        getClinicResourcesGroupId();
                    }
                }
            }

            @Override
            public void onError(AppError error) {

            }
        });
    }

    /**
     * The three server fetches all take this path. They stop both loading indicators, store the
     * list, mark again any rows still selected, and either rerun the active search or show the
     * list. exercisesAreEmpty is updated only when no search is active or the list is null. Errors
     * only stop the indicators and keep the old list.
     */
    private void fetchExercisesFromServer(ClinicManager clinicManager) {
        exerciseManager.getExercisesFromServer(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                if (exercises != null) {
                    ExerciseListFragment.this.exercises = exercises;
                    updateArchivedExercisesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchExercises(searchSortView.getSearchText());
                    } else {
                        exerciseListAdapter.updateDataSet(exercises);
                        if (exercises.isEmpty()) {
                            exercisesAreEmpty = true;
                        } else {
                            exercisesAreEmpty = false;
                        }
                    }
                } else {
                    exercisesAreEmpty = true;
                }
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onError(AppError error) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Same handling as fetchExercisesFromServer; only the manager call with the my clinic filter
     * differs.
     */
    private void fetchExercisesWithMyClinicFilterFromServer(ClinicManager clinicManager) {
        exerciseManager.getExercisesFromServerWithMyClinicFilter(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                if (exercises != null) {
                    ExerciseListFragment.this.exercises = exercises;
                    updateArchivedExercisesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchExercises(searchSortView.getSearchText());
                    } else {
                        exerciseListAdapter.updateDataSet(exercises);
                        if (exercises.isEmpty()) {
                            exercisesAreEmpty = true;
                        } else {
                            exercisesAreEmpty = false;
                        }
                    }
                } else {
                    exercisesAreEmpty = true;
                }
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onError(AppError error) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * When the current clinic has no group resource, the clinic data is fetched from the server
     * first and the group fetch runs from its completion. A clinic data error only stops the
     * indicators.
     */
    private void getClinicResourcesGroupId() {
        if (clinicManager.getClinicById(clinicManager.getCurrentClinicId()).getClinicGroupResource() == null) {
            showLoadingExerciseScreen();
            clinicManager.getClinicDataFromServer(new ClinicManager.ClinicFetchListener() {
                @Override
                public void onComplete() {
                    hideLoadingExerciseScreen();
                    fetchExercisesWithMyClinicGroupFilterFromServer(clinicManager);
                }

                @Override
                public void onError(AppError error) {
                    hideLoadingExerciseScreen();
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            fetchExercisesWithMyClinicGroupFilterFromServer(clinicManager);
        }
    }

    /**
     * Reads the group id of the current clinic, saves it as the current clinic group resource id,
     * and passes it to the group-filtered server fetch.
     */
    private void fetchExercisesWithMyClinicGroupFilterFromServer(ClinicManager clinicManager) {
        String clinicGroupId = clinicManager.getClinicById(clinicManager.getCurrentClinicId()).getClinicGroupResource().getClinicGroupId();
        clinicManager.saveCurrentClinicGroupResourceId(clinicGroupId);
        exerciseManager.getExercisesFromServerWithMyClinicGroupFilter(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), clinicGroupId, new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                if (exercises != null) {
                    ExerciseListFragment.this.exercises = exercises;
                    updateArchivedExercisesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchExercises(searchSortView.getSearchText());
                    } else {
                        exerciseListAdapter.updateDataSet(exercises);
                        if (exercises.isEmpty()) {
                            exercisesAreEmpty = true;
                        } else {
                            exercisesAreEmpty = false;
                        }
                    }
                } else {
                    exercisesAreEmpty = true;
                }
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onError(AppError error) {
                hideLoadingExerciseScreen();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Server results are new objects, so marks are carried over by matching exerciseId with
     * equals. Every pair is compared, and marks are only set, never cleared.
     */
    private void updateArchivedExercisesUI() {
        for (Exercise exercise : exercises) {
            if (archivedExerciseList != null) {
                for (Exercise archivedExercise : archivedExerciseList) {
                    if (exercise.getExerciseId().equals(archivedExercise.getExerciseId())) {
                        exercise.setMarkedForDeletion(true);
                    }
                }
            }
        }
    }

    /**
     * Results go to the adapter only; the exercises field keeps the full list.
     */
    private void searchExercises(String searchText) {
        ClinicManager clinicManager = new ClinicManager(getActivity());
        exerciseManager.searchExercises(searchText, TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                // In archive mode the mark state of each selected row is copied to the first
                // result with the same identifier, compared with ==, so marks survive a new
                // search.
                if (isArchiveMode && archivedExerciseList != null && !archivedExerciseList.isEmpty() && exercises != null && !exercises.isEmpty()) {
                    for (int i = 0; i < archivedExerciseList.size(); i++) {
                        for (int j = 0; j < exercises.size(); j++) {
                            if (archivedExerciseList.get(i).getIdentifier() == exercises.get(j).getIdentifier()) {
                                exercises.get(j).setMarkedForDeletion(archivedExerciseList.get(i).isMarkedForDeletion());
                                break;
                            }
                        }
                    }
                }
                exerciseListAdapter.updateDataSet(exercises);
            }

            @Override
            public void onError(AppError error) {
            }
        });
    }

    /**
     * The result arrives in messageManagerListener, which updates the badge.
     */
    private void fetchUnreadMessages() {
        MessageManager.getSharedInstance().getUnreadMessagesFromCloud(clinicManager.getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId(), messageManagerListener);
    }

    private void putListViewInEditMode() {
        exerciseListAdapter.setInEditMode(true);
    }

    private void removedListViewFromEditMode() {
        exerciseListAdapter.setInEditMode(false);
    }

    /**
     * Clears the mark on each selected object but keeps them in the list; callers then run
     * clearArchivedExerciseList.
     */
    private void resetExerciseState() {
        if (archivedExerciseList != null) {
            for (Exercise exercise : archivedExerciseList) {
                exercise.setMarkedForDeletion(false);
            }
        }
    }

    /**
     * Empties the list in place, so the same instance is reused by the next marking.
     */
    private void clearArchivedExerciseList() {
        if (archivedExerciseList != null) {
            archivedExerciseList.clear();
        }
    }

    private void setViewText(TextView view, String text) {
        view.setText(text);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void enableView(View view) {
        view.setEnabled(true);
    }

    private void disableView(View view) {
        view.setEnabled(false);
    }

    /**
     * Looks items up by position in the inflated archive menu, so onCreateOptionsMenu must have
     * run first.
     */
    private void showMenuItem(int index) {
        menu.getItem(index).setVisible(true);
    }

    private void hideMenuItem(MenuItem menuItem) {
        menuItem.setVisible(false);
    }

    private void setViewBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public void onExerciseTapped(Exercise exercise) {
        startExerciseDescriptionActivity(exercise);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Only animationSlideOut has this listener, so this hides the panel once it has slid away.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        sortLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Starts only when the overlay is INVISIBLE or GONE, so repeated calls do not restart the
     * animation. The image background must be an AnimationDrawable for the cast to work, and it is
     * kept so hideLoadingExerciseScreen can stop it.
     */
    private void showLoadingExerciseScreen() {
        if (loadingIndicatorView.getVisibility() == View.INVISIBLE || loadingIndicatorView.getVisibility() == View.GONE) {
            loadingIndicatorView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    /**
     * Sets INVISIBLE rather than GONE, which showLoadingExerciseScreen also treats as hidden, so
     * the overlay keeps its layout space.
     */
    private void hideLoadingExerciseScreen() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        loadingIndicatorView.setVisibility(View.INVISIBLE);
    }

    /**
     * The unread count becomes messages.size() and the badge is refreshed. A null message list, a
     * missing badge listener or an error leaves the count and the badge untouched.
     */
    private MessageManager.MessageFetchListener messageManagerListener = new MessageManager.MessageFetchListener() {
        @Override
        public void onComplete(List<Message> messages) {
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

    /**
     * Called by the filter/sort adapter to show or remove the dropdown arrow image.
     */
    @Override
    public void showDropdown(boolean value) {
        if (value) {
            sortListDropdownImage.setVisibility(View.VISIBLE);
        } else {
            sortListDropdownImage.setVisibility(View.GONE);
        }
    }
}
