/*
 * Shows one exercise, loaded from the local database by the "exercise_id" intent extra. From here
 * the therapist can play its videos and audio, open its texts and images full screen, publish a
 * draft, prescribe a finished exercise, edit it, or start a new version in the wizard. onCreate
 * sorts the exercise into one of four wizard-type strings, and that string then drives the labels,
 * the views hidden, the draft alert wording and the extra passed on to prescription settings. The
 * `exercise` field is the single source for rendering, and setData is run again each time that
 * field is replaced: after the wizard returns, after a server refetch, and after publishing.
 * Network work shares one progress dialog.
 */
package com.talsadex.therapist.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.ExerciseManager;
import com.talsadex.therapist.manager.PrescriptionManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.manager.WizardManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.ExerciseHolder;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.ui.fragment.PublishOptionFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.util.List;

/**
 * Implements the publish-option delegate so that a choice made in PublishOptionFragment comes back
 * to setSelection, which applies the sharing flags and publishes.
 */
public class ExerciseDescriptionActivity extends BaseActivity
        implements View.OnClickListener, PublishOptionFragment.PublishOptionSelectionDelegate {

    private static final int REQUEST_CODE_WIZARD = 2000;

    /**
     * Callback that hands the episode list fetched for the prescribe flow back to
     * prescribeNowClicked; a null list means nothing is prescribed.
     */
    public interface ShouldShowEpisodeListTaskCompleted {
        void onComplete(List<Episode> list);
    }

    /**
     * Created once in setupViews and shared by every network call; the video-call branch of
     * onOptionsItemSelected replaces it with a fresh instance.
     */
    private ProgressDialog progressDialog;

    private LinearLayout overviewVideoLayout, exerciseVideoLayout;

    private ImageView exerciseImageView, exerciseOverviewVideoButton, exerciseExerciseVideoButton, exerciseAnnouncementAudioButton;
    private ImageView exerciseImageStill1, exerciseImageStill2, exerciseImageStill3, exerciseImageStill4;

    private TextView exerciseNameTextView, exerciseDescriptionTextView, exerciseQuesTextView, exerciseInstructionTextView;

    private TextView overviewLabel, exerciseLabel, stillsLabel, announcementLabel, cuesLabel, instructionslabel;

    private Button publishExerciseButton, prescribeNowButton, newVersionButton;
    /**
     * Current snapshot being shown; it is replaced by database reloads and by the server copy
     * after publishing, and each replacement is followed by setData.
     */
    private Exercise exercise;
    /**
     * Starts as the "exercise_id" extra but can be overwritten by the id the wizard returns, so
     * later media URLs follow the edited exercise.
     */
    private String exerciseId;
    private ExerciseManager exerciseManager;
    private WizardManager wizardManager;
    private Menu menu;
    /**
     * Read by onCreateOptionsMenu to show or hide the edit item; it is cleared only when the
     * signed-in therapist is not the exercise's author.
     */
    private Boolean isEditButtonShown = true;
    /**
     * Holds one of "activityVideo", "activityImage", "exerciseQuick" or "exerciseComplete", set by
     * determineWizardTypeFromExerciseData before any view is configured.
     */
    private String selectedWizardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_description);

        exerciseManager = new ExerciseManager(this);

        wizardManager = new WizardManager(this);

        exerciseId = getIntent().getStringExtra("exercise_id");
        // A missing record ends the screen at once, before the view setup below, all of which
        // dereferences `exercise`.
        exercise = exerciseManager.getExerciseFromDatabaseById(exerciseId);
        if (exercise == null) {
            finish();
            return;
        }
        // Only the author may edit; invalidateOptionsMenu makes the menu rebuild so
        // onCreateOptionsMenu sees the cleared flag.
        if(!TherapistManager.getSharedInstance().getCurrentTherapistId().equals(exercise.getAuthorId())) {
            isEditButtonShown = false;
            invalidateOptionsMenu();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must run before the title and setupViews, because both read selectedWizardType and would
        // fail on null.
        determineWizardTypeFromExerciseData();
        // The two activity types get a fixed summary title; both exercise types use a formatted
        // summary string filled with "Activity".
        if (selectedWizardType.contentEquals("activityImage") || selectedWizardType.contentEquals("activityVideo")) {
            actionBar.setTitle(getResources().getString(R.string.activity_label_activity_summary));
        } else {
            actionBar.setTitle(getResources().getString(R.string.activity_label_exercise_summary, "Activity"));
        }

        setupViews();
        setUpFonts();

        // Runs after setupViews has looked up the label and layout views it hides, and before
        // setData, which sets the two video layouts' visibility again from the media fields.
        hideViewsBasedOnWizardType();

        if (exercise != null) {
            setData();
        } else {
            finish();
        }

        // Only the presence of the "creating" key matters, not its value; a screen opened right
        // after creation warns if the exercise is still a draft.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("creating")) {
            showAlertIfUnpublished();
        }
    }

    /**
     * Looks up every view and points the tappable ones at this activity's onClick, then relabels
     * sections and the publish button for the current wizard type.
     */
    private void setupViews() {
        exerciseImageView = findViewById(R.id.exercise_description_image);
        exerciseImageView.setOnClickListener(this);

        exerciseNameTextView = findViewById(R.id.exercise_description_text_name);
        exerciseDescriptionTextView = findViewById(R.id.exercise_description_text_description);

        exerciseQuesTextView = findViewById(R.id.exercise_description_text_ques_and_tips);
        exerciseQuesTextView.setOnClickListener(this);

        exerciseInstructionTextView = findViewById(R.id.exercise_description_text_instructions);
        exerciseInstructionTextView.setOnClickListener(this);

        exerciseImageStill1 = findViewById(R.id.exercise_description_image_still_1);
        exerciseImageStill1.setOnClickListener(this);
        exerciseImageStill2 = findViewById(R.id.exercise_description_image_still_2);
        exerciseImageStill2.setOnClickListener(this);
        exerciseImageStill3 = findViewById(R.id.exercise_description_image_still_3);
        exerciseImageStill3.setOnClickListener(this);
        exerciseImageStill4 = findViewById(R.id.exercise_description_image_still_4);
        exerciseImageStill4.setOnClickListener(this);

        exerciseOverviewVideoButton = findViewById(R.id.exercise_description_button_overview_video);
        exerciseOverviewVideoButton.setOnClickListener(this);
        exerciseExerciseVideoButton = findViewById(R.id.exercise_description_button_exercise_video);
        exerciseExerciseVideoButton.setOnClickListener(this);
        exerciseAnnouncementAudioButton = findViewById(R.id.exercise_description_button_announcement);
        exerciseAnnouncementAudioButton.setOnClickListener(this);

        //appLabels
        overviewLabel = findViewById(R.id.ex_desc_overviewLabel);
        exerciseLabel = findViewById(R.id.ex_desc_exerciseLabel);
        stillsLabel = findViewById(R.id.ex_desc_exerciseStillsLabel);
        announcementLabel = findViewById(R.id.ex_desc_announcementLabel);
        cuesLabel = findViewById(R.id.ex_desc_cuesAndTipsLabel);
        instructionslabel = findViewById(R.id.ex_desc_instrnsLabel);

        // The labels and layouts found here get no click listener; only media, text, still and
        // button views are routed to onClick.
        publishExerciseButton = findViewById(R.id.exercise_description_button_publish_exercise);
        newVersionButton = findViewById(R.id.exerciseDescriptionButtonNewVersion);

        overviewVideoLayout = findViewById(R.id.exercise_description_layout_overview_video);
        exerciseVideoLayout = findViewById(R.id.exercise_description_layout_exercise_video);

        publishExerciseButton.setOnClickListener(this);
        newVersionButton.setOnClickListener(this);

        // Built before any network call can run, since showProgressDialog and hideProgressDialog
        // assume it exists.
        progressDialog = CustomProgressDialog.init(this);

        prescribeNowButton = findViewById(R.id.exercise_description_button_prescribe_now);
        prescribeNowButton.setOnClickListener(this);

        // Activity types reuse the overview and still slots with activity wording; every branch
        // gives the publish button the same activity-publish text.
        if (selectedWizardType.contentEquals("activityVideo")) {
            overviewLabel.setText(getResources().getString(R.string.desc_activity_video));
            if (exercise.isReportOnly()) {
                if (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().isEmpty()) {
                    exerciseLabel.setText(getResources().getString(R.string.desc_activity_video));
                }
            }
            publishExerciseButton.setText(getResources().getString(R.string.desc_activity_publish));
        } else if (selectedWizardType.contentEquals("activityImage")) {
            stillsLabel.setText(getResources().getString(R.string.desc_activity_stills));
            publishExerciseButton.setText(getResources().getString(R.string.desc_activity_publish));
        } else {
            overviewLabel.setText(getResources().getString(R.string.desc_overview_video));
            exerciseLabel.setText(getResources().getString(R.string.desc_exercise_video, "ACTIVITY"));
            stillsLabel.setText(getResources().getString(R.string.desc_exercise_stills, "ACTIVITY"));
            publishExerciseButton.setText(getResources().getString(R.string.desc_activity_publish));
        }
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the view from layout entirely, so the sections below move up rather than
     * leaving a blank gap.
     */
    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void setUpFonts() {
        Fonts.setFont(this, overviewLabel, 2);
        Fonts.setFont(this, exerciseLabel, 2);
        Fonts.setFont(this, stillsLabel, 2);
        Fonts.setFont(this, announcementLabel, 2);
        Fonts.setFont(this, cuesLabel, 2);
        Fonts.setFont(this, instructionslabel, 2);

        Fonts.setFont(this, exerciseNameTextView, 2);
        Fonts.setFont(this, exerciseQuesTextView, 1);
        Fonts.setFont(this, exerciseInstructionTextView, 1);
        Fonts.setFont(this, exerciseDescriptionTextView, 4);
    }

    /**
     * Checks run in order, and the first match wins. A report-only exercise with any video becomes
     * "activityVideo" even if it also has stills. A report-only exercise with stills and no video
     * becomes "activityImage". A non-report exercise with a null announcement is "exerciseQuick",
     * but an empty-string announcement still counts as complete. A report-only exercise with no
     * media falls through to "exerciseComplete".
     */
    void determineWizardTypeFromExerciseData() {
        if (exercise.isReportOnly() && ((exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().isEmpty()) || (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().isEmpty()))) {
            selectedWizardType = "activityVideo";
        } else if (exercise.isReportOnly() && (exercise.getStills() != null && exercise.getStills().length > 0)) {
            selectedWizardType = "activityImage";
        } else if (!exercise.isReportOnly() && (exercise.getAnnouncement() == null)) {
            selectedWizardType = "exerciseQuick";
        } else {
            selectedWizardType = "exerciseComplete";
        }
    }

    /**
     * "exerciseComplete" matches no case, so every section stays visible; the null guard covers a
     * call before the type is set.
     */
    void hideViewsBasedOnWizardType() {
        if (selectedWizardType == null) return;
        switch (selectedWizardType) {
            case "exerciseQuick":
                hideView(announcementLabel);
                break;
            case "activityImage":
                hideView(exerciseVideoLayout);
                hideView(overviewVideoLayout);
                hideView(announcementLabel);
                hideView(cuesLabel);
                break;
            case "activityVideo":
                hideView(exerciseVideoLayout);
                hideView(stillsLabel);
                hideView(announcementLabel);
                hideView(cuesLabel);
                break;
        }
    }

    /**
     * Renders the whole screen from `exercise`, so it must be called again whenever that field
     * changes. Visibility is set explicitly in both directions, so a re-render after an edit never
     * leaves stale sections showing.
     */
    private void setData() {
        exerciseNameTextView.setText(exercise.getName());

        if (exercise.getAnnouncement() != null && !exercise.getAnnouncement().isEmpty()) {
            showView(exerciseAnnouncementAudioButton);
        } else {
            hideView(exerciseAnnouncementAudioButton);
        }

        if (exercise.getCuesAndTips() != null && !exercise.getCuesAndTips().isEmpty()) {
            exerciseQuesTextView.setVisibility(View.VISIBLE);
            exerciseQuesTextView.setText(exercise.getCuesAndTips());
        } else {
            exerciseQuesTextView.setVisibility(View.GONE);
        }
        if (exercise.getInstructions() != null && !exercise.getInstructions().isEmpty()) {
            exerciseInstructionTextView.setVisibility(View.VISIBLE);
            exerciseInstructionTextView.setText(exercise.getInstructions());
        } else {
            exerciseInstructionTextView.setVisibility(View.GONE);
        }
        // The description line shows the exercise title, not a separate description field.
        exerciseDescriptionTextView.setText(exercise.getTitle());

        // A single thumbnail URL is built once and used for the main image and both video buttons.
        String thumbnailUrl = ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(exercise.getExerciseId(), exercise.getThumbnail());

        displayExerciseThumbnail(thumbnailUrl);

        displayOverviewVideoThumbnail(thumbnailUrl);

        displayExerciseVideoThumbnail(thumbnailUrl);

        // All four still slots are hidden first so that a re-render with fewer stills, for example
        // going from four to two, leaves no old images visible.
        hideAllImageStills();

        // Video activities never show stills, even when the record carries some.
        if (exercise.getStills() != null && !selectedWizardType.equals("activityVideo")) {
            displayStillImages(exercise.getStills());
        }

        // Button states: complete and private shows only Prescribe; complete and public shows
        // Prescribe and New Version; a draft shows only Publish, so drafts can't be prescribed
        // from here.
        if (exercise.isComplete()) {
            if (exercise.isPrivateFlag()) {
                showView(prescribeNowButton);
                hideView(publishExerciseButton);
                hideView(newVersionButton);
            } else {
                showView(newVersionButton);
                showView(prescribeNowButton);
                hideView(publishExerciseButton);
            }
        } else {
            showView(publishExerciseButton);
            hideView(prescribeNowButton);
            hideView(newVersionButton);
        }
    }

    private void displayExerciseThumbnail(String thumbnailUrl) {
        loadImage(thumbnailUrl, exerciseImageView);
    }

    private void displayOverviewVideoThumbnail(String thumbnailUrl) {
        // An empty or null overview-video name hides the whole layout; clearing the bitmap stops
        // an earlier thumbnail from lingering if the layout is shown again.
        if (exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().equals("")) {
            showView(overviewVideoLayout);
            loadImage(thumbnailUrl, exerciseOverviewVideoButton);
        } else {
            exerciseOverviewVideoButton.setImageBitmap(null);
            hideView(overviewVideoLayout);
        }
    }

    private void displayExerciseVideoThumbnail(String thumbnailUrl) {
        if (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().equals("")) {
            showView(exerciseVideoLayout);
            loadImage(thumbnailUrl, exerciseExerciseVideoButton);
        } else {
            exerciseExerciseVideoButton.setImageBitmap(null);
            hideView(exerciseVideoLayout);
        }
    }

    /**
     * Loads the URL asynchronously into the view, sized with fit(), and shows the gray placeholder
     * until the image arrives or if loading fails.
     */
    private void loadImage(String thumbnailUrl, ImageView imageView) {
        Common.getImageLoader(this)
                .load(thumbnailUrl)
                .fit()
                .placeholder(R.drawable.running_man_gray)
                .into(imageView);
    }

    /**
     * Only indexes 0 to 3 match a case, so at most four stills show; with six stills, the last two
     * are ignored. Each slot is made visible only when its index exists, which displayImage relies
     * on when it indexes the array.
     */
    private void displayStillImages(String[] stills) {
        for (int i = 0; i < stills.length; i++) {
            switch (i) {
                case 0:
                    exerciseImageStill1.setVisibility(View.VISIBLE);
                    Common.getImageLoader(this)
                            .load(ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[i]))
                            .fit()
                            .placeholder(R.drawable.running_man_gray)
                            .into(exerciseImageStill1);
                    break;
                case 1:
                    exerciseImageStill2.setVisibility(View.VISIBLE);
                    Common.getImageLoader(this)
                            .load(ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[i]))
                            .fit()
                            .placeholder(R.drawable.running_man_gray)
                            .into(exerciseImageStill2);
                    break;
                case 2:
                    exerciseImageStill3.setVisibility(View.VISIBLE);
                    Common.getImageLoader(this)
                            .load(ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[i]))
                            .fit()
                            .placeholder(R.drawable.running_man_gray)
                            .into(exerciseImageStill3);
                    break;
                case 3:
                    exerciseImageStill4.setVisibility(View.VISIBLE);
                    Common.getImageLoader(this)
                            .load(ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[i]))
                            .fit()
                            .placeholder(R.drawable.running_man_gray)
                            .into(exerciseImageStill4);
                    break;
            }

        }

    }

    /**
     * Resets every slot to GONE so that displayStillImages only has to turn on the ones that
     * exist.
     */
    private void hideAllImageStills() {
        exerciseImageStill1.setVisibility(View.GONE);
        exerciseImageStill2.setVisibility(View.GONE);
        exerciseImageStill3.setVisibility(View.GONE);
        exerciseImageStill4.setVisibility(View.GONE);
    }

    /**
     * Routes each tap by view id to the matching viewer, publish, new-version or prescribe action;
     * ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exercise_description_button_overview_video || v.getId() == R.id.exercise_description_button_exercise_video) {
            playVideo(v);
        } else if (v.getId() == R.id.exercise_description_button_announcement) {
            playAudio();
        } else if (v.getId() == R.id.exercise_description_text_ques_and_tips || v.getId() == R.id.exercise_description_text_instructions) {
            displayText(v);
        } else if (v.getId() == R.id.exercise_description_image|| v.getId() == R.id.exercise_description_image_still_1 || v.getId() == R.id.exercise_description_image_still_2
                || v.getId() == R.id.exercise_description_image_still_3 || v.getId() == R.id.exercise_description_image_still_4) {
            displayImage(v);
        } else if (v.getId() == R.id.exercise_description_button_publish_exercise) {
            publishExerciseClicked();
        } else if (v.getId() == R.id.exerciseDescriptionButtonNewVersion) {
            newVersionClicked();
        }  else if (v.getId() == R.id.exercise_description_button_prescribe_now) {
            prescribeNowClicked();
        }
    }

    /**
     * The exercise goes into the shared PrescriptionManager before the episode fetch, so
     * PrescriptionSettingsActivity can read it later.
     */
    private void prescribeNowClicked() {
        PrescriptionManager.getInstance().setExercise(exercise);
        shouldShowEpisodeListActivity(new ShouldShowEpisodeListTaskCompleted() {
            @Override
            public void onComplete(List<Episode> list) {
                // A null list stops the flow. When exactly one episode exists its id is
                // preselected; with zero or several episodes, no episode id is set here.
                if(list != null) {
                    Prescription prescription = new Prescription();
                    prescription.setName(ExerciseDescriptionActivity.this.getResources().getString(R.string.personal_exercise));
                    // Stores the current time in epoch milliseconds as a decimal string.
                    prescription.setPrescribed(String.valueOf(System.currentTimeMillis()));
                    if (list.size() == 1) {
                        PrescriptionManager.getInstance().setEpisodeId(list.get(0).getEpisodeId());
                    }
                    PrescriptionManager.getInstance().setPrescription(prescription);

                    Intent intent = new Intent(ExerciseDescriptionActivity.this, PrescriptionSettingsActivity.class);
                    intent.putExtra("selectedWizardType", selectedWizardType);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A private exercise looks only at episodes of its own patient in the current clinic; a public
     * one looks at all local episodes for the clinic. If a private exercise has no patient id, or
     * the fetch reports an error, the callback is never run and the tap has no visible effect.
     */
    private void shouldShowEpisodeListActivity(ShouldShowEpisodeListTaskCompleted shouldShowEpisodeListTaskCompleted) {
        if(exercise.isPrivateFlag()) { // exercise is private
            if(exercise.getPatientId() != null) {
                String patientId = exercise.getPatientId();
                EpisodeManager episodeManager = new EpisodeManager(this);
                ClinicManager clinicManager = new ClinicManager(this);
                episodeManager.getLocalEpisodesForPatient(clinicManager.getCurrentClinicId(), patientId, null, new PatientsFragment.EpisodeFetchListener() {
                    @Override
                    public void onComplete(List<Episode> episodeList) {
                        shouldShowEpisodeListTaskCompleted.onComplete(episodeList);
                    }
                    @Override
                    public void onError(AppError error) {
                    }
                });
            }
        } else { // exercise is public
            EpisodeManager episodeManager = new EpisodeManager(this);
            ClinicManager clinicManager = new ClinicManager(this);
            episodeManager.getLocalEpisodes(clinicManager.getCurrentClinicId(), false, null, new PatientsFragment.EpisodeFetchListener() {
                @Override
                public void onComplete(List<Episode> episodeList) {
                    shouldShowEpisodeListTaskCompleted.onComplete(episodeList);
                }
                @Override
                public void onError(AppError error) {
                }
            });
        }
    }

    /**
     * Refetches the exercise from the server, not the local copy, and passes the result to the
     * wizard as an unpublished, unshared draft. The dialog is hidden on both outcomes.
     */
    private void newVersionClicked() {
        showProgressDialog();
        exerciseManager.fetchExerciseById(exerciseId, true, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                // An error code of 0 means success; any other code only logs and leaves the screen
                // as it is.
                if(error.getErrorCode() == 0) {
                    Intent intent = new Intent(ExerciseDescriptionActivity.this, WizardActivity.class);
                    Exercise exercise = (Exercise) object;
                    // The new name is built from getExerciseName plus the suffix, so "Squat"
                    // becomes "Squat(New)".
                    exercise.setName(exercise.getExerciseName() + "(New)");
                    exercise.setComplete(false);
                    exercise.setClinicShared(false);
                    exercise.setClinicGroupShared(false);
                    // The exercise object reaches the wizard through the static ExerciseHolder
                    // field rather than the intent; only the "newVersion" flag travels as an
                    // extra.
                    ExerciseHolder.exercise = exercise;
                    intent.putExtra("newVersion", true);
                    editWizardActivityResultLauncher.launch(intent);
                } else {
                    //Error occurred when fetching new version
                    Log.e("ERROR","Error occurred when fetching new version");
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Opens the wizard in edit mode by id; the result returns through
     * editWizardActivityResultLauncher, which reloads and re-renders.
     */
    private void editExerciseClicked() {
        Intent intent = new Intent(ExerciseDescriptionActivity.this, WizardActivity.class);
        intent.putExtra("exercise_id", exerciseId);
        intent.putExtra("editing", true);
        editWizardActivityResultLauncher.launch(intent);
    }

    /**
     * Creates local managers instead of using the fields, then refreshes the exercise list from
     * the server.
     */
    private void exerciseOutOfDate() {
        showProgressDialog();
        ExerciseManager exerciseManager = new ExerciseManager(this);
        ClinicManager clinicManager = new ClinicManager(this);
        fetchNewExercises(exerciseManager, clinicManager);
    }

    /**
     * On success, the fetched list itself is ignored: the exercise is read back from the database
     * by id and re-rendered. On error, the dialog is only dismissed.
     */
    private void fetchNewExercises(ExerciseManager exerciseManager, ClinicManager clinicManager) {
        exerciseManager.getExercisesFromServer(TherapistManager.getSharedInstance().getCurrentTherapistId(), clinicManager.getCurrentClinicId(), new ExerciseManager.ExerciseFetchListener() {
            @Override
            public void onComplete(List<Exercise> exercises) {
                hideProgressDialog();
                exercise = exerciseManager.getExerciseFromDatabaseById(exerciseId);
                setData();
            }

            @Override
            public void onError(AppError error) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Runs only for a draft; exercise types and activity types get matching messages that differ
     * only in the noun.
     */
    private void showAlertIfUnpublished() {
        if (exercise != null && !exercise.isComplete()) {
            Common.createAlertDialog(this, null, (!selectedWizardType.contentEquals("activityImage")
                    && !selectedWizardType.contentEquals("activityVideo")) ? "Your exercise has been saved as a Draft. Until it is Published it can not be used in a Prescription" : "Your activity has been saved as a Draft. Until it is Published it can not be used in a Prescription",
                    getResources().getString(R.string.label_ok), null, null, null, null, null).show();
        }
    }

    /**
     * Invalid exercises never reach the publish options. The alert says "activity" for orthodontic
     * clinics and "exercise" otherwise.
     */
    private void publishExerciseClicked() {
        if (exerciseManager.isExerciseValid(exercise)) {
            showPublishOptionFragment();
        } else {
            Common.createAlertDialog(this, null,
                    getResources().getString(R.string.alert_message_exercise_not_valid,
                            wizardManager.isOrthodonticClinic() ? "activity" : "exercise"),
                    getResources().getString(R.string.label_ok), null, null, null, null, null).show();
        }
    }

    private void showProgressDialog() {
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // dismiss() still lets the same dialog be shown again by the next request.
        progressDialog.dismiss();
    }

    /**
     * The "video" extra is a full media URL built from the base URL, exercise id and file name,
     * while "messageId" carries the raw file name.
     */
    private void playVideo(View v) {
        Intent intent = new Intent(ExerciseDescriptionActivity.this, ViewVideoActivity.class);
        switch (v.getId()) {
            case R.id.exercise_description_button_overview_video:
                intent.putExtra("video", ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exerciseId, exercise.getOverviewVideo()));
                intent.putExtra("messageId", exercise.getOverviewVideo());
                break;
            case R.id.exercise_description_button_exercise_video:
                intent.putExtra("video", ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exerciseId, exercise.getExerciseVideo()));
                intent.putExtra("messageId", exercise.getExerciseVideo());
                break;
        }
        startActivity(intent);
    }

    /**
     * Reached only from the announcement button, which setData shows only when an announcement
     * exists.
     */
    private void playAudio() {
        Intent intent = new Intent(ExerciseDescriptionActivity.this, AudioActivity.class);
        intent.putExtra("audio", ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exerciseId, exercise.getAnnouncement()));
        intent.putExtra("messageId", exercise.getAnnouncement());
        startActivity(intent);
    }

    /**
     * Each still slot maps straight to the same array index, which exists because
     * displayStillImages only made that slot visible when the index was present.
     */
    private void displayImage(View v) {
        Intent intent = new Intent(ExerciseDescriptionActivity.this, ViewImageActivity.class);

        switch (v.getId()) {
            case R.id.exercise_description_image:
                intent.putExtra("image", ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(exerciseId, exercise.getThumbnail()));
                break;
            case R.id.exercise_description_image_still_1:
                intent.putExtra("image", ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[0]));
                break;
            case R.id.exercise_description_image_still_2:
                intent.putExtra("image", ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[1]));
                break;
            case R.id.exercise_description_image_still_3:
                intent.putExtra("image", ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[2]));
                break;
            case R.id.exercise_description_image_still_4:
                intent.putExtra("image", ThumbnailUrlGenerator.generateMediaUrlForPicasso(Constants.BASE_MEDIA_URL, exerciseId, exercise.getStills()[3]));
                break;
        }
        startActivity(intent);
    }

    /**
     * Passes the raw cues or instructions text to the full-screen text viewer.
     */
    private void displayText(View v) {
        Intent intent = new Intent(ExerciseDescriptionActivity.this, ViewTextActivity.class);
        switch (v.getId()) {
            case R.id.exercise_description_text_ques_and_tips:
                intent.putExtra("text", exercise.getCuesAndTips());
                break;
            case R.id.exercise_description_text_instructions:
                intent.putExtra("text", exercise.getInstructions());
                break;
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exercise_description_menu, menu);
        // Applies the author check from onCreate; the invalidateOptionsMenu call there makes this
        // run again with the updated flag.
        menu.findItem(R.id.menu_exercise_description_edit).setVisible(isEditButtonShown);
        this.menu = menu;
        return true;
    }

    /**
     * Home closes the screen. Edit opens the wizard directly unless a video call is in progress,
     * in which case the user must first agree to end the call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_exercise_description_edit:
                if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null) {
                    editExerciseClicked();
                } else {
                    Common.customAlertDialog(ExerciseDescriptionActivity.this, null,
                            getString(R.string.virtual_visit_call_cancel_alert_message), "Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The room is checked again because the call may have ended
                                    // while the dialog was open; in that case the dialog just
                                    // closes and the editor is not opened.
                                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                                        VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                        VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);
                                        dialog.dismiss();
                                        // A fresh dialog replaces the shared field, so later
                                        // hideProgressDialog calls dismiss this instance.
                                        progressDialog = CustomProgressDialog.init(ExerciseDescriptionActivity.this);
                                        progressDialog.show();
                                        // The editor opens only after the server room is deleted,
                                        // whatever error comes back; without both a room and an
                                        // episode id, the spinner closes and editing does not
                                        // start.
                                        if (VideoChatManager.getSharedInstance().getRTCRoom() != null && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                            VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                                @Override
                                                public void onComplete(AppError error) {
                                                    progressDialog.dismiss();
                                                    VideoChatManager.getSharedInstance().roomDisconnect();
                                                    editExerciseClicked();
                                                }
                                            });
                                        } else {
                                            progressDialog.dismiss();
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                }
                            }, "No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null,false).show();
                }
                // Edit is consumed here; home breaks out and also reaches the superclass handler.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> editWizardActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On success, adopts the id the wizard returned if there is one, reloads,
                // re-renders, and warns again if the result is still a draft.
                if(result.getResultCode() == RESULT_OK) {
                    if(result.getData() != null) {
                        exerciseId = result.getData().getStringExtra("exercise_id");
                    }
                    exercise = exerciseManager.getExerciseFromDatabaseById(exerciseId);
                    setData();
                    showAlertIfUnpublished();
                } else if(result.getResultCode() == 33) {
                    exerciseOutOfDate();
                }
                // Every wizard result code, including cancel, is passed on to whichever screen
                // opened this one.
                setResult(result.getResultCode());
            });


    /**
     * Maps the three choices onto two flags: MySaved clears both, MyClinic sets clinic only,
     * MyClinicGroup sets both. Any choice then publishes immediately.
     */
    @Override
    public void setSelection(PublishOptionFragment.PublishOptionSelection selection) {
        switch (selection) {
            case MySaved:
                exercise.setClinicShared(false);
                exercise.setClinicGroupShared(false);
                break;
            case MyClinic:
                exercise.setClinicShared(true);
                exercise.setClinicGroupShared(false);
                break;
            case MyClinicGroup:
                exercise.setClinicShared(true);
                exercise.setClinicGroupShared(true);
                break;
        }
        publishExercise();
    }

    /**
     * Shows the publish options; setSelection, the delegate method implemented here, applies the
     * choice and publishes.
     */
    private void showPublishOptionFragment() {
        PublishOptionFragment publishOptionFragment = new PublishOptionFragment();
        publishOptionFragment.show(getSupportFragmentManager(), "publishOptionFragment");
    }

    /**
     * The local object is marked complete before upload, so the server receives it as published.
     */
    private void publishExercise() {
        showProgressDialog();
        //mark exercise as complete
        exercise.setComplete(true);

        wizardManager.publishExercise(exercise, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError error) {
                // On success, the server's copy replaces the local one and is shared with
                // wizardManager. RESULT_OK tells the caller to refresh, and the screen then
                // closes.
                if (error.getErrorCode() == 0) {
                    exercise = (Exercise) object;
                    wizardManager.setExercise(exercise);
                    setData();
                    hideProgressDialog();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    hideProgressDialog();
                    Common.createAlertDialog(ExerciseDescriptionActivity.this, "Error", "Failed to publish Exercise", getResources().getString(R.string.label_ok), null, null, null, null, null).show();
                }
            }
        });
    }
}
