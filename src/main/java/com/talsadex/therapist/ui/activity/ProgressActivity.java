/*
 * Shows an episode's progress media as a sectioned list and lets the user pick two items to
 * compare side by side. The list is built first from locally stored "progress" system messages,
 * then rebuilt after MessageManager reloads the episode's messages from the server. Selection mode
 * and the chosen items live in the shared ProgressManager instance, which the menu toggle, the
 * adapter's click delegate and the compare button all read and write. onCreate must load the
 * episode before the header bar is set up, and create the adapter before the list is filled.
 */
package com.talsadex.therapist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsadex.custommessenger.customeview.HeaderBar;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.ProgressManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.ProgressItem;
import com.talsadex.therapist.model.ProgressSection;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.ui.adapters.ProgressItemRecyclerViewAdapter;
import com.talsadex.therapist.ui.adapters.ProgressSectionRecyclerViewAdapter;
import com.talsadex.therapist.utility.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serves as the header bar's listener for switching between episode sections, and as the click
 * listener for the compare text view.
 */
public class ProgressActivity extends BaseActivity implements HeaderBar.HeaderBarClickListener, View.OnClickListener {

    private EpisodeManager episodeManager;
    private HeaderBar headerBar;
    private Episode episode;
    /**
     * Passed to the section adapter, then cleared and refilled in place rather than reassigned,
     * with notifyDataSetChanged called after each refill.
     */
    private List<ProgressSection> progressSections = new ArrayList<>();
    private ProgressSectionRecyclerViewAdapter progressSectionRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private String episodeId;
    private TextView compareTextView;
    /**
     * Read from the launch intent and handed on to every sibling screen this activity opens; it
     * also decides whether updateLastViewForEpisode records anything.
     */
    private boolean shouldUpdateLastView;
    private LinearLayout loadingIndicatorView;
    private ImageView loadingIndicatorImage;
    private Button progressBtn;
    /**
     * Stays null until showLoadingProgressScreen first runs, which is why
     * hideLoadingProgressScreen checks it for null.
     */
    private AnimationDrawable loadingAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        shouldUpdateLastView = getIntent().getExtras().getBoolean("update_last_view", false);
        episodeId = getIntent().getExtras().getString("episode_id");
        hideVirtualVisitFAB = getIntent().getBooleanExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, false);
        episodeManager = new EpisodeManager(this);
        setUpViews();
        // The episode comes from the local database, and the patient is attached to it because the
        // header bar and onMessagesClicked both read the patient's first and last name.
        episode = episodeManager.getEpisodeFromDatabaseById(episodeId);
        episode.setPatient(new PatientRepository(this).getPatientById(episode.getPatientId()));
        // Only a fresh launch turns off the shared selection mode; when the activity is recreated
        // from saved state, the mode held by ProgressManager is kept.
        if(savedInstanceState == null){
            ProgressManager.getSharedInstance().setSelectionModeActive(false);
        }
        setupHeaderBar();
        setUpRecyclerView();
        populateRecyclerView();
    }

    private void setUpViews(){
        compareTextView = (TextView) findViewById(R.id.textView_compare);
        compareTextView.setOnClickListener(this);
        loadingIndicatorView = (LinearLayout) findViewById(R.id.progressLoadingIndicatorView);
        loadingIndicatorImage = (ImageView) findViewById(R.id.progress_loading_indicator);
        progressBtn = findViewById(R.id.show_progress_button);
        progressBtn.setPadding(20,0,20, 0);
        progressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the time-lapse screen without passing any extras.
                Intent intent = new Intent(ProgressActivity.this, TimeLapseImagesActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupHeaderBar(){
        headerBar = (HeaderBar)findViewById(R.id.progress_header_bar);
        // The aligner settings icon shows when the episode has no type at all, or when its type
        // has a workflow; a type without a workflow hides it.
        if(episode.getType() != null){
            headerBar.setAlignerSettingsIconVisibility(episode.getType().getWorkflow() != null);
        }
        else{
            headerBar.setAlignerSettingsIconVisibility(true);
        }
        // The progress icon is visible only when the episode has a tracked measure id from its
        // workflow.
        headerBar.setProgressIconVisibility(episodeManager.getWorkFlowTrackedMeasureId(episode) != null);
        headerBar.setMessageIconState(false);
        headerBar.setStatsIconState(false);
        headerBar.setAlignerSettingsIconState(false);
        // Marks progress as the active section, while the messages, stats and aligner settings
        // icons are set to inactive.
        headerBar.setProgressIconState(true);
        headerBar.setPatientName(episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName());
        headerBar.setEpisodeDescription(episode.getDescription());
        headerBar.setHeaderBarClickListener(this);
    }

    private void setUpRecyclerView(){
        progressSectionRecyclerViewAdapter = new ProgressSectionRecyclerViewAdapter(this, progressSections, itemClickDelegate);
        recyclerView = (RecyclerView) findViewById(R.id.progress_sectioned_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(progressSectionRecyclerViewAdapter);
    }

    /**
     * The cached sections are drawn at once, and the loading screen covers them until the server
     * reload finishes, whatever its outcome.
     */
    private void populateRecyclerView(){
        showLoadingProgressScreen();
        progressSections.clear();
        progressSections.addAll(ProgressManager.getSharedInstance().getSectionItems(getStoredSystemMessages()));
        progressSectionRecyclerViewAdapter.notifyDataSetChanged();
        showTimeLapseButton();
        MessageManager.getSharedInstance().reloadMessages(episodeId, false, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                hideLoadingProgressScreen();
                // An error code of 0 means success; any other code leaves the cached sections on
                // screen and shows a toast.
                if (error.getErrorCode() != 0) {
                    showTimeLapseButton();
                    Toast.makeText(ProgressActivity.this, ProgressActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // After a successful reload, the stored messages are read again so the sections
                // reflect what the reload saved.
                progressSections.clear();
                progressSections.addAll(ProgressManager.getSharedInstance().getSectionItems(getStoredSystemMessages()));
                progressSectionRecyclerViewAdapter.notifyDataSetChanged();
                showTimeLapseButton();
            }
        });
    }

    private List<Message> getStoredSystemMessages(){
        List<Message> messageList;
        // Fetches only the stored system messages of this episode that belong to the "progress"
        // category.
        messageList = MessageManager.getSharedInstance().getStoredSystemMessages(episodeId, "progress");

        return messageList;
    }

    private void openViewImageScreen(String imagePath) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("image", imagePath);
        startActivity(intent);
    }

    private void openViewVideoScreen(String imagePath) {
        Intent intent = new Intent(this, ViewVideoActivity.class);
        intent.putExtra("video", imagePath);
        intent.putExtra("messageId", UUID.randomUUID().toString());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.progress_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_select:
                // The current menu title is what tracks the mode. If it reads "select", selection
                // turns on and the title becomes "cancel"; otherwise selection turns off and the
                // title goes back to "select".
                if(item.getTitle().toString().contentEquals(this.getResources().getString(R.string.select))){
                    item.setTitle(this.getResources().getString(R.string.cancel));
                    ProgressManager.getSharedInstance().setSelectionModeActive(true);
                    // Rebinds every row so the adapter can redraw the items for the new selection
                    // mode.
                    progressSectionRecyclerViewAdapter.notifyDataSetChanged();
                    changeActionbarTitle(this.getResources().getString(R.string.select_first_image), R.color.text_color_green_title);
                }
                else{
                    item.setTitle(this.getResources().getString(R.string.select));
                    ProgressManager.getSharedInstance().setSelectionModeActive(false);
                    progressSectionRecyclerViewAdapter.notifyDataSetChanged();
                    changeActionbarTitle(this.getResources().getString(R.string.title_progress), R.color.text_white_color);
                    // Leaving selection mode hides the compare button, which only
                    // onItemClickedInSelectionMode makes visible.
                    compareTextView.setVisibility(View.GONE);
                }
                break;
        }

        // The superclass result is returned even for items handled above, including home after
        // finish() has been called.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatsClicked() {
        // Records statistics as the last viewed section, but only when shouldUpdateLastView is
        // set.
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.STATISTICS);
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // This screen is finished, so switching sections replaces it rather than stacking screens,
        // with a fade transition.
        finish();
    }

    @Override
    public void onProgressClicked() {

    }

    @Override
    public void onMessagesClicked() {
        // Unlike the stats and aligner switches, this one records no last view, and it passes the
        // patient's name and the episode description as extras.
        Intent intent = new Intent(this, MessageViewActivity.class);
        intent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra("firstName", episode.getPatient().getFirstName());
        intent.putExtra("lastName", episode.getPatient().getLastName());
        intent.putExtra("description", episode.getDescription());
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onAlignerSettingsClicked() {
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.ALIGNER_SETTINGS);
        Intent intent = new Intent(this, AlignerSettingsActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * When shouldUpdateLastView is false, nothing is recorded.
     */
    private void updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection lastSelectedSection){
        if(shouldUpdateLastView)
            UsageDataManager.getSharedInstance().setLastViewForEpisode(lastSelectedSection);
    }

    private void changeActionbarTitle(String title, int color){
        if(getSupportActionBar() != null)
        {
            if(title != null){
                // A null title leaves the action bar unchanged. Otherwise the colour resource is
                // resolved to an int and wrapped, together with the title, in an HTML font tag.
                getSupportActionBar().setTitle(Html.fromHtml("<font color='" + ProgressActivity.this.getResources().getColor(color) + "'>" + title + "</font>"));
            }
        }
    }

    /**
     * Created as an instance field initializer, so it already exists when setUpRecyclerView hands
     * it to the adapter during onCreate.
     */
    ProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate = new ProgressItemRecyclerViewAdapter.ItemClickDelegate() {
        @Override
        public void onItemClicked(ArrayList<ProgressItem> progressList, int position) {

            // Opens the viewer with the whole list of the tapped section and the tapped position,
            // so the viewer can page through its neighbours.
            Intent intent = new Intent(ProgressActivity.this, ViewImageVideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("progress_list" , progressList);
            bundle.putInt("progress_position" , position);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @Override
        public void onItemClickedInSelectionMode() {
            // -1 means no title change. Zero or one selected items hides the compare button, and
            // two shows it; for example, after the second tap the count is 2, the title reads "two
            // images selected" and compare appears. Any other count leaves the title and the
            // button as they are.
            int resId = -1;
            if(ProgressManager.getSharedInstance().getSelectedProgressItemsList().size() == 0){
                resId = R.string.select_first_image;
                compareTextView.setVisibility(View.GONE);
            }
            else if(ProgressManager.getSharedInstance().getSelectedProgressItemsList().size() == 1){
                resId = R.string.select_second_image;
                compareTextView.setVisibility(View.GONE);
            }
            else if(ProgressManager.getSharedInstance().getSelectedProgressItemsList().size() == 2){
                resId = R.string.two_images_selected;
                compareTextView.setVisibility(View.VISIBLE);
            }
            if(resId != -1){
                changeActionbarTitle(ProgressActivity.this.getResources().getString(resId), R.color.text_color_green_title);
            }
        }

        @Override
        public void showDialog() {
            // Builds an alert with only an OK button, showing the message that no more than two
            // images can be selected.
            AlertDialog dialog = Common.createAlertDialog(ProgressActivity.this, "", ProgressActivity.this.getResources().getString(R.string.only_two_images_can_be_selected),
                    ProgressActivity.this.getResources().getString(R.string.label_ok), null, "", null, "", null);
            // Not cancelable, so the user has to tap OK to close it.
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.textView_compare:
                Intent intent = new Intent(this, CompareImagesActivity.class);
                Bundle bundle = new Bundle();
                // Sends the selected items from the shared manager; the compare button is only
                // shown while two items are selected.
                bundle.putParcelableArrayList("compare_progress_list" , ProgressManager.getSharedInstance().getSelectedProgressItemsList());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    private void showLoadingProgressScreen(){
        // The animation starts only when the indicator is hidden, so calling this again while it
        // is visible does not restart it. The image's background must be an AnimationDrawable, or
        // the cast fails.
        if(loadingIndicatorView.getVisibility() == View.INVISIBLE || loadingIndicatorView.getVisibility() == View.GONE){
            loadingIndicatorView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable)loadingIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    private void hideLoadingProgressScreen(){
        // The animation is stopped only if it has started and is still running. The view is set to
        // INVISIBLE, which the show check accepts just as it accepts GONE.
        if(loadingAnimation != null && loadingAnimation.isRunning()){
            loadingAnimation.stop();
        }
        loadingIndicatorView.setVisibility(View.INVISIBLE);
    }

    private void showTimeLapseButton() {
        // Called after every rebuild of the sections, including the error path, so the button
        // follows the latest state in ProgressManager.
        if(ProgressManager.getSharedInstance().shouldShowTimeLapseButton()){
            progressBtn.setVisibility(View.VISIBLE);
        }else {
            progressBtn.setVisibility(View.GONE);
        }
    }
}
