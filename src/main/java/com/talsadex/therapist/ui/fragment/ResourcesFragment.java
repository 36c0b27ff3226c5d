/*
 * Lists the therapist's resource materials, showing the local database copy first and then
 * replacing it with a server fetch chosen by the stored filter option: my saved, my clinic or my
 * clinic group. The filter and sort choices live in the UsageDataManager shared instance, so the
 * sort panel, the fetch methods and the delete alert all read the same values. An options-menu
 * archive mode puts the list adapter into edit mode and collects marked items in
 * archivedResourceList. Deletion runs only after a confirmation alert, then removes the rows
 * locally and reloads the list. Search, the sliding sort panel and pull-to-refresh all feed the
 * same adapter, and server results re-run the current search and re-apply marks so the view stays
 * consistent.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Activity;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.EpisodeFilter;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.ui.activity.CreateResourceActivity;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.ui.activity.ResourceDescriptionActivity;
import com.talsadex.therapist.ui.adapters.FilterSortListViewAdapter;
import com.talsadex.therapist.ui.adapters.ResourcesListAdapter;
import com.talsadex.therapist.ui.customview.CommonListHeader;
import com.talsadex.therapist.ui.customview.SearchSortView;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.FilterType;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as click, search, focus, animation, list-row and filter-adapter callback, so
 * these callbacks share state only through the fields below.
 */
public class ResourcesFragment extends BaseFragment implements View.OnClickListener, ResourcesListAdapter.ResourceTapListener, ResourcesListAdapter.DeleteResourceListener, SearchView.OnQueryTextListener, Animation.AnimationListener, View.OnFocusChangeListener, FilterSortListViewAdapter.FilterSortListViewAdapterDelegate {
    public static final int REQUEST_CODE_RESOURCE_DESCRIPTION = 1000;
    public static final int REQUEST_CODE_CREATE_RESOURCE = 101;
    /**
     * Holds the last full list from the database or server. Each fetch replaces it rather than
     * merging. Marks are set on and cleared from these objects.
     */
    private List<ResourceMaterial> resourceMaterials = new ArrayList<ResourceMaterial>();
    private ResourcesListAdapter resourcesListAdapter;
    private ListView resourceListView;
    private ListView sortResourcesListView;
    private Button deleteResourceButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CommonListHeader resourcesListHeader;
    /**
     * Items marked for deletion in archive mode. It stays null until the first mark, which is why
     * the helpers below check it for null.
     */
    private List<ResourceMaterial> archivedResourceList;
    /**
     * Set to false as soon as the slide-out starts. The panel itself only becomes GONE later, in
     * onAnimationEnd.
     */
    private boolean sortListShown;
    private Animation animationSlideIn;
    private Animation animationSlideOut;
    private RelativeLayout sortLayout;
    private FilterSortListViewAdapter filterSortListViewAdapter;
    private SearchSortView searchSortView;
    private LinearLayout loadingIndicatorView;
    private ImageView loadingIndicatorImage;
    /**
     * Taken from the loading image's background each time the loading screen is shown, and stopped
     * by hideLoadingResourcesScreen.
     */
    private AnimationDrawable loadingAnimation;
    private ImageView sortListDropdownImage;
    /**
     * Written by the server fetch callbacks and read by onPrepareOptionsMenu to hide the archive
     * item when there is nothing to delete.
     */
    private boolean resourcesAreEmpty;
    /**
     * Kept from onCreateOptionsMenu. showMenuItem indexes into it by position, so it must be set
     * before archive mode or a filter change uses it.
     */
    private Menu menu;
    private ClinicManager clinicManager;
    // this flag is used to check if the current list view is in edit mode
    private boolean isArchiveMode;

    /**
     * While this is null, messageManagerListener neither stores the unread count nor refreshes the
     * badge.
     */
    private HomeActivity.BadgeListener badgeListener;

    //    <------- Activity Result Launcher --------->
    ActivityResultLauncher<Intent> resourceActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The list is reloaded only for RESULT_OK. Any other result code leaves the
                // current list as it is.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    refreshResources();
                } else {
                    int errorCode = result.getResultCode();
                }
            }
    );

    public ResourcesFragment() {
        // Required empty public constructor
    }

//    <------- Listeners  --------->

    public void setBadgeListener(HomeActivity.BadgeListener badgeListener) {
        this.badgeListener = badgeListener;
    }

    /**
     * Stores the unread count only when both the list and badgeListener are present. For example,
     * three messages store a count of 3, then the badge is redrawn.
     */
    private MessageManager.MessageFetchListener messageManagerListener = new MessageManager.MessageFetchListener() {
        @Override
        public void onComplete(List<Message> messageList) {
            if (messageList != null && badgeListener != null) {
                MessageManager.getSharedInstance().setNewMessageCount(messageList.size());
                badgeListener.onMessageBadgeUpdate();
            }
        }

        @Override
        public void onError(AppError error) {

        }
    };

    // =============== Fragment Methods  ================
    public static ResourcesFragment newInstance(Bundle bundle) {
        ResourcesFragment fragment = new ResourcesFragment();
        // The bundle is attached as the fragment's arguments, so it survives the fragment being
        // recreated.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is what makes onCreateOptionsMenu and onPrepareOptionsMenu run
        // for this fragment.
        isArchiveMode = false;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resources, container, false);
        // Needed later by getClinicResourcesGroupId and fetchUnreadMessages.
        clinicManager = new ClinicManager(getActivity());
        // The views must be found first, because every later step uses them.
        setupViews(view);
        setupSearchSortView();
        setupListViewHeader();
        // This must run before fetchResourcesFromDatabase, because getResourcesFromServer calls
        // equals on the stored filter option, and a null option would throw there.
        setDefaultResourceFilter();
        setListViewAdapter();
        setSortResourcesListAdapter();
        setSortListViewItemClickListener();
        // Shows the loading screen, displays the local rows, then starts the server fetch.
        fetchResourcesFromDatabase();
        setPullToRefreshListener();
        return view;
    }

    /**
     * Writes defaults only when a value is null or empty, so a choice made earlier is kept. The
     * defaults are name-ascending sort and the my-saved filter.
     */
    private void setDefaultResourceFilter() {
        // check the sort option
        if (UsageDataManager.getSharedInstance().getResourceSortOption() == null ||
                UsageDataManager.getSharedInstance().getResourceSortOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setResourceSortOption(getResources().getString(R.string.name_ascending));

        }
        // check the filter option
        if (UsageDataManager.getSharedInstance().getResourceFilterOption() == null ||
                UsageDataManager.getSharedInstance().getResourceFilterOption().isEmpty()) {
            UsageDataManager.getSharedInstance().setResourceFilterOption(getResources().getString(R.string.my_saved));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu rootMenu, MenuInflater menuInflater) {
        // Since we need to display the archive button on resources menu Fragment only
        // we inflate it here.
        menuInflater.inflate(R.menu.archive_menu, rootMenu);
        // Kept so that showMenuItem and the filter-change path can reach the Edit and Cancel items
        // later.
        menu = rootMenu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu rootMenu) {
        super.onPrepareOptionsMenu(rootMenu);
        // The body runs only when this menu contains the archive item.
        if (rootMenu.findItem(R.id.menu_archive) != null) {

            // This reruns on every invalidateOptionsMenu from a fetch, so the archive item tracks
            // the latest emptiness result.
            if (resourcesAreEmpty) {
                rootMenu.findItem(R.id.menu_archive).setVisible(false);
            } else {
                rootMenu.findItem(R.id.menu_archive).setVisible(true);
            }
            // Re-applied because the branch above makes the archive item visible again whenever a
            // fetch invalidates the menu during archive mode.
            if (isArchiveMode) {
                // hide the Edit button when we are in Archive mode
                hideMenuItem(rootMenu.findItem(R.id.menu_archive));
                // show the Cancel button
                showMenuItem(1);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Enters archive mode. The delete button is shown but disabled until
            // onResourceMarkedForDeletion enables it on the first mark.
            case R.id.menu_archive:
                // put list view in edit mode
                putListViewInEditMode();
                // hide the Edit button
                hideMenuItem(item);
                // show the Cancel button
                showMenuItem(1);
                // show the Delete button
                showView(deleteResourceButton);
                disableView(deleteResourceButton);
                deleteResourceButton.setTextColor(getResources().getColor(R.color.white_background_color));

                isArchiveMode = true;
                return true;

            // Hides Cancel; onCancelArchiveButtonClick then shows the item at position 0 again.
            case R.id.menu_cancel:
                // hide the Cancel button
                hideMenuItem(item);
                // Cancel button was pressed remove list view from edit mode
                onCancelArchiveButtonClick();
                return true;

            default:
                // Items not handled here go to the base fragment.
                return super.onOptionsItemSelected(item);
        }
    }

    // =============== Activity Results Callback  ================
    public void getActivityResult() {
        // A public way for the host to force a reload from the database and then the server.
        refreshResources();
    }

    // =============== Button Click Listeners  ================
    @Override
    public void onClick(View view) {
        // Handles three views: the delete button, the header's create-new row and the sort button
        // of SearchSortView.
        switch (view.getId()) {
            case R.id.fragment_resources_delete_button:
                showConfirmationAlert();
                break;
            case R.id.header_create_new:
                startCreateResourceActivity();
                break;
            // The keyboard is hidden before the panel toggles. On opening, the adapter's
            // highlighted rows are synced to the stored filter and sort options.
            case R.id.view_button_sort:
                Common.hideKeyboardFrom(getActivity(), view);
                if (!sortListShown) {
                    sortLayout.setVisibility(View.VISIBLE);
                    sortLayout.startAnimation(animationSlideIn);
                    filterSortListViewAdapter.setSelectedPositions(UsageDataManager.getSharedInstance().getResourceFilterOption(), null, UsageDataManager.getSharedInstance().getResourceSortOption());
                    sortListShown = true;
                } else {
                    // The panel is hidden later, by onAnimationEnd, once the slide-out finishes.
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
                break;
        }
    }

    /**
     * Leaves archive mode and shows the item at position 0. Marks are then cleared on the
     * collected items and on every item in resourceMaterials, and the delete button is reset to
     * gray, singular and disabled.
     */
    private void onCancelArchiveButtonClick() {
        removedListViewFromEditMode();
        showMenuItem(0);
        // hide the delete button
        hideView(deleteResourceButton);
        // This must run before clearArchivedResourceList, because it walks that list to unmark the
        // collected items.
        resetResourceState();
        resetResourcesMarkedForDeletion();
        clearArchivedResourceList();
        setViewBackgroundColor(deleteResourceButton, Color.GRAY);
        setViewText(deleteResourceButton, getResources().getString(R.string.title_delete_resource));
        disableView(deleteResourceButton);
        deleteResourceButton.setTextColor(getResources().getColor(R.color.white_background_color));
        isArchiveMode = false;
        // Rebinds the full list, which replaces any search-filtered rows that were on screen.
        resourcesListAdapter.setResourceMaterials(resourceMaterials);
    }

    // =============== Resource object Callback  ================
    @Override
    public void onResourceTapped(ResourceMaterial resourceMaterialTapped) {
        startResourceDescriptionActivity(resourceMaterialTapped);
    }

    @Override
    public void onResourceMarkedForDeletion(ResourceMaterial resourceMaterial) {
        // The list is created on the first mark.
        if (archivedResourceList == null) {
            archivedResourceList = new ArrayList<>();
        }
        // There is no duplicate check, so each call adds one entry.
        archivedResourceList.add(resourceMaterial);
        // Only the first mark enables the button and turns it red; later marks find it already
        // enabled.
        if (!deleteResourceButton.isEnabled()) {
            enableView(deleteResourceButton);
            setViewBackgroundColor(deleteResourceButton, Color.RED);
        }
        // The text switches to the plural title once two or more items are marked. For example,
        // the second mark makes the size 2 and sets the plural text. The equals check skips
        // setting it again.
        if (archivedResourceList.size() > 1 && !deleteResourceButton.getText().toString().equals(getResources().getString(R.string.title_delete_resources))) {
            deleteResourceButton.setText(getResources().getString(R.string.title_delete_resources));
        }
    }

    /**
     * List.remove(Object) drops the first entry equal to the material.
     */
    @Override
    public void onResourceUnmarkedForDeletion(ResourceMaterial resourceMaterial) {
        // remove the material from the list
        archivedResourceList.remove(resourceMaterial);
        // let's check if list if empty or not
        if (archivedResourceList.isEmpty()) {
            // When nothing is left marked, the button goes back to disabled and gray.
            disableView(deleteResourceButton);
            deleteResourceButton.setTextColor(getResources().getColor(R.color.white_background_color));
            setViewBackgroundColor(deleteResourceButton, Color.GRAY);
        }
        // Going from 2 to 1 marked items restores the singular title. Going from 1 to 0 keeps it.
        if (archivedResourceList.size() == 1) {
            setViewText(deleteResourceButton, getResources().getString(R.string.title_delete_resource));
        }
    }

    // =============== SearchView Listeners  ================
    @Override
    public boolean onQueryTextSubmit(String searchText) {
        // Searches only for three or more characters. Returning false lets SearchView carry on
        // with its default submit handling.
        if (searchText.length() >= 3) {
            searchResources(searchText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Typing closes an open sort panel first.
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
        // For example, "ab" leaves the shown rows unchanged, "abc" searches, and clearing the
        // field searches with the empty string. Returning true marks the change as handled.
        if (searchText.length() >= 3) {
            searchResources(searchText);
        } else if (searchText.isEmpty()) {
            searchResources(searchText);
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any focus change, gained or lost, closes an open sort panel.
        if (sortListShown) {
            sortLayout.startAnimation(animationSlideOut);
            sortListShown = false;
        }
    }

    // =============== Animation Listeners  ================
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only animationSlideOut has this listener, so only the end of a slide-out hides the
        // panel.
        sortLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void fetchUnreadMessages() {
        // The unread messages for the current clinic and therapist are delivered to
        // messageManagerListener.
        MessageManager.getSharedInstance().getUnreadMessagesFromCloud(clinicManager.getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId(), messageManagerListener);
    }

    // =============== Adapter Helper Methods  ================
    private void setSortResourcesListAdapter() {
        // For users who are not associates, the rows are a filter label, the filter options, a
        // sort label, then the sort options. Associates get only the sort options, with no labels.
        // For example, 3 filter and 4 sort options give 9 rows, or 4 for an associate. The click
        // handler maps row positions straight into this order.
        filterSortListViewAdapter = new FilterSortListViewAdapter(getActivity());
        filterSortListViewAdapter.setFilterSortListViewAdapterDelegate(this);
        String filterOptions[] = getResources().getStringArray(R.array.filter_options_clinic);
        String sortOptions[] = getResources().getStringArray(R.array.sort_options);
        if (!AssociateUtil.isAssociate()) {
            filterSortListViewAdapter.addItem(getResources().getString(R.string.filter_by), FilterType.FILTER_BY, true);
            for (int i = 0; i < filterOptions.length; i++) {
                filterSortListViewAdapter.addItem(filterOptions[i], FilterType.FILTER_BY, false);
            }
            filterSortListViewAdapter.addItem(getResources().getString(R.string.sort_by), FilterType.SORT_BY, true);
        }
        for (int i = 0; i < sortOptions.length; i++) {
            filterSortListViewAdapter.addItem(sortOptions[i], FilterType.SORT_BY, false);
        }
        sortResourcesListView.setAdapter(filterSortListViewAdapter);
    }

    // =============== UI Helper Methods  ================
    private void setupSearchSortView() {
        // Wires this fragment as the sort-button, query-text and focus listener of the search bar.
        searchSortView.setSortClickListener(this);
        searchSortView.setQueryTextListener(this);
        searchSortView.setOnQueryTextFocusChangeListener(this);
    }

    private void refreshResources() {
        // A refresh is the same as the first load: the database, then the server.
        fetchResourcesFromDatabase();
    }

    private void setupViews(View view) {
        resourceListView = (ListView) view.findViewById(R.id.fragment_resources_list_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.resource_list_swipe_refresh_layout);
        deleteResourceButton = (Button) view.findViewById(R.id.fragment_resources_delete_button);
        deleteResourceButton.setOnClickListener(this);
        sortResourcesListView = (ListView) view.findViewById(R.id.sortResourcesListView);
        sortLayout = (RelativeLayout) view.findViewById(R.id.sortResourcesLayoutContainer);
        searchSortView = (SearchSortView) view.findViewById(R.id.resources_layout_search_sort);
        loadingIndicatorView = (LinearLayout) view.findViewById(R.id.fragmentResourcesLoadingIndicatorView);
        loadingIndicatorImage = (ImageView) view.findViewById(R.id.resources_loading_indicator);
        sortListDropdownImage = (ImageView) view.findViewById(R.id.imageView_dropdown);
        // Only the slide-out gets the listener, so the panel is not hidden when a slide-in ends.
        animationSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        animationSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        animationSlideOut.setAnimationListener(this);
    }

    private void setupListViewHeader() {
        // The header is added before setListViewAdapter runs, the order ListView required before
        // API 19.
        resourcesListHeader = new CommonListHeader(this.getActivity());
        resourcesListHeader.setCreateNewClickListener(this);
        resourcesListHeader.setCreateText(getString(R.string.text_create_new_resource));
        resourceListView.addHeaderView(resourcesListHeader);
    }

    private void setListViewAdapter() {
        // The fragment is passed twice, as the tap listener and as the delete-mark listener.
        resourcesListAdapter = new ResourcesListAdapter(getActivity(), this, this);
        resourceListView.setAdapter(resourcesListAdapter);
    }

    private void setPullToRefreshListener() {
        // A pull always shows the loading screen and refetches for the current filter, plus the
        // unread messages. The fetch callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getResourcesFromServer(true);
                fetchUnreadMessages();
            }
        });
    }

    private void setSortListViewItemClickListener() {
        sortResourcesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sort list has no header view, so the click position indexes the adapter's
                // list directly.
                EpisodeFilter episodeFilter = filterSortListViewAdapter.getEpisodeFilterList().get(position);
                if (!episodeFilter.isLabel()) {
                    filterSortListViewAdapter.setSelectedItem(position);
                    // Label rows are skipped above. A filter change is acted on only when the
                    // adapter reports a positive selected index, a sort change for any index.
                    if (episodeFilter.getFilterType() == FilterType.FILTER_BY && filterSortListViewAdapter.getSelectedFilterItem() > 0) {
                        // Changing the filter while archiving cancels archive mode first, so marks
                        // made on the old list are cleared. Cancel is looked up by id here.
                        if (isArchiveMode) {
                            MenuItem item = menu.findItem(R.id.menu_cancel);
                            hideMenuItem(item);
                            onCancelArchiveButtonClick();
                        }
                        // store the selected filter option
                        UsageDataManager.getSharedInstance().setResourceFilterOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedFilterItem()).getName());
                        // The new filter triggers a full server reload.
                        getResourcesFromServer(true);
                    }
                    // A sort change does no server request. The list is reloaded from the local
                    // database after the new option is stored.
                    if (episodeFilter.getFilterType() == FilterType.SORT_BY && filterSortListViewAdapter.getSelectedSortItem() >= 0) {
                        // store the selected sort option
                        UsageDataManager.getSharedInstance().setResourceSortOption(filterSortListViewAdapter.getItem(filterSortListViewAdapter.getSelectedSortItem()).getName());
                        ResourceManager.getSharedInstance().getLocalResourceMaterials(new ResourceManager.ResourcesFetchListener() {
                            @Override
                            public void onComplete(List<ResourceMaterial> resourceMaterialList) {
                                resourceMaterials = resourceMaterialList;
                                resourcesListAdapter.setResourceMaterials(resourceMaterials);
                            }

                            @Override
                            public void onError(AppError error) {

                            }
                        });
                    }
                    // Picking any row that is not a label closes the panel.
                    sortLayout.startAnimation(animationSlideOut);
                    sortListShown = false;
                }
            }
        });
    }

    /**
     * The title is plural for more than one marked item. The message follows the stored filter,
     * and any option other than the two clinic ones gets the my-saved text. Only the positive
     * button has a listener.
     */
    private void showConfirmationAlert() {
        String positiveButton = "DELETE";
        String negativeButton = "CANCEL";
        String title = archivedResourceList.size() > 1 ? getResources().getString(R.string.title_delete_resources) : getResources().getString(R.string.title_delete_resource);
        String msg;
        if (UsageDataManager.getSharedInstance().getResourceFilterOption().equals(getResources().getString(R.string.my_clinic))) {
            msg = getResources().getString(R.string.alert_delete_my_clinic_resources_description);
        } else if (UsageDataManager.getSharedInstance().getResourceFilterOption().equals(getResources().getString(R.string.my_clinic_group))) {
            msg = getResources().getString(R.string.alert_delete_my_clinic_group_resources_description);
        } else {
            msg = getResources().getString(R.string.alert_delete_my_saved_resources_description);
        }
        Common.createAlertDialog(getActivity(), title, msg, positiveButton, positiveButtonClickListener, negativeButton, null, null, null).show();
    }

    /**
     * Confirming the alert is the only path that calls deleteResources.
     */
    private final DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteResources();
        }
    };

    /**
     * The manager calls onComplete once per material. The counter belongs to this anonymous
     * listener, so it starts at 0 for each deletion. Error codes 0 or 204 flag a material as
     * archived. When the count reaches the list size, the whole list goes to
     * deleteResourcesFromDatabase and the local list is reloaded. For example, with 3 materials
     * the third callback triggers both steps.
     */
    private void deleteResources() {
        ResourceManager.getSharedInstance().deleteResources(archivedResourceList, new ResourceManager.WebResourceDeleteListener() {
            private int resourceCounter;

            @Override
            public void onComplete(ResourceMaterial resourceMaterial, AppError error) {
                resourceCounter++;
                if (error.getErrorCode() == 0 || error.getErrorCode() == 204) {
                    resourceMaterial.setArchived(true);
                }
                if (resourceCounter == archivedResourceList.size()) {
                    ResourceManager.getSharedInstance().deleteResourcesFromDatabase(archivedResourceList);
                    ResourceManager.getSharedInstance().getLocalResourceMaterials(resourcesFetchListener);
                }
            }
        });
    }

    /**
     * Runs after a deletion. It clears the selection and resets the delete button, while archive
     * mode and the adapter's edit mode stay on.
     */
    private ResourceManager.ResourcesFetchListener resourcesFetchListener = new ResourceManager.ResourcesFetchListener() {
        @Override
        public void onComplete(List<ResourceMaterial> resourceMaterialList) {
            // The screen may have been left while the deletions ran.
            if (getActivity() == null) {
                return;
            }
            // The marks are reset before the new list is bound, so the old objects carry no stale
            // flags.
            resourceMaterials = resourceMaterialList;
            resetResourceState();
            clearArchivedResourceList();
            setViewBackgroundColor(deleteResourceButton, Color.GRAY);
            setViewText(deleteResourceButton, getResources().getString(R.string.title_delete_resource));
            disableView(deleteResourceButton);
            deleteResourceButton.setTextColor(getResources().getColor(R.color.white_background_color));
            // A null list leaves the adapter's rows unchanged.
            if (resourceMaterialList != null) {
                resourcesListAdapter.setResourceMaterials(resourceMaterialList);
            }
        }

        @Override
        public void onError(AppError error) {

        }
    };

    /**
     * The loading screen is hidden only when local rows exist, so an empty database keeps it up
     * until the server answers. The server fetch always follows, whether the local list is empty
     * or not.
     */
    private void fetchResourcesFromDatabase() {
        showLoadingResourcesScreen();
        ResourceManager.getSharedInstance().getLocalResourceMaterials(new ResourceManager.ResourcesFetchListener() {
            @Override
            public void onComplete(List<ResourceMaterial> resourceMaterialList) {
                if (resourceMaterialList != null) {
                    if (!resourceMaterialList.isEmpty()) {
                        hideLoadingResourcesScreen();
                    }
                    resourceMaterials = resourceMaterialList;
                    resourcesListAdapter.setResourceMaterials(resourceMaterialList);
                }
                getResourcesFromServer(true);
            }

            @Override
            public void onError(AppError error) {

            }
        });
    }

    /**
     * The three checks are independent, but the stored option can equal only one of the values. An
     * option that matches none starts no request.
     */
    private void getResourcesFromServer(boolean showLoadingScreen) {
        if (showLoadingScreen) {
            showLoadingResourcesScreen();
        }
        if (UsageDataManager.getSharedInstance().getResourceFilterOption().equals(getResources().getString(R.string.my_saved))) {
            fetchResourcesFromServer();
        }
        if (UsageDataManager.getSharedInstance().getResourceFilterOption().equals(getResources().getString(R.string.my_clinic))) {
            fetchResourcesWithMyClinicFilterFromServer();
        }
        if (UsageDataManager.getSharedInstance().getResourceFilterOption().equals(getResources().getString(R.string.my_clinic_group))) {
            getClinicResourcesGroupId();
        }
    }

    /**
     * Handles the my-saved filter. Fresh objects get their marks back by id, and any text in the
     * search field is re-run so the filtered view survives the refresh. On the search path
     * resourcesAreEmpty keeps its old value. invalidateOptionsMenu reruns onPrepareOptionsMenu,
     * and only while the fragment is still attached.
     */
    private void fetchResourcesFromServer() {
        ResourceManager.getSharedInstance().getResourceMaterialsFromServer(new ResourceManager.ResourcesFetchListener() {
            @Override
            public void onComplete(List<ResourceMaterial> resourceMaterialList) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (resourceMaterialList != null) {
                    resourceMaterials = resourceMaterialList;
                    updateArchivedResourcesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchResources(searchSortView.getSearchText());
                    } else {
                        resourcesListAdapter.setResourceMaterials(resourceMaterialList);
                        if (resourceMaterialList.isEmpty()) {
                            resourcesAreEmpty = true;
                        }else{
                            resourcesAreEmpty = false;
                        }
                    }
                } else {
                    resourcesAreEmpty = true;
                }
                if(getActivity() != null) {
                    // update menu options
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onError(AppError error) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void fetchResourcesWithMyClinicFilterFromServer() {
        // The same handling as fetchResourcesFromServer, for the my-clinic filter.
        ResourceManager.getSharedInstance().getMyClinicResourceMaterialsFromServer(new ResourceManager.ResourcesFetchListener() {
            @Override
            public void onComplete(List<ResourceMaterial> resourceMaterialList) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (resourceMaterialList != null) {
                    resourceMaterials = resourceMaterialList;
                    updateArchivedResourcesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchResources(searchSortView.getSearchText());
                    } else {
                        resourcesListAdapter.setResourceMaterials(resourceMaterialList);
                        if (resourceMaterialList.isEmpty()) {
                            resourcesAreEmpty = true;
                        }else{
                            resourcesAreEmpty = false;
                        }
                    }
                } else {
                    resourcesAreEmpty = true;
                }
                if(getActivity() != null) {
                    // update menu options
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onError(AppError error) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * If the current clinic has no group resource yet, the clinic data is fetched first, then the
     * group fetch runs. The loading screen is hidden before that fetch, and it does not show it
     * again.
     */
    private void getClinicResourcesGroupId() {
        if (clinicManager.getClinicById(clinicManager.getCurrentClinicId()).getClinicGroupResource() == null) {
            showLoadingResourcesScreen();
            clinicManager.getClinicDataFromServer(new ClinicManager.ClinicFetchListener() {
                @Override
                public void onComplete() {
                    hideLoadingResourcesScreen();
                    fetchResourcesWithMyClinicGroupFilterFromServer();
                }

                @Override
                public void onError(AppError error) {
                    hideLoadingResourcesScreen();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            fetchResourcesWithMyClinicGroupFilterFromServer();
        }
    }

    private void fetchResourcesWithMyClinicGroupFilterFromServer() {
        // The group id is saved through clinicManager before the request, and the request call
        // itself takes no id argument.
        String resourceGroupId = clinicManager.getClinicById(clinicManager.getCurrentClinicId()).getClinicGroupResource().getClinicGroupId();
        clinicManager.saveCurrentClinicGroupResourceId(resourceGroupId);
        // The same result handling as fetchResourcesFromServer, for the my-clinic-group filter.
        ResourceManager.getSharedInstance().getMyClinicGroupResourceMaterialsFromServer(new ResourceManager.ResourcesFetchListener() {
            @Override
            public void onComplete(List<ResourceMaterial> resourceMaterialList) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (resourceMaterialList != null) {
                    resourceMaterials = resourceMaterialList;
                    updateArchivedResourcesUI();
                    if (searchSortView.getSearchText() != null && !searchSortView.getSearchText().isEmpty()) {
                        searchResources(searchSortView.getSearchText());
                    } else {
                        resourcesListAdapter.setResourceMaterials(resourceMaterialList);
                        if (resourceMaterialList.isEmpty()) {
                            resourcesAreEmpty = true;
                        }else{
                            resourcesAreEmpty = false;
                        }
                    }
                } else {
                    resourcesAreEmpty = true;
                }
                if(getActivity() != null) {
                    // update menu options
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onError(AppError error) {
                hideLoadingResourcesScreen();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The activity is started only through HomeActivity. Under any other host nothing happens.
     */
    private void startCreateResourceActivity() {
        Intent intent = new Intent(getActivity(), CreateResourceActivity.class);
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).createNewResourceOrOpenDetailResource(intent);
        }
    }

    private void startResourceDescriptionActivity(ResourceMaterial resourceMaterial) {
        Intent intent = new Intent(getActivity(), ResourceDescriptionActivity.class);
        // The material is passed by id under the "resource_id" extra.
        intent.putExtra("resource_id", resourceMaterial.getId());
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).createNewResourceOrOpenDetailResource(intent);
        }
    }

    private void putListViewInEditMode() {
        resourcesListAdapter.setInEditMode(true);
    }

    private void removedListViewFromEditMode() {
        resourcesListAdapter.setInEditMode(false);
    }

    /**
     * Clears the flag on every item of the full list, including items that were never collected.
     */
    private void resetResourcesMarkedForDeletion() {
        for (ResourceMaterial material : resourceMaterials) {
            material.setMarkedForDeletion(false);
        }
    }

    /**
     * Clears the flag only on the collected items.
     */
    private void resetResourceState() {
        if (archivedResourceList != null) {
            for (ResourceMaterial material : archivedResourceList) {
                material.setMarkedForDeletion(false);
            }
        }
    }

    private void clearArchivedResourceList() {
        if (archivedResourceList != null) {
            archivedResourceList.clear();
        }
    }

    /**
     * Server fetches bring new objects, so marks are copied across by id. For example, a collected
     * id "a1" marks the fresh item with id "a1". Cost is list size times marked count.
     */
    private void updateArchivedResourcesUI() {
        for (ResourceMaterial material : resourceMaterials) {
            if (archivedResourceList != null) {
                for (ResourceMaterial archivedMaterial : archivedResourceList) {
                    if (material.getId().equals(archivedMaterial.getId())) {
                        material.setMarkedForDeletion(true);
                    }
                }
            }
        }
    }

    /**
     * The results come from ResourceManager. In archive mode, each collected item copies its flag
     * onto the first result with the same identifier, then the inner loop breaks. Outside archive
     * mode the results are shown as returned.
     */
    private void searchResources(String searchString) {
        List<ResourceMaterial> searchResults = ResourceManager.getSharedInstance().searchResources(searchString);
        if (isArchiveMode) {
            if (archivedResourceList != null && !archivedResourceList.isEmpty() && searchResults != null && !searchResults.isEmpty()) {
                for (int i = 0; i < archivedResourceList.size(); i++) {
                    for (int j = 0; j < searchResults.size(); j++) {
                        if (archivedResourceList.get(i).getIdentifier() == searchResults.get(j).getIdentifier()) {
                            searchResults.get(j).setMarkedForDeletion(archivedResourceList.get(i).isMarkedForDeletion());
                            break;
                        }
                    }
                }
            }
        }
        resourcesListAdapter.setResourceMaterials(searchResults);
    }

    private void setViewText(TextView view, String message) {
        view.setText(message);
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
     * Works by position, so it depends on the order of items in the menu. Callers use 0 for Edit
     * and 1 for Cancel.
     */
    private void showMenuItem(int position) {
        menu.getItem(position).setVisible(true);
    }

    private void hideMenuItem(MenuItem item) {
        item.setVisible(false);
    }

    private void setViewBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    /**
     * Runs only while the indicator is hidden, so repeated calls neither restart the animation nor
     * fetch it again. The image background must be an AnimationDrawable for the cast.
     */
    private void showLoadingResourcesScreen() {
        if (loadingIndicatorView.getVisibility() == View.INVISIBLE || loadingIndicatorView.getVisibility() == View.GONE) {
            loadingIndicatorView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    private void hideLoadingResourcesScreen() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        // INVISIBLE passes the check in showLoadingResourcesScreen, so the next show works.
        loadingIndicatorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by the filter adapter to show or remove the dropdown arrow.
     */
    @Override
    public void showDropdown(boolean enable) {
        if (enable) {
            sortListDropdownImage.setVisibility(View.VISIBLE);
        } else {
            sortListDropdownImage.setVisibility(View.GONE);
        }
    }
}
