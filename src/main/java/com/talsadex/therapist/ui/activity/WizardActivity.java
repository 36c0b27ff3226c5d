/*
 * Runs a multi-page wizard that creates or edits an exercise or activity. A name page leads to
 * video, stills, announcement and instructions pages, shown one at a time in a frame, and a
 * summary dialog sits on top. Each page fragment reports its input through the
 * CreateExerciseDelegate callbacks, which store it in a WizardManager, start or re-track media
 * uploads, and move to the next page. Which page comes next depends on the selected wizard type:
 * activityVideo, activityImage, exerciseQuick or exerciseComplete. Upload outcomes are recorded
 * per media key with a status and a command. Validation of the stored data decides which page
 * indicators are enabled, and submitting sends the exercise, saves the returned copy to the
 * database and closes with a result.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.command.Command;
import com.talsadex.therapist.command.PutAnnouncementCommand;
import com.talsadex.therapist.command.PutStillsCommand;
import com.talsadex.therapist.command.PutThumbnailCommand;
import com.talsadex.therapist.command.PutVideosCommand;
import com.talsadex.therapist.listener.AnnouncementStatusListener;
import com.talsadex.therapist.listener.ExerciseVideoStatusListener;
import com.talsadex.therapist.listener.OverviewVideoStatusListener;
import com.talsadex.therapist.listener.StillStatusListener;
import com.talsadex.therapist.listener.ThumbnailStatusListener;
import com.talsadex.therapist.manager.CancelWebServiceManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.WizardManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.ExerciseHolder;
import com.talsadex.therapist.model.MediaTracker;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Report;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.ui.customview.CustomProgressDialogWithText;
import com.talsadex.therapist.ui.customview.WizardActionBar;
import com.talsadex.therapist.ui.customview.WizardPageIndicator;
import com.talsadex.therapist.ui.fragment.BaseExerciseFragment;
import com.talsadex.therapist.ui.fragment.VideoUploadingProgressDialogFragment;
import com.talsadex.therapist.ui.fragment.WizardAnnouncement;
import com.talsadex.therapist.ui.fragment.WizardImageFragment;
import com.talsadex.therapist.ui.fragment.WizardInstructionsFragment;
import com.talsadex.therapist.ui.fragment.WizardNameFragment;
import com.talsadex.therapist.ui.fragment.WizardSummaryDialogFragment;
import com.talsadex.therapist.ui.fragment.WizardVideoFragment;
import com.talsadex.therapist.utility.AlertDelegate;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.CreateExerciseDelegate;
import com.talsadex.therapist.utility.DataMapper;
import com.talsadex.therapist.utility.DateUtil;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.utility.WizardValidationUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Serves as the delegate for every page fragment and the summary dialog, as the page indicator's
 * listener, as the receiver of video download paths from StillImageCaptureActivity, and as the
 * WizardManager's alert delegate, so most public methods here are callbacks rather than entry
 * points.
 */
public class WizardActivity extends BaseActivity implements
		View.OnClickListener,
		CreateExerciseDelegate,
		WizardPageIndicator.PageChangeListener,
		StillImageCaptureActivity.DownloadFileListener,
		AlertDelegate {

	/**
	 * The same tag names both the summary dialog and the upload progress dialog in the fragment
	 * manager.
	 */
	private static final String TAG = "wizard_summary_dialog";
	/**
	 * Page constants double as indexes into wizardFragments, in the order createWizardFragments
	 * adds them; switchFragment and togglePageIndicators rely on that order.
	 */
	public static final int NAME_PAGE = 0;
	public static final int VIDEO_PAGE = 1;
	public static final int STILLS_PAGE = 2;
	public static final int ANNOUNCEMENTS_PAGE = 3;
	public static final int INSTRUCTIONS_PAGE = 4;
	/**
	 * Not a fragment index: switchFragment treats 5 as the summary dialog, which is shown over the
	 * current page rather than placed in the frame.
	 */
	private static final int SUMMARY_PAGE = 5;

	/**
	 * Static, so it is shared by all instances and read from other classes through isEditing();
	 * checkEditMode sets it from the launching intent.
	 */
	private static boolean editing = false;
	private static final String STILLS = "stills";
	private static final String OVERVIEW_VIDEO = "overview";
	private static final String EXERCISE_VIDEO = "exercise";
	/**
	 * Media status key for the announcement; videos use the literal keys overviewVideo and
	 * exerciseVideo, stills use WizardManager.findKey(index), and the header image uses thumbnail.
	 */
	private static final String ANNOUNCEMENT = "announcement";

	private static final int REQUEST_IMAGE_URI = 100;
	private static final int EMAIL_REQUEST_CODE = 101;
	private static final int EMAIL_REQUEST_CODE_EXERCISE = 102;

	private FrameLayout frameLayout;
	private WizardActionBar wizardActionBar;
	private WizardPageIndicator wizardPageIndicator;
	/**
	 * Static text set when a private patient is chosen, so it is shared across instances and
	 * readable from other classes.
	 */
	public static String exerciseDescription = "";
	private ImageView headerThumbnailImage;
	private WizardManager wizardManager;
	private List<BaseExerciseFragment> wizardFragments;
	private boolean newVersion;

	private RelativeLayout baseRelativeLayout;
	private LinearLayout headerView;
	private boolean connectivityAlertShown;

	/**
	 * Set and cleared by enablePageIndicator only while editing; it decides whether the
	 * leave-confirmation dialog offers its save button.
	 */
	public Boolean isExerciseComplete = false;
	/**
	 * currentPagePosition may be 5 while the summary is open, but lastSelectedPagePosition keeps
	 * the last real page so the wizard can return to it.
	 */
	private int currentPagePosition = 0;
	private int lastSelectedPagePosition;

	private ProgressDialog progressDialog;

	private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
	private VideoUploadingProgressDialogFragment videoUploadingProgressDialogFragment;
	/**
	 * Highest upload progress shown so far; setUploadingProgress ignores any value not above it.
	 */
	private int recentProgress;
	/**
	 * Guards the no-internet alert on submit so that one such alert is open at a time; its OK
	 * button clears the flag.
	 */
	private boolean submitExerciseConnectivityAlertShown;
	/**
	 * Launchers are created as field initializers because androidx requires
	 * registerForActivityResult to run before the activity is started. This one receives the
	 * header image from either the camera screen or StillImageCaptureActivity.
	 */
	ActivityResultLauncher<Intent> imageUriActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> {
																		// A RESULT_OK result must carry data with a URI; any
																		// other result leaves the header unchanged.
																		if(result.getResultCode() == RESULT_OK) {
																			Uri imageUri = result.getData().getData();
																			// When a thumbnail already exists, any pending web
																			// call keyed by the current thumbnail name is
																			// cancelled before the new image is applied.
																			if (wizardManager.getExercise().getThumbnail() != null) {
																				String thumbnailPath = imageUri.toString();
																				CancelWebServiceManager.getInstance().cancelWebServiceCall(wizardManager.getExercise().getThumbnail());
																			}
																			Log.d("Image Uri", imageUri.toString());
																			// setHeaderThumbnail records the image name and
																			// starts the load that ends in the thumbnail upload.
																			setHeaderThumbnail(imageUri);
																		}
																	});
	
	/**
	 * Closes the wizard whatever the mail client returns; this is the path taken after the report
	 * mail from sendEmail.
	 */
	ActivityResultLauncher<Intent> sendEmailActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> finish());
	
	/**
	 * After the exercise report mail, handleDialogClick decides whether to open the description
	 * screen and then closes with RESULT_CANCELED.
	 */
	ActivityResultLauncher<Intent> sendEmailCodeActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> handleDialogClick());
	
	/**
	 * Hands the private patient picker's result to the name page, which sits at index NAME_PAGE.
	 */
	ActivityResultLauncher<Intent> privateExerciseActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	new ActivityResultCallback<ActivityResult>() {
																		@Override
																		public void onActivityResult(ActivityResult result) {
																			((WizardNameFragment) wizardFragments.get(NAME_PAGE)).sendActivityResult(result);
																		}
																	});
	
	/**
	 * Shared by openCameraActivity and openStillImageCaptureActivity; both results go to the
	 * stills page.
	 */
	ActivityResultLauncher<Intent> startCustomCameraActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> {
																		((WizardImageFragment) wizardFragments.get(STILLS_PAGE)).sendActivityResult(result);
																	});
	
	/**
	 * Instruction text and cue text come from the same activity; separate launchers route each
	 * result to the matching handler on the instructions page.
	 */
	ActivityResultLauncher<Intent> instructionsActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> {
																		((WizardInstructionsFragment) wizardFragments.get(INSTRUCTIONS_PAGE)).sendInstructionsActivityResult(result);
																	});
	
	ActivityResultLauncher<Intent> cuesActivityResultLauncher = registerForActivityResult(
																	new ActivityResultContracts.StartActivityForResult(),
																	result -> {
																		((WizardInstructionsFragment) wizardFragments.get(INSTRUCTIONS_PAGE)).sendCuesActivityResult(result);
																	});

	public static boolean isEditing(){
		return editing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_main);
		// Order matters: the fragments must exist before the manager is built, and the manager
		// must exist before checkEditMode calls setExercise on it. setupActionBarSaveButton
		// follows checkEditMode because it reads editing and newVersion.
		setupViews();
		setupActionBar();
		createWizardFragments();
		createWizardManager();

		checkEditMode();
		setupActionBarSaveButton();
		// In edit mode the wizard type is inferred from the stored exercise. Report-only with a
		// non-empty overview or exercise video gives activityVideo, and report-only with at least
		// one still gives activityImage. Not report-only without an announcement gives
		// exerciseQuick, and anything else, including report-only with neither videos nor stills,
		// gives exerciseComplete. For example, report-only with a null overview, an empty exercise
		// video and one still selects activityImage.
		if(editing) {
			if(wizardManager.getExercise().isReportOnly() &&
					(wizardManager.getExercise().getOverviewVideo() != null &&
							!wizardManager.getExercise().getOverviewVideo().isEmpty() ||
							wizardManager.getExercise().getExerciseVideo() != null &&
									!wizardManager.getExercise().getExerciseVideo().isEmpty())) {
				wizardPageIndicator.setupPageIndicators("activityVideo");
				wizardManager.setSelectedWizardType("activityVideo");
			}
			else if(wizardManager.getExercise().isReportOnly()
					&& wizardManager.getExercise().getStills() != null
					&& wizardManager.getExercise().getStills().length>0) {
				wizardPageIndicator.setupPageIndicators("activityImage");
				wizardManager.setSelectedWizardType("activityImage");
			}
			else if(!wizardManager.getExercise().isReportOnly()
					&& wizardManager.getExercise().getAnnouncement() ==null) {
				wizardPageIndicator.setupPageIndicators("exerciseQuick");
				wizardManager.setSelectedWizardType("exerciseQuick");
			}
			else {
				wizardPageIndicator.setupPageIndicators("exerciseComplete");
				wizardManager.setSelectedWizardType("exerciseComplete");
			}
				// An edited exercise already has content, so every indicator can be tapped; a new
				// one starts with all disabled and pages unlock as input validates.
				wizardPageIndicator.enableAllIndicators(true);
		} else
			wizardPageIndicator.enableAllIndicators(false);
		// A new exercise has no header image until one is captured; hideView uses INVISIBLE, so
		// the view keeps its layout space.
		if(editing)
			showThumbnailUrl();
		else
			hideView(headerThumbnailImage);

		// Registers this instance for video download callbacks; onDestroy clears the registration.
		StillImageCaptureActivity.downloadVideoFileListener = this;

		// The wizard always opens on the name page with its indicator enabled and selected,
		// whatever the mode.
		showWizardNameFragment();
		wizardPageIndicator.enableNameIndicator(true);
		wizardPageIndicator.setSelectedNameIndicatorImage(true);
		// Runs after showWizardNameFragment, so the name fragment has already been placed when it
		// receives the episode.
		getData();
	}
	private void getData(){
		// Only an intent extra named episode is used; index 0 is the name page.
		if(getIntent().getExtras() != null && getIntent().getExtras().get("episode") != null){
		((WizardNameFragment)this.wizardFragments.get(0))
				.setCreatePatientData((Episode) getIntent().getExtras().get("episode"));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start in edit mode, so the title and the name page fields are refreshed
		// after returning from another screen.
		if(editing) {
			setExerciseTitle();
			showExerciseName();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static listener only if it still points to this instance, so a newer wizard's
		// registration survives this one's teardown.
		if(StillImageCaptureActivity.downloadVideoFileListener == this)
			StillImageCaptureActivity.downloadVideoFileListener = null;
		super.onDestroy();
	}

	private void setupViews() {
		frameLayout = findViewById(R.id.wizard_frame_container);
		wizardPageIndicator = findViewById(R.id.wizard_page_indicator);
		wizardPageIndicator.setPageChangeListener(this);
		headerView = findViewById(R.id.wizardmain_view);
		headerThumbnailImage = findViewById(R.id.wizard_header_thumbnail);
		headerThumbnailImage.setOnClickListener(this);

		// The text progress dialog is prepared here; showProgressDialog and hideProgressDialog
		// show and dismiss it.
		progressDialog = CustomProgressDialogWithText.init(this);
		baseRelativeLayout = findViewById(R.id.wizard_layout_base);
		// Tapping the empty base layout hides the keyboard; see onClick.
		baseRelativeLayout.setOnClickListener(this);
	}

	private void setupActionBar() {
		ActionBar actionBar =getSupportActionBar();
		if(actionBar !=null) {
			wizardActionBar = new WizardActionBar(this);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(wizardActionBar);
			actionBar.setElevation(0.0f);
				wizardActionBar.setActionBarCancelClickListener(new WizardActionBar.CancelClickListener() {
					@Override
					public void onCancelClicked() {
						cancelClicked();
					}
				});
			}
	}

	@Override
	public void toggleSaveButtonState() {
		// The save button is offered only for an edited or private exercise and never in
		// newVersion mode. When it is offered, both its visibility and its enabled state follow
		// isExerciseValid.
		if(editing || wizardManager.getExercise().isPrivateFlag()) {
			if(newVersion) {
				wizardActionBar.setActionBarSaveVisibility(false);
			} else {
				wizardActionBar.setActionBarSaveVisibility(wizardManager.isExerciseValid());
				wizardActionBar.enableSaveButton(wizardManager.isExerciseValid());
			}
		} else {
			wizardActionBar.setActionBarSaveVisibility(false);
		}
	}

	private void setupActionBarSaveButton() {

		// In newVersion mode the save button stays hidden and no click listener is attached;
		// otherwise it starts visible only when editing.
		if(!newVersion) {
			wizardActionBar.setActionBarSaveVisibility(editing);
			wizardActionBar.setActionBarSaveClickListener(new WizardActionBar.SaveClickListener() {
				@Override
				public void onSaveClicked() {
					saveClicked();
				}
			});
		} else {
			wizardActionBar.setActionBarSaveVisibility(false);
		}
	}

	private void saveClicked() {
		Common.hideKeyboard(this);
		// Opens the summary dialog: page 5 with animation and no right swipe is the one
		// combination in switchFragment that shows it.
		switchFragment(5, true, false);
	}

	private void cancelClicked(){
		// An edit with no changes closes at once; an edit with changes, and any new exercise, go
		// through the leave confirmation.
		if(isEditing()){
			if(wizardManager.isExerciseModified())
				showBackPressedAlert();
			else
				finish();
	}else{
		showBackPressedAlert();
	}
	}

	private void createWizardManager() {
		wizardManager = new WizardManager(this);
		wizardManager.setAlertDelegate(this);
	}

	private void checkEditMode() {
		Bundle extras = getIntent().getExtras();
		// The extras are read in a fixed order, so when both newVersion and exercise_id are
		// present, the exercise loaded by id replaces the copied one.
		if (extras != null) {
			if(extras.containsKey("editing")) {
				editing = extras.getBoolean("editing");
			}
			if(extras.containsKey("newVersion")) {
				// newVersion takes the exercise held in ExerciseHolder, works on a fresh copy,
				// clears the holder and forces edit mode on.
				newVersion = extras.getBoolean("newVersion");
				Exercise exercise = ExerciseHolder.exercise;
				Exercise exerciseCopy = new Exercise();
				exerciseCopy.copy(exercise);
				ExerciseHolder.exercise = null;
				editing = true;
				wizardManager.setExercise(exerciseCopy);
				wizardManager.makeExerciseCopy();
			}
			if(extras.containsKey("exercise_id")) {
				wizardManager.setExercise(extras.getString("exercise_id"));
				wizardManager.makeExerciseCopy();
			}
		}
	}

	private void createWizardFragments() {
		// The add order must match NAME_PAGE through INSTRUCTIONS_PAGE, since every page lookup is
		// wizardFragments.get(constant); the same instances are reused on every visit.
		wizardFragments = new ArrayList<>();
		wizardFragments.add(WizardNameFragment.newInstance("WizardName"));
		wizardFragments.add(WizardVideoFragment.newInstance("WizardVideo"));
		wizardFragments.add(WizardImageFragment.newInstance("WizardImage"));
		wizardFragments.add(WizardAnnouncement.newInstance("WizardAnnouncements"));
		wizardFragments.add(WizardInstructionsFragment.newInstance("WizardInstructions"));
	}

	private void showWizardNameFragment() {
		switchFragment(0, false, false);
	}

	private void showThumbnailUrl() {
		// The URL is built from the exercise id and the stored thumbnail name; the gray
		// placeholder shows until Picasso finishes, and fit() sizes the image to the view.
		String thumbnailUrl = ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(wizardManager.getExercise().getExerciseId(), wizardManager.getExercise().getThumbnail());
		Picasso picasso = Common.getImageLoader(this);
		picasso.load(thumbnailUrl)
				.fit()
				.placeholder(R.drawable.running_man_gray)
				.into(headerThumbnailImage);
	}

	private void setExerciseTitle() {
		// Title priority: the exercise name if non-empty, then Edit activity or Edit exercise when
		// editing, then New activity for an orthodontic clinic, else New exercise.
		if (wizardManager.getExercise().getName() != null && !wizardManager.getExercise().getName().equals("")) {
			wizardActionBar.setActionBarTitle(wizardManager.getExercise().getName());
		} else if(editing) {
			if(isActivity())
				wizardActionBar.setActionBarTitle("Edit activity");
			else
				wizardActionBar.setActionBarTitle("Edit exercise");
		} else if(wizardManager.isOrthodonticClinic()) {
			wizardActionBar.setActionBarTitle("New activity");
		} else {
			wizardActionBar.setActionBarTitle("New exercise");
		}
	}

	private void showExerciseName() {
		// The name page receives exactly two values: the exercise name, then its title.
		wizardFragments.get(NAME_PAGE).setData(new String[]{wizardManager.getExercise().getExerciseName(),
				wizardManager.getExercise().getTitle()});
	}

	/**
	 * Shows a page and updates state. Page 5 is never placed in the frame; the summary dialog
	 * appears only when animation is on and isSwipeRight is false. Other pages replace the frame
	 * content, sliding in from the left when isSwipeRight is true and from the right otherwise.
	 * For example, switchFragment(2, true, true) slides the stills page in from the left, sets
	 * both positions to 2 and enables cancel and save.
	 */
	public void switchFragment(int pagePosition, boolean shouldAnimate, boolean isSwipeRight) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(shouldAnimate) {
			if (isSwipeRight) {
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			} else {
				if (pagePosition == 5) {
					WizardSummaryDialogFragment wizardSummaryDialogFragment = new WizardSummaryDialogFragment();
					wizardSummaryDialogFragment.setCreateExerciseDelegate(this);
					wizardSummaryDialogFragment.setInEditMode(editing);
					wizardSummaryDialogFragment.show(getSupportFragmentManager(), TAG);
				} else {
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		}
		// The summary is a dialog over the current page, so the frame keeps the last page and
		// lastSelectedPagePosition keeps pointing to it.
		if(pagePosition != 5) {
			ft.replace(R.id.wizard_frame_container, wizardFragments.get(pagePosition));
			ft.commit();
		}
		currentPagePosition = pagePosition;

		if(pagePosition != 5) {
			lastSelectedPagePosition = pagePosition;
		}

		// While the summary is up, cancel and save are disabled; returning to any page enables
		// them again.
		if(pagePosition == 5) {
			wizardActionBar.enableCancelButton(false);
			wizardActionBar.enableSaveButton(false);
		}
		else {
			headerView.setVisibility(View.VISIBLE);
			wizardPageIndicator.setVisibility(View.VISIBLE);
			wizardActionBar.enableCancelButton(true);
			wizardActionBar.enableSaveButton(true);
		}
		setExerciseTitle();
		// Runs the committed replace now, so the new fragment is attached before callers hand it
		// data through setData or onNavigate.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.wizard_header_thumbnail:
			// Activities take the header image straight from the camera; exercises pick it in
			// StillImageCaptureActivity, which receives the video sources.
			if(isActivity()) {
				openCameraModule();
			} else {
				Exercise exercise = getExerciseObject();
				Intent intent = new Intent(this, StillImageCaptureActivity.class);
				String overviewVideo = "";
				String exerciseVideo = "";
				// When editing, each video source is its local file if one exists, else a media
				// URL built from the server name; a new exercise passes the local path or an empty
				// string.
				if (isEditing()) {
					overviewVideo = exercise.getOverviewVideoLocalPath() != null ? exercise.getOverviewVideoLocalPath() : ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exercise.getExerciseId(), exercise.getOverviewVideo());
					exerciseVideo = exercise.getExerciseVideoLocalPath() != null ? exercise.getExerciseVideoLocalPath() : ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exercise.getExerciseId(), exercise.getExerciseVideo());
				} else {
					overviewVideo = exercise.getOverviewVideoLocalPath() != null ? exercise.getOverviewVideoLocalPath() : "";
					exerciseVideo = exercise.getExerciseVideoLocalPath() != null ? exercise.getExerciseVideoLocalPath() : "";
				}
				intent.putExtra("overview_video_file_path", overviewVideo);
				intent.putExtra("exercise_video_file_path", exerciseVideo);
				intent.putExtra("exercise_header_thumbnail_flag", true);
				imageUriActivityResultLauncher.launch(intent);
			}
			break;
		case R.id.wizard_layout_base:
			Common.hideKeyboard(this);
			break;
		}
	}


	@Override
	public void onBackPressed() {
		// Same rule as cancelClicked; only an unchanged edit takes the default back action.
		if(isEditing()){
			if(wizardManager.isExerciseModified()){
				 showBackPressedAlert();
			}else{
				super.onBackPressed();
		}
		}else{
			showBackPressedAlert();
		}
	}

	private void openCameraModule() {
		// When the permissions are already granted, the capture screen opens at once. Otherwise
		// onRequestPermissionsResult opens it after the request with
		// CAMERA_PERMISSION_REQUEST_CODE comes back fully granted.
		RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
		if(RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS))  {
			showImageCaptureScreen();
		}
	}

	private void showImageCaptureScreen() {
		Intent intent = new Intent(this, CameraActivity.class);
		// The result lands in imageUriActivityResultLauncher, the same path the exercise header
		// picker uses.
		intent.putExtra("exercise_header_thumbnail_flag", true);
		intent.putExtra("directory", "/IHH/Therapist/Media/wizard_files/header_thumbnail");
		intent.putExtra("activity_image_flag", true);
		imageUriActivityResultLauncher.launch(intent);
	}

	public void showBackPressedAlert() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wizard_exit_confirmation);
		// The dialog is 90% of the screen width, e.g. 972 px on a 1080 px wide display, with its
		// height fitted to the content.
		dialog.getWindow()
				.setLayout((int) (getScreenWidth(this) * 0.9),
						LayoutParams.WRAP_CONTENT);
		Button leaveButton = (Button) dialog
				.findViewById(R.id.exercise_wizard_leave_discard_changes);
		Button saveButton = (Button) dialog
				.findViewById(R.id.exercise_wizard_leave_save_changes);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.exercise_wizard_cancel);

		// Save is offered only for an edit whose pages last validated as complete; see
		// enablePageIndicator.
		if(isEditing() && isExerciseComplete){
			saveButton.setVisibility(View.VISIBLE);
		}else{
			saveButton.setVisibility(View.GONE);
		}

		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				wizardManager.deleteLocalMedia(WizardActivity.this);
				dialog.dismiss();
				finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Saving goes through the same submit path as the summary dialog, including its
				// connectivity check.
				onExerciseSubmitted();
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Gets screen width of the device
	 * @param activity the activity in which the device screen is being accessed
	 * @return return the width in px as integer
	 */
	private  static int getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	public void onNameAndDescriptionSet() {
		// Picks the page after the name. Activities go to the video or stills page by wizard type,
		// and a type matching neither leaves the page unchanged; exercises always go to the video
		// page next.
		if(isActivity()) {
			if(getSelectedWizardType().equals("activityVideo"))
				switchFragment(VIDEO_PAGE, true, false);
			else if(getSelectedWizardType().equals("activityImage"))
				switchFragment(STILLS_PAGE, true, false);
		}
		else {
			switchFragment(VIDEO_PAGE, true, false);
			// Editing sends the stored overview and exercise video names, in that order; a new
			// exercise only gets onNavigate.
			if(editing) {
				Exercise exercise = wizardManager.getExercise();
				String videoArray[] = new String[2];
				videoArray[0] = exercise.getOverviewVideo();
				videoArray[1] = exercise.getExerciseVideo();
				wizardFragments.get(VIDEO_PAGE).setData(videoArray);
			} else {
				wizardFragments.get(VIDEO_PAGE).onNavigate(editing);
			}
		}
	}

	@Override
	public void onExerciseNameSet(String exerciseName) {
		// The title bar shows the name as soon as it is set.
		wizardManager.setExerciseName(exerciseName);
		setExerciseTitle();
	}

	@Override
	public void onExerciseDescriptionSet(String description) {
		wizardManager.setExerciseTitle(description);
	}

	@Override
	public Exercise getExerciseObject() {
		return wizardManager.getExercise();
	}

	@Override
	public void onInstructionsSet(String instructions) {
		wizardManager.setExerciseInstructions(instructions);
	}

	@Override
	public void onSetsSet(int sets) {
		wizardManager.setExerciseSets(sets);
	}

	@Override
	public void onRepsSet(int reps) {
		wizardManager.setExerciseReps(reps);
	}

	@Override
	public void onSecsSet(int secs) {
		wizardManager.setExerciseSecs(secs);
	}

	@Override
	public void onQuantityTypeSet(String quantityType) {
		wizardManager.setExerciseQuantityType(quantityType);
	}

	@Override
	public void onSecsPerRepsSet(int secs) {
		wizardManager.setExerciseSecsPerRep(secs);
	}

	@Override
	public void onCuesAndTipsSet(String cuesAndTips) {
		wizardManager.setExerciseCuesAndTips(cuesAndTips);
	}

	@Override
	public void onInstructionsAndTipsSet() {
		switchFragment(SUMMARY_PAGE, true, false);
	}

	@Override
	public void onAnnouncementRecorded(String path, String announcementName) {
		// An upload starts only for a file present at path + name + .wav whose status is neither
		// COMPLETED nor IN_PROGRESS. Marking IN_PROGRESS before the call stops a repeat of this
		// callback from starting a second upload.
		if(Common.checkIfLocalFile(path + announcementName + ".wav"))
			if(wizardManager.getMediaStatus(ANNOUNCEMENT) != MediaTracker.MediaUploadStatus.COMPLETED && wizardManager.getMediaStatus(ANNOUNCEMENT) != MediaTracker.MediaUploadStatus.IN_PROGRESS) {
				wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.IN_PROGRESS, null);
				putAnnouncement(path);
			}

		switchFragment(INSTRUCTIONS_PAGE, true, false);
		if(editing) {
			// The instructions page expects seven values in this order: instructions, cues and
			// tips, sets, repetitions, seconds per rep, duration and quantity type; numbers are
			// passed as strings.
			String[] instructionsArray = new String[7];
			instructionsArray[0] = wizardManager.getExercise().getInstructions();
			instructionsArray[1] = wizardManager.getExercise().getCuesAndTips();
			instructionsArray[2] = String.valueOf(wizardManager.getExercise().getSets());
			instructionsArray[3] = String.valueOf(wizardManager.getExercise().getRepetitions());
			instructionsArray[4] = String.valueOf(wizardManager.getExercise().getSecondsPerRep());
			instructionsArray[5] = String.valueOf(wizardManager.getExercise().getDuration());
			instructionsArray[6] = wizardManager.getExercise().getQuantityType();
			wizardFragments.get(INSTRUCTIONS_PAGE).setData(instructionsArray);
		}
	}

	@Override
	public void onVideosRecorded(final String overviewVideoPath, final String overviewVideoName, final String exerciseVideoPath, final String exerciseVideoName) {
		// Each video uploads on its own when its path is non-empty, points to a local file and has
		// no upload completed or running; a server-side video or an empty path is skipped.
		if(!overviewVideoPath.contentEquals("") && Common.checkIfLocalFile(overviewVideoPath)) {
			if(wizardManager.getMediaStatus("overviewVideo") != MediaTracker.MediaUploadStatus.COMPLETED && wizardManager.getMediaStatus("overviewVideo") != MediaTracker.MediaUploadStatus.IN_PROGRESS) {
				wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.IN_PROGRESS, null);
				putOverviewVideo(overviewVideoPath);
			}
		}
		if(!exerciseVideoPath.contentEquals("") && Common.checkIfLocalFile(exerciseVideoPath)) {
			if(wizardManager.getMediaStatus("exerciseVideo") != MediaTracker.MediaUploadStatus.COMPLETED && wizardManager.getMediaStatus("exerciseVideo") != MediaTracker.MediaUploadStatus.IN_PROGRESS) {
				wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.IN_PROGRESS, null);
				putExerciseVideo(exerciseVideoPath);
			}
		}

		// Activities skip stills and announcement and go to instructions; exercises continue to
		// the stills page.
		if(isActivity()) {
			switchFragment(INSTRUCTIONS_PAGE, true, false);
			if(editing) {
				String[] instructionsArray = new String[7];
				instructionsArray[0] = wizardManager.getExercise().getInstructions();
				instructionsArray[1] = wizardManager.getExercise().getCuesAndTips();
				instructionsArray[2] = String.valueOf(wizardManager.getExercise().getSets());
				instructionsArray[3] = String.valueOf(wizardManager.getExercise().getRepetitions());
				instructionsArray[4] = String.valueOf(wizardManager.getExercise().getSecondsPerRep());
				instructionsArray[5] = String.valueOf(wizardManager.getExercise().getDuration());
				instructionsArray[6] = wizardManager.getExercise().getQuantityType();
				wizardFragments.get(INSTRUCTIONS_PAGE).setData(instructionsArray);
			}
		}
		else {
			switchFragment(STILLS_PAGE, true, false);
			if(editing) {
				wizardFragments.get(STILLS_PAGE).setData(wizardManager.getExercise().getStills());
			} else {
				wizardFragments.get(STILLS_PAGE).onNavigate(editing);
			}
		}
	}

	@Override
	public void onVideoDeleted(boolean isOverviewVideo) {
		// Only the deleted video's status returns to NOT_STARTED and only its downloaded copy is
		// removed; the two booleans pick overview or exercise.
		if(isOverviewVideo)
			wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
		else
			wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
		wizardManager.deleteDownloadedVideos(this, isOverviewVideo, !isOverviewVideo);
	}

	@Override
	public void onStillsCaptured(String[] strings) {
		// The grid's order becomes the exercise's order, and each status key follows its still: a
		// moved still keeps COMPLETED, any other moved still uploads again under its new key.
		String[] stills = extractGUID(strings, guidMapper);
		// oldStatus is read in full before any status is rewritten, since writing key i could
		// otherwise change what a later index reads as its old status. Example: old stills [a, b,
		// c] have statuses [COMPLETED, IN_PROGRESS, COMPLETED] and the new order is [c, a, d].
		// Index 0 gets COMPLETED from c, index 1 gets COMPLETED from a, and d, not found, gets
		// NOT_STARTED.
		List<String> oldStills = Arrays.asList(wizardManager.getStills());
		List<MediaTracker.MediaUploadStatus> oldStatus = new ArrayList<>();
		for(int i = 0; i < oldStills.size(); i++)
			oldStatus.add(wizardManager.getMediaStatus(WizardManager.findKey(i)));
		for(int i = 0; i < stills.length; i++) {
			int from = oldStills.indexOf(stills[i]);
			if(from != i)
				wizardManager.trackMediaStatus(WizardManager.findKey(i), -1, from >= 0 && oldStatus.get(from) == MediaTracker.MediaUploadStatus.COMPLETED
						? MediaTracker.MediaUploadStatus.COMPLETED : MediaTracker.MediaUploadStatus.NOT_STARTED, null);
		}
		// setStills must run before putStills, which reads each GUID from the exercise's stills at
		// the same index.
		wizardManager.setStills(stills);
		putStills(strings);
		// Activities and quick exercises have no announcement page, so they go to instructions;
		// complete exercises go to the announcement page.
		if(isActivity() || isQuickExercise()) {
			switchFragment(INSTRUCTIONS_PAGE, true, false);
			if(editing) {
				String[] instructionsArray = new String[7];
				instructionsArray[0] = wizardManager.getExercise().getInstructions();
				instructionsArray[1] = wizardManager.getExercise().getCuesAndTips();
				instructionsArray[2] = String.valueOf(wizardManager.getExercise().getSets());
				instructionsArray[3] = String.valueOf(wizardManager.getExercise().getRepetitions());
				instructionsArray[4] = String.valueOf(wizardManager.getExercise().getSecondsPerRep());
				instructionsArray[5] = String.valueOf(wizardManager.getExercise().getDuration());
				instructionsArray[6] = wizardManager.getExercise().getQuantityType();
				wizardFragments.get(INSTRUCTIONS_PAGE).setData(instructionsArray);
			}
		}
		else {
			switchFragment(ANNOUNCEMENTS_PAGE, true, false);
			if (editing) {
				// The announcement page receives a single value, the stored announcement name.
				String announcementArray[] = new String[1];
				announcementArray[0] = wizardManager.getExercise().getAnnouncement();
				wizardFragments.get(ANNOUNCEMENTS_PAGE).setData(announcementArray);
			} else {
				wizardFragments.get(ANNOUNCEMENTS_PAGE).onNavigate(editing);
			}
		}
	}

	/**
	 * Turns still paths into still names, keeping length and order.
	 */
	private String[] extractGUID(String[] guids, DataMapper<String[], String[]> mapper) {
		return Common.map(guids, mapper);
	}

	private final DataMapper<String[], String[]> guidMapper = new DataMapper<String[], String[]>() {
		@Override
		protected String[] map(String[] g) {
			String[] array = new String[g.length];
			for(int i = 0; i < g.length; i++) {
				String path = g[i];
				array[i] = extractStillName(path);
			}
			return array;
		}
	};

	/**
	 * A local file path and a URL need different extractors; the file check decides which applies.
	 */
	private String extractStillName(String path) {
		if(Common.checkIfLocalFile(path))
			return Common.extractStillName(path);
		return Common.extractStillNameFromUrl(path);
	}

	@Override
	public void switchFragmentDelegate(int i, boolean shouldAnimate, boolean isSwipeRight) {
		switchFragment(i, shouldAnimate, isSwipeRight);
	}

	@Override
	public void onExerciseSubmitted() {
		// Offline with the flag clear, the user gets an alert and nothing is sent; the alert's OK
		// clears the flag again.
		if(!Common.isConnectedToInternet(this) && !submitExerciseConnectivityAlertShown) {
			submitExerciseConnectivityAlertShown = true;
			Common.createAlertDialog(this,
					"No internet connection",
					"Internet is required to submit exercise",
					getResources().getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitExerciseConnectivityAlertShown = false;
						}
					},
					null,
					null,
					null,
					null).show();
		} else {
			// The progress dialog is shown before the request so upload progress has somewhere to
			// appear. newVersion goes through submitExercise even though checkEditMode forced
			// editing on.
			showUploadProgressDialog();
			if(editing && !newVersion)
				wizardManager.editExercise(exerciseSubmittedListener);
			else
				wizardManager.submitExercise(exerciseSubmittedListener);
		}
	}

	/**
	 * There are three cases. Enabled with animate only moves the selector ring, and only when the
	 * target differs from the current page. Enabled without animate marks the edit complete and
	 * enables validated indicators from position on. Disabled marks the edit incomplete and
	 * disables every indicator from position on.
	 */
	@Override
	public void enablePageIndicator(boolean enabled, int position, boolean animate) {
		if(enabled) {
			if(animate) {
				if(currentPagePosition != position) {
					wizardPageIndicator.animateSelectorRing(currentPagePosition, position);
				}
			}
			else {
				if(isEditing())
					isExerciseComplete = true;
				togglePageIndicators(enabled, position);
			}
		} else {
			if(isEditing())
				isExerciseComplete = false;
			togglePageIndicators(enabled, position);
		}
	}

	@Override
	public void setupPageIndicators(String wizardType) {
		wizardPageIndicator.setupPageIndicators(wizardType);
	}

	/**
	 * Walks the pages from position up to INSTRUCTIONS_PAGE; the name indicator is never changed
	 * here. When enabling, each indicator is enabled only if its page validates, and the last real
	 * page keeps its selected image. Example: type activityImage at position 2 enables stills and
	 * instructions when the stills are valid, and never the announcement, which requires
	 * exerciseComplete.
	 */
	private void togglePageIndicators(boolean enabled, int position) {
		if(enabled) {
			for (int i = position; i < 5; i++) {
				switch (i) {
				case NAME_PAGE:
					break;
				case VIDEO_PAGE:
					if(isVideoValid()) {
						wizardPageIndicator.enableVideoIndicator(enabled);
					}
					if(lastSelectedPagePosition == VIDEO_PAGE) {
						wizardPageIndicator.setSelectedVideoIndicatorImage(true);
					}
					break;
				case STILLS_PAGE:
					// The null checks matter: isImageValid and isInstructionValid read the wizard
					// type without one.
					if(getSelectedWizardType() != null && isImageValid()) {
						wizardPageIndicator.enableStillsIndicator(enabled);
					}
					if(lastSelectedPagePosition == STILLS_PAGE) {
						wizardPageIndicator.setSelectedStillsIndicatorImage(true);
					}
					break;
				case ANNOUNCEMENTS_PAGE:
					// The announcement unlocks only for a complete exercise whose videos, stills
					// and announcement all validate.
					if(getSelectedWizardType() != null && getSelectedWizardType().contentEquals("exerciseComplete") && isVideoValid() && isImageValid() && isAnnouncementValid()) {
						wizardPageIndicator.enableAnnouncementIndicator(enabled);
					}
					if(lastSelectedPagePosition == ANNOUNCEMENTS_PAGE) {
						wizardPageIndicator.setSelectedAnnouncementIndicatorImage(true);
					}
					break;
				case INSTRUCTIONS_PAGE:
					if(getSelectedWizardType() != null && isInstructionValid()) {
						wizardPageIndicator.enableInstructionsIndicator(enabled);
					}
					if(lastSelectedPagePosition == INSTRUCTIONS_PAGE) {
						wizardPageIndicator.setSelectedInstructionsIndicatorImage(true);
					}
					break;
				}
			}

		} else {
			// Disabling needs no validation: every indicator from position on is turned off.
			for (int i = position; i < 5; i++) {
				switch (i) {
				case NAME_PAGE:
					break;
				case VIDEO_PAGE:
					wizardPageIndicator.enableVideoIndicator(enabled);
					break;
				case STILLS_PAGE:
					wizardPageIndicator.enableStillsIndicator(enabled);
					break;
				case ANNOUNCEMENTS_PAGE:
					wizardPageIndicator.enableAnnouncementIndicator(enabled);
					break;
				case INSTRUCTIONS_PAGE:
					wizardPageIndicator.enableInstructionsIndicator(enabled);
					break;
				}
			}
		}
	}

	@Override
	public void navigateToNamePage() {
		// Direction is measured from lastSelectedPagePosition, which never holds the summary value
		// 5, so returning from the summary compares against the last real page.
		boolean isSwipeRight = lastSelectedPagePosition > NAME_PAGE;
		switchFragment(NAME_PAGE, true, isSwipeRight);
		wizardFragments.get(NAME_PAGE).onNavigate(editing);
		wizardPageIndicator.setSelectedNameIndicatorImage(true);
	}

	@Override
	public void navigateToVideoPage() {
		boolean isSwipeRight = lastSelectedPagePosition > VIDEO_PAGE;
		switchFragment(VIDEO_PAGE, true, isSwipeRight);
		wizardFragments.get(VIDEO_PAGE).onNavigate(editing);
		wizardPageIndicator.setSelectedVideoIndicatorImage(true);
	}

	@Override
	public void navigateToStillsPage() {
		boolean isSwipeRight = lastSelectedPagePosition > STILLS_PAGE;
		switchFragment(STILLS_PAGE, true, isSwipeRight);
		wizardFragments.get(STILLS_PAGE).onNavigate(editing);
		wizardPageIndicator.setSelectedStillsIndicatorImage(true);
	}

	@Override
	public void navigateToInstructionsPage() {
		boolean isSwipeRight = lastSelectedPagePosition > INSTRUCTIONS_PAGE;
		switchFragment(INSTRUCTIONS_PAGE, true, isSwipeRight);
		wizardFragments.get(INSTRUCTIONS_PAGE).onNavigate(editing);
		wizardPageIndicator.setSelectedInstructionsIndicatorImage(true);
	}

	@Override
	public void goToInstructionsScreen() {
		// Clears every selected image, animates the ring to instructions unless it is already
		// there, then shows that page.
		resetPageIndicators();
		if(currentPagePosition != INSTRUCTIONS_PAGE)
			enablePageIndicator(true, INSTRUCTIONS_PAGE, true);
		switchFragment(INSTRUCTIONS_PAGE, true, false);
	}

	@Override
	public void navigateToAnnouncementPage() {
		boolean isSwipeRight = lastSelectedPagePosition > ANNOUNCEMENTS_PAGE;
		switchFragment(ANNOUNCEMENTS_PAGE, true,isSwipeRight);
		wizardFragments.get(ANNOUNCEMENTS_PAGE).onNavigate(editing);
		wizardPageIndicator.setSelectedAnnouncementIndicatorImage(true);
	}

	@Override
	public void setOverviewVideoName(String videoName, String videoPath) {
		wizardManager.setOverviewVideo(videoName);
		wizardManager.setLocalOverviewVideoPath(videoPath);
		// MEDIA_CHANGED is stored with a PutVideosCommand for this video; true marks the overview
		// video here, and false in setExerciseVideoName marks the exercise video.
		wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
				new PutVideosCommand(wizardManager,
						new OverviewVideoStatusListener(wizardManager),
						true,
						uploadProgressListener));
	}

	@Override
	public void setExerciseVideoName(String videoName, String videoPath) {
		wizardManager.setExerciseVideo(videoName);
		wizardManager.setLocalExerciseVideoPath(videoPath);
		wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
				new PutVideosCommand(wizardManager,
						new ExerciseVideoStatusListener(wizardManager),
						false,
						uploadProgressListener));
	}

	@Override
	public void setOverviewVideoAspectFill(boolean isAspectFill) {
		wizardManager.setOverviewVideoAspectFill(isAspectFill);
	}

	@Override
	public void setExerciseVideoAspectFill(boolean isAspectFill) {
		wizardManager.setExerciseVideoAspectFill(isAspectFill);
	}

	@Override
	public void setOverviewVideoCaptured(boolean isOverviewVideoCaptured) {
		wizardManager.setOverviewVideoCaptured(isOverviewVideoCaptured);
	}

	@Override
	public void setExerciseVideoCaptured(boolean isExerciseVideoCaptured) {
		wizardManager.setExerciseVideoCaptured(isExerciseVideoCaptured);
	}

	@Override
	public void onStillAdded(String[] strings) {
		wizardManager.setStills(extractGUID(strings, guidMapper));
		// The new still is taken to be the last entry, so its key is findKey(length - 1); e.g.
		// three paths give findKey(2). The array must be non-empty.
		int position = strings.length-1;
		wizardManager.trackMediaStatus(WizardManager.findKey(position), -1,
				MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
				new PutStillsCommand(this, wizardManager, position, new StillStatusListener(position, wizardManager)));
	}

	@Override
	public void onStillRemoved(String[] strings, String removedStill, int position) {
		String stillId = extractStillName(removedStill);
		// Any upload still running for the removed still is cancelled by its name. Only the key at
		// the removed index is reset; keys of later stills are left as they were.
		CancelWebServiceManager.getInstance().cancelWebServiceCall(stillId);
		wizardManager.setStills(extractGUID(strings, guidMapper));
		String key = WizardManager.findKey(position);
		wizardManager.trackMediaStatus(key, -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
	}

	@Override
	public void closeSummaryPage() {
		// Returns from the summary to the page that was showing when it opened, with no animation.
		switchFragment(lastSelectedPagePosition, false, false);
		wizardFragments.get(lastSelectedPagePosition).onNavigate(editing);
	}

	@Override
	public void setExerciseAnnouncementName(String directory, String name) {
		wizardManager.setExerciseAnnouncement(name);
		// The announcement name is stored either way, but only a local file at directory + name +
		// .wav is tracked for upload.
		if(Common.checkIfLocalFile(directory + name + ".wav")) {
			wizardManager.setLocalAnnouncementPath(directory);
			wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
					new PutAnnouncementCommand(wizardManager,
							new AnnouncementStatusListener(wizardManager)));
		}
	}

	@Override
	public void removeAnnouncementName(String announcementName) {
		wizardManager.setExerciseAnnouncement(null);
		wizardManager.setLocalAnnouncementPath(null);
		wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
	}

	@Override
	public void overviewVideoRemoved() {
		wizardManager.setOverviewVideo(null);
		wizardManager.setLocalOverviewVideoPath(null);
		wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
	}

	@Override
	public void exerciseVideoRemoved() {
		wizardManager.setExerciseVideo(null);
		wizardManager.setLocalExerciseVideoPath(null);
		wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
	}

	@Override
	public void onPrivatePatientSelected(String episodeId, String firstName, String lastName, Patient patient) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.PRIVATE_EXERCISE_DATE_FORMAT, Locale.getDefault());
		EpisodeManager episodeManager = new EpisodeManager(this);
		// A patient passed in is used as is; otherwise the episode is loaded from the database by
		// id to get its patient.
		Patient episodePatient = patient != null ? patient : episodeManager.getEpisodeFromDatabaseById(episodeId).getPatient();
		wizardManager.setPrivateFlag(true);
		wizardManager.setPrivatePatient(episodePatient);
		// The name is first name, last name and the current date in the private exercise format,
		// e.g. F L - (d) for names F and L and formatted date d.
		wizardManager.setExerciseName(firstName + " " + lastName + " - (" +sdf.format(calendar.getTime())+")");
		if(isActivity()) {
			wizardManager.setExerciseTitle(getResources().getString(R.string.private_activity_for) + " " + firstName + " " + lastName);
			exerciseDescription = getResources().getString(R.string.private_activity_for) + " " + firstName + " " + lastName;
		}
		else {
			wizardManager.setExerciseTitle(getResources().getString(R.string.private_activity_for) + " " + firstName + " " + lastName);
			exerciseDescription = getResources().getString(R.string.private_activity_for) + " " + firstName + " " + lastName;
		}
		// A private exercise is marked complete, and the name page is refreshed through
		// onNavigate(false).
		wizardManager.setExerciseComplete(true);
		wizardFragments.get(NAME_PAGE).onNavigate(false);
	}

	@Override
	public void onCompleteExerciseSelectedInPrivateMode() {
		// A random UUID names the copied announcement, so each private exercise gets its own file
		// name; the status is tracked only when the copy exists as a .wav in the audio folder.
		String name = UUID.randomUUID().toString();
		String directory = getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
		wizardManager.copyPrivateAnnouncementFile(this, name);
		wizardManager.setExerciseAnnouncement(name);
		if(Common.checkIfLocalFile(directory + name + ".wav")) {
			wizardManager.setLocalAnnouncementPath(directory);
			wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
					new PutAnnouncementCommand(wizardManager,
							new AnnouncementStatusListener(wizardManager)));
		}
	}

	@Override
	public void onVideoCapturedForPrivateExercise(String thumbnailPath, String stillPath) {
		// The captured frame gives both the header thumbnail and the one still at index 0, which
		// replaces any earlier stills.
		wizardManager.setThumbnail(Common.extractStillName(thumbnailPath));
		String[] strings = {stillPath};
		wizardManager.setStills(extractGUID(strings, guidMapper));
		wizardManager.trackMediaStatus(WizardManager.findKey(0), -1,
				MediaTracker.MediaUploadStatus.MEDIA_CHANGED,
				new PutStillsCommand(this, wizardManager, 0, new StillStatusListener(0, wizardManager)));
		// The header is shown if hidden and displays the local image at once, then its upload
		// starts.
		if(!headerThumbnailImage.isShown())
			showView(headerThumbnailImage);
		headerThumbnailImage.setImageURI(Uri.parse(thumbnailPath));
		uploadThumbnail(thumbnailPath);
	}

	@Override
	public void onVideoCapturedForActivity(String imagePath) {
		// For activities the captured image becomes the header thumbnail only; no still is set.
		wizardManager.setThumbnail(Common.extractStillName(imagePath));
		if(!headerThumbnailImage.isShown())
			showView(headerThumbnailImage);
		headerThumbnailImage.setImageURI(Uri.parse(imagePath));
		uploadThumbnail(imagePath);
	}

	@Override
	public void onPrivateExerciseReset() {
		// Undoes the private-mode choices: flag, patient, completion, and the copied
		// announcement's name and path.
		wizardManager.setPrivateFlag(false);
		wizardManager.setPrivatePatient(null);
		wizardManager.setExerciseComplete(false);
		wizardManager.setExerciseAnnouncement(null);
		wizardManager.setLocalAnnouncementPath(null);
	}

	@Override
	public void resetPageIndicators() {
		wizardPageIndicator.setSelectedNameIndicatorImage(false);
		wizardPageIndicator.setSelectedStillsIndicatorImage(false);
		wizardPageIndicator.setSelectedVideoIndicatorImage(false);
		wizardPageIndicator.setSelectedInstructionsIndicatorImage(false);
		wizardPageIndicator.setSelectedAnnouncementIndicatorImage(false);
	}

	@Override
	public boolean isOrthodonticClinic() {
		return wizardManager.isOrthodonticClinic();
	}

	@Override
	public void setSelectedWizardType(String wizardType) {
		wizardManager.setSelectedWizardType(wizardType);
	}

	@Override
	public String getSelectedWizardType() {
		return wizardManager.getSelectedWizardType();
	}

	@Override
	public boolean isActivity() {
		// In edit mode the stored exercise's report-only flag decides; while creating, the
		// selected wizard type decides.
		if(editing)
			return wizardManager.getExercise().isReportOnly();
		else
			return isVideoActivity() || isImageActivity();
	}


	@Override
	public boolean isVideoActivity() {
		// Each of these type checks returns false while no wizard type is selected.
		return wizardManager.getSelectedWizardType() != null && wizardManager.getSelectedWizardType().equals("activityVideo");
	}

	@Override
	public boolean isImageActivity() {
		return wizardManager.getSelectedWizardType() != null && wizardManager.getSelectedWizardType().equals("activityImage");
	}

	@Override
	public boolean isQuickExercise() {
		return wizardManager.getSelectedWizardType() != null && wizardManager.getSelectedWizardType().equals("exerciseQuick");
	}

	@Override
	public boolean isCompleteExercise() {
		return wizardManager.getSelectedWizardType() != null && wizardManager.getSelectedWizardType().equals("exerciseComplete");
	}

	@Override
	public void onNamePageSelected() {
		// Swipe direction compares with the page on screen, and the ring is animated only when the
		// page actually changes.
		boolean swipeRight = currentPagePosition > NAME_PAGE;
		if(currentPagePosition != NAME_PAGE)
			enablePageIndicator(true, NAME_PAGE, true);
		switchFragment(NAME_PAGE, true, swipeRight);
		wizardFragments.get(NAME_PAGE).onNavigate(editing);
	}

	@Override
	public void onVideoPageSelected() {
		boolean swipeRight = currentPagePosition > VIDEO_PAGE;
		if(currentPagePosition != VIDEO_PAGE)
			enablePageIndicator(true, VIDEO_PAGE, true);
		switchFragment(VIDEO_PAGE, true, swipeRight);
		wizardFragments.get(VIDEO_PAGE).onNavigate(editing);
	}

	@Override
	public void onStillsPageSelected() {
		boolean swipeRight = currentPagePosition > STILLS_PAGE;
		if(currentPagePosition != STILLS_PAGE)
			enablePageIndicator(true, STILLS_PAGE, true);
		switchFragment(STILLS_PAGE, true, swipeRight);
		wizardFragments.get(STILLS_PAGE).onNavigate(editing);
	}

	@Override
	public void onInstructionsPageSelected() {
		boolean swipeRight = currentPagePosition > INSTRUCTIONS_PAGE;
		if(currentPagePosition != INSTRUCTIONS_PAGE)
			enablePageIndicator(true, INSTRUCTIONS_PAGE, true);
		switchFragment(INSTRUCTIONS_PAGE, true, swipeRight);
		wizardFragments.get(INSTRUCTIONS_PAGE).onNavigate(editing);
	}

	@Override
	public void onAnnouncementsPageSelected() {
		boolean swipeRight = currentPagePosition > ANNOUNCEMENTS_PAGE;

		if(currentPagePosition != ANNOUNCEMENTS_PAGE)
			enablePageIndicator(true, ANNOUNCEMENTS_PAGE, true);
		switchFragment(ANNOUNCEMENTS_PAGE, true, swipeRight);
		wizardFragments.get(ANNOUNCEMENTS_PAGE).onNavigate(editing);
	}

	private void putAnnouncement(String path) {
		wizardManager.putAnnouncement(path, putAnnouncementListener);
	}

	private void putOverviewVideo(String path) {
		// Both video uploads report progress to uploadProgressListener, which feeds the submit
		// progress dialog.
		wizardManager.putOverviewVideo(path, putOverviewVideoListener, uploadProgressListener);
	}

	private void putExerciseVideo(String path) {
		wizardManager.putExerciseVideo(path, putExerciseVideoListener, uploadProgressListener);
	}

	private void putStills(String[] stills) {
		// Only entries that are local files upload; server URLs for existing stills are skipped.
		// Each upload is keyed by index i and uses the GUID stored at that index.
		for(int i = 0; i<stills.length; i++) {
			if(Common.checkIfLocalFile(stills[i])) {
				String guid = wizardManager.getExercise().getStills()[i];
				String key = WizardManager.findKey(i);
				// IN_PROGRESS is set before the call, so a second pass does not start the same
				// still again.
				if(wizardManager.getMediaStatus(key) != MediaTracker.MediaUploadStatus.COMPLETED && wizardManager.getMediaStatus(key) != MediaTracker.MediaUploadStatus.IN_PROGRESS) {
					wizardManager.trackMediaStatus(key, -1, MediaTracker.MediaUploadStatus.IN_PROGRESS, null);
					wizardManager.putStill(stills[i], guid, new PutStillListener(i));
				}
			}
		}
	}

	/**
	 * Every upload listener maps the result the same way. Code 0 is COMPLETED, and a cancelled
	 * call returns to NOT_STARTED with no command. Code -101 becomes NO_NETWORK with a
	 * connectivity alert, and any other code is FAILED with that code. Every status but
	 * NOT_STARTED keeps a command for the same upload.
	 */
	private final WebServiceListener putAnnouncementListener = new WebServiceListener(){
		@Override
		public void onComplete(Object object, AppError error) {
			if(error.getErrorCode() == 0){
				wizardManager.trackMediaStatus(ANNOUNCEMENT, error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED,
																			new PutAnnouncementCommand(wizardManager,
																							new AnnouncementStatusListener(wizardManager)));
			}
			else {
				if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED) {
					wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
				} else if(error.getErrorCode() == -101) {
					wizardManager.trackMediaStatus(ANNOUNCEMENT, -1, MediaTracker.MediaUploadStatus.NO_NETWORK,
																					new PutAnnouncementCommand(wizardManager,
																									new AnnouncementStatusListener(wizardManager)));
					showConnectivityAlert();
				} else {
					wizardManager.trackMediaStatus(ANNOUNCEMENT, error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED,
																			new PutAnnouncementCommand(wizardManager,
																							new AnnouncementStatusListener(wizardManager)));
				}
			}
		}
	};

	/**
	 * Same mapping as putAnnouncementListener, for the overview video, with true marking the
	 * overview in PutVideosCommand.
	 */
	private final WebServiceListener putOverviewVideoListener = new WebServiceListener(){
		@Override
		public void onComplete(Object object, AppError error) {
			if(error.getErrorCode() == 0) {
				wizardManager.trackMediaStatus("overviewVideo", error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED,
																			new PutVideosCommand(wizardManager,
																							new OverviewVideoStatusListener(wizardManager),
																							true,
																							uploadProgressListener));
			} else {
				if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED) {
					wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
				} else if(error.getErrorCode() == -101) {
					wizardManager.trackMediaStatus("overviewVideo", -1, MediaTracker.MediaUploadStatus.NO_NETWORK,
																					new PutVideosCommand(wizardManager,
																									new OverviewVideoStatusListener(wizardManager),
																									true,
																									uploadProgressListener));
					showConnectivityAlert();
				} else {
					wizardManager.trackMediaStatus("overviewVideo", error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED,
																			new PutVideosCommand(wizardManager,
																							new OverviewVideoStatusListener(wizardManager),
																							true,
																							uploadProgressListener));
				}
			}
		}
	};

	/**
	 * Same mapping for the exercise video, with false in PutVideosCommand.
	 */
	private final WebServiceListener putExerciseVideoListener = new WebServiceListener(){
		@Override
		public void onComplete(Object object, AppError error) {
			if(error.getErrorCode() == 0) {
				wizardManager.trackMediaStatus("exerciseVideo", error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED,
																			new PutVideosCommand(wizardManager,
																							new ExerciseVideoStatusListener(wizardManager),
																							false,
																							uploadProgressListener));
			} else {
				if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED) {
					wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
				} else if(error.getErrorCode() == -101) {
					wizardManager.trackMediaStatus("exerciseVideo", -1, MediaTracker.MediaUploadStatus.NO_NETWORK,
																					new PutVideosCommand(wizardManager,
																									new ExerciseVideoStatusListener(wizardManager),
																									false,
																									uploadProgressListener));
					showConnectivityAlert();
				} else {
					wizardManager.trackMediaStatus("exerciseVideo", error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED,
																			new PutVideosCommand(wizardManager,
																							new ExerciseVideoStatusListener(wizardManager),
																							false,
																							uploadProgressListener));
				}
			}
		}
	};

	/**
	 * Progress from both video uploads goes to the submit progress dialog.
	 */
	private WizardManager.UploadProgressListener uploadProgressListener = new WizardManager.UploadProgressListener() {
		@Override
		public void onProgressUpdate(int progress) {
			setUploadingProgress(progress);
		}
	};

	/**
	 * Carries the index of the still it uploads, so the result lands under findKey(position) and
	 * any stored command targets that same index.
	 */
	public class PutStillListener implements WebServiceListener {
		private int position;

		public PutStillListener(int position) {
			this.position = position;
		}

		@Override
		public void onComplete(Object object, AppError error) {
			String stillId = WizardManager.findKey(position);
			if(error.getErrorCode() == 0) {
				wizardManager.trackMediaStatus(stillId, error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED,
								new PutStillsCommand(WizardActivity.this, wizardManager, position, new StillStatusListener(position, wizardManager)));
				Log.d("Still Position : ", ""+position);
			}
			else {
				if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED) {
					wizardManager.trackMediaStatus(stillId, -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
				} else if(error.getErrorCode() == -101) {
					wizardManager.trackMediaStatus(stillId, -1, MediaTracker.MediaUploadStatus.NO_NETWORK,
							new PutStillsCommand(WizardActivity.this, wizardManager, position, new StillStatusListener(position, wizardManager)));
					showConnectivityAlert();
				} else {
					wizardManager.trackMediaStatus(stillId, error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED,
							new PutStillsCommand(WizardActivity.this, wizardManager, position, new StillStatusListener(position, wizardManager)));
				}
			}
		}
	}

	/**
	 * Codes 0 and 200 both count as success. The local and downloaded media are deleted, and
	 * missing clinic and author ids are filled from the nested clinic and author objects. The
	 * returned exercise then replaces the manager's before the database save, which closes the
	 * wizard.
	 */
	private final WebServiceListener exerciseSubmittedListener = new WebServiceListener() {
		@Override
		public void onComplete(Object object, AppError error) {
			if (error.getErrorCode() == 0 || error.getErrorCode() == 200) {
				wizardManager.deleteLocalMedia(WizardActivity.this);
				wizardManager.deleteDownloadedVideos(WizardActivity.this, true, true);
				Exercise exercise = (Exercise) object;
				if(exercise.getClinicId() == null)
					exercise.setClinicId(exercise.getClinic().getId());
				if(exercise.getAuthorId() == null)
					exercise.setAuthorId(exercise.getAuthor().getTherapistId());
				wizardManager.setExercise(exercise);
				saveExerciseToDatabase();
			} else {
				hideUploadProgressDialog();
				// On a conflict the wizard closes with result code 33 after the alert; a new
				// exercise also opens its description screen.
				if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_CONFLICT) {
					// Alerts are skipped while the activity is finishing.
					if(!isFinishing()) {
						Common.createAlertDialog(WizardActivity.this, "Error", getResources().getString(R.string.exercise_out_of_date_message),
								getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(!editing) {
											showExerciseDescriptionActivity();
										}
										setResult(33);
										finish();
									}
								},
								null, null, null, null).show();
					}
				} else {
					if(!isFinishing()) {
						// Any other failure first calls copyVideosToAlbum. It then offers OK,
						// which closes through handleDialogClick, or Report, which mails the
						// exercise report and closes the same way when the mail chooser returns.
						wizardManager.copyVideosToAlbum();
						Common.createAlertDialog(WizardActivity.this,
							getResources().getString(R.string.media_failure_alert_title),
							getResources().getString(R.string.media_failure_alert_message),
							getResources().getString(R.string.label_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									handleDialogClick();
								}
							},
							getResources().getString(R.string.label_report),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									sendExerciseReportEmail(new Report(error, wizardManager.getExercise().getExerciseId(), "exercise", UserSessionManager.getSharedUserSessionManager().getPersonId(), null));
								}
							},
							null,
							null).show();
					}
				}
			}
		}
	};

	/**
	 * connectivityAlertShown is set here and not cleared anywhere in this class, so the first
	 * no-network upload result shows an alert and later ones show none.
	 */
	private void showConnectivityAlert() {
		if(!connectivityAlertShown) {
			connectivityAlertShown = true;
			Common.createAlertDialog(this,
					"No internet connection",
					"Error occurred due to no internet connectivity",
					getResources().getString(R.string.label_ok),
					null,
					null,
					null,
					null,
					null).show();
		}
	}

	private void handleDialogClick() {
		// A new exercise opens its description screen before the wizard closes with
		// RESULT_CANCELED.
		if(!editing) {
			showExerciseDescriptionActivity();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showExerciseDescriptionActivity() {
		Intent exerciseDescriptionIntent = new Intent(this, ExerciseDescriptionActivity.class);
		exerciseDescriptionIntent.putExtra("exercise_id", wizardManager.getExercise().getExerciseId());
		exerciseDescriptionIntent.putExtra("creating", true);
		startActivity(exerciseDescriptionIntent);
	}

	private void saveExerciseToDatabase() {
		// The wizard closes only after the database save completes, returning the exercise id with
		// RESULT_OK; a new exercise also opens its description screen.
		wizardManager.saveExerciseToDatabase(new PerformOperationTaskNew.OperationCompletionListener<Void>() {
			@Override
			public void onComplete(Void object) {
				hideUploadProgressDialog();
				if (!editing) {
					showExerciseDescriptionActivity();
				}
				Intent intent = new Intent();
				intent.putExtra("exercise_id", wizardManager.getExercise().getExerciseId());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Positive closes the wizard, neutral mails the report and closes when the chooser returns,
	 * and negative runs the given command.
	 */
	private void showExerciseUploadFailureAlert(final Command command,
												String title,
												String message,
												String positiveButtonTitle,
												String neutralButtonTitle,
												String negativeButtonTitle,
												final Report report) {
		Common.createAlertDialog(this,
				title,
				message,
				positiveButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				},
				neutralButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendEmail(report);
					}
				},
				negativeButtonTitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						command.execute();
					}
				}
		).show();
	}

	/**
	 * The body is report.toString(); sendExerciseReportEmail uses getExerciseReportMessage and a
	 * launcher that ends in handleDialogClick instead of finish.
	 */
	private void sendEmail(Report report) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"error-reports@vendor.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
		i.putExtra(Intent.EXTRA_TEXT, report.toString());
		i.setType("message/rfc822");
		sendEmailActivityResultLauncher.launch(Intent.createChooser(i, "Choose an Email client :"));
	}

	private void sendExerciseReportEmail(Report report) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"error-reports@vendor.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
		i.putExtra(Intent.EXTRA_TEXT, report.getExerciseReportMessage());
		i.setType("message/rfc822");
		sendEmailCodeActivityResultLauncher.launch(Intent.createChooser(i, "Choose an Email client :"));
	}

	private void uploadThumbnail(final String thumbnailPath) {
		// The thumbnail is keyed thumbnail and named after its file; it follows the upload
		// listener mapping above, with 200 also counted as success.
		final String thumbnailName = Common.extractStillName(thumbnailPath);
		wizardManager.trackMediaStatus("thumbnail", -1, MediaTracker.MediaUploadStatus.IN_PROGRESS, null);
		wizardManager.putThumbnail(thumbnailPath, thumbnailName, new WebServiceListener() {
			@Override
			public void onComplete(Object object, AppError error) {
				if(error.getErrorCode() == 0 || error.getErrorCode() == 200) {
					wizardManager.trackMediaStatus("thumbnail", error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED,
							new PutThumbnailCommand(wizardManager, thumbnailPath, thumbnailName, new ThumbnailStatusListener(wizardManager)));
				} else {
					if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED) {
						wizardManager.trackMediaStatus("thumbnail", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
					} else if(error.getErrorCode() == -101) {
						wizardManager.trackMediaStatus("thumbnail", -1, MediaTracker.MediaUploadStatus.NO_NETWORK,
								new PutThumbnailCommand(wizardManager, thumbnailPath, thumbnailName, new ThumbnailStatusListener(wizardManager)));
						showConnectivityAlert();
					} else {
						wizardManager.trackMediaStatus("thumbnail", error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED,
								new PutThumbnailCommand(wizardManager, thumbnailPath, thumbnailName, new ThumbnailStatusListener(wizardManager)));
					}
				}
			}
		});
	}

	public void setHeaderThumbnail(Uri imageUri) {
		if(!headerThumbnailImage.isShown())
			showView(headerThumbnailImage);

		// Only the image name is stored now; scaleImage loads the file, and the upload starts once
		// the bitmap has loaded.
		wizardManager.setThumbnail(Common.extractStillName(imageUri.toString()));
		scaleImage(imageUri);
	}

	/**
	 * Picasso target that, once the bitmap loads, shows the image by URI in the header and uploads
	 * it; a failed load does nothing.
	 */
	private class BitmapTarget implements Target {

		private File file;
		private Uri photoUri;

		public BitmapTarget(File file, Uri uri) {
			this.file = file;
			this.photoUri = uri;
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			headerThumbnailImage.setImageURI(photoUri);
			uploadThumbnail(photoUri.toString());

		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}
	}

	private void scaleImage(Uri imageUri) {
		// The URI's string form is used as the file path.
		File file = new File(imageUri.toString());
		BitmapTarget target = new BitmapTarget(file, imageUri);
		// Picasso holds a Target only weakly, so the view's tag keeps this one reachable until the
		// load ends.
		headerThumbnailImage.setTag(target);
		Picasso.with(this).load(file).into(target);
	}

	private void showProgressDialog() {
		progressDialog.show();
	}

	private void hideProgressDialog() {
		progressDialog.dismiss();
	}

	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	private void hideView(View view) {
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void singleButtonAlert(String title, String message, String buttonTitle) {
		// singleButtonAlert supplies only the positive title; twoButtonAlert adds the neutral
		// title and report, and threeButtonAlert adds the negative title and command.
		showExerciseUploadFailureAlert(null, title, message, buttonTitle, null, null, null);
	}

	@Override
	public void twoButtonAlert(String title, String message, String buttonTitle, String neutralButtonTitle, Report report) {
		showExerciseUploadFailureAlert(null, title, message, buttonTitle, neutralButtonTitle, null, report);
	}

	@Override
	public void threeButtonAlert(String title, String message, String buttonTitle, String neutralButtonTitle, Report report, String negativeButtonTitle, Command command) {
		showExerciseUploadFailureAlert(command, title, message, buttonTitle, neutralButtonTitle, negativeButtonTitle, report);
	}

	@Override
	public void onVideoDownloadComplete(boolean isOverviewVideo, String path) {
		// Called through the static listener registered in onCreate; the path is stored for the
		// overview or the exercise video, as the flag says.
		if(isOverviewVideo)
			wizardManager.setOverviewVideoDownloadPath(path);
		else
			wizardManager.setExerciseVideoDownloadPath(path);
	}

	private void showUploadProgressDialog() {
		// A new dialog is created on each submission and gets the selected wizard type as an
		// argument.
		videoUploadingProgressDialogFragment = new VideoUploadingProgressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("selectedWizardType", getSelectedWizardType());
		videoUploadingProgressDialogFragment.setArguments(bundle);
		videoUploadingProgressDialogFragment.show(getSupportFragmentManager(), TAG);
	}

	private void setUploadingProgress(int progress) {
		System.out.println("PROGRESS : " + progress);
		if(videoUploadingProgressDialogFragment != null) {
			// Progress never moves back: with updates 10, 30, 25 the dialog shows 10, then 30, and
			// stays at 30. Nothing happens before the dialog exists.
			if(progress > recentProgress) {
				videoUploadingProgressDialogFragment.setProgress(progress);
				recentProgress = progress;
			}
		}
	}

	private void hideUploadProgressDialog() {
		videoUploadingProgressDialogFragment.dismiss();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST_CODE: {
				// The capture screen opens only when every requested permission is granted; other
				// request codes go to the default handler.
				if(RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
					showImageCaptureScreen();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * In edit mode each video counts by its local path when non-empty, else by its server name;
	 * while creating, only local paths count.
	 */
	private boolean isVideoValid() {
		String overviewVideo = "";
		String exerciseVideo = "";
		if(isEditing()) {
			overviewVideo = getExerciseObject().getOverviewVideoLocalPath() == null || getExerciseObject().getOverviewVideoLocalPath().equals("") ? getExerciseObject().getOverviewVideo() : getExerciseObject().getOverviewVideoLocalPath();
			exerciseVideo = getExerciseObject().getExerciseVideoLocalPath() == null || getExerciseObject().getExerciseVideoLocalPath().equals("") ? getExerciseObject().getExerciseVideo() : getExerciseObject().getExerciseVideoLocalPath();
		} else {
			overviewVideo = getExerciseObject().getOverviewVideoLocalPath();
			exerciseVideo = getExerciseObject().getExerciseVideoLocalPath();
		}
		return WizardValidationUtil.isVideoFragmentValid(overviewVideo, exerciseVideo);
	}

	/**
	 * For either exercise type the stills count only when the videos are valid too, and null
	 * stills are never valid. The wizard type must be non-null here.
	 */
	private boolean isImageValid() {
		String selectedType = getSelectedWizardType();
		if(selectedType.contentEquals("exerciseComplete") || selectedType.contentEquals("exerciseQuick")) {
			if(!isVideoValid())
				return false;
		}
		if(getExerciseObject().getStills() != null)
			return WizardValidationUtil.isStillsFragmentValid(Common.map(getExerciseObject().getStills(), mapper));
		return false;
	}

	/**
	 * Same source choice as isVideoValid, applied to the announcement.
	 */
	private boolean isAnnouncementValid() {
		String announcement = "";
		if(isEditing())
			announcement = getExerciseObject().getAnnouncementLocalPath() == null || getExerciseObject().getAnnouncementLocalPath().equals("") ? getExerciseObject().getAnnouncement() : getExerciseObject().getAnnouncementLocalPath();
		else
			announcement = getExerciseObject().getAnnouncementLocalPath();
		return WizardValidationUtil.isAnnouncementFragmentValid(announcement);
	}

	/**
	 * Instructions unlock once the earlier pages the type requires validate, and an unknown type
	 * never unlocks them. A switch on a null String throws, so callers check the type first.
	 */
	private boolean isInstructionValid() {
		switch(getSelectedWizardType()) {
			case "activityVideo": return isVideoValid();
			case "activityImage": return isImageValid();
			case "exerciseQuick": return isVideoValid() && isImageValid();
			case "exerciseComplete": return isVideoValid() && isImageValid() && isAnnouncementValid();
			default: return false;
		}
	}

	/**
	 * Turns the stills array into a list for WizardValidationUtil.isStillsFragmentValid.
	 */
	private final DataMapper<String[], List<String>> mapper = new DataMapper<String[], List<String>>() {
		@Override
		protected List<String> map(String[] s) {
			List<String> stills = new ArrayList<>();
			for(String still : s)
				stills.add(still);
			return stills;
		}
	};

	@Override
	public boolean isInEditMode() {
		return editing;
	}

	public void openPrivateExerciseList() {
		Intent privateExerciseIntent = new Intent(this, PrivatePatientListActivity.class);
		// The picker gets the selected type, and its result returns to the name page.
		privateExerciseIntent.putExtra("selectedWizardType", getSelectedWizardType());
		privateExerciseActivityResultLauncher.launch(privateExerciseIntent);
	}

	public void openCameraActivity(){
		Intent intent = new Intent(this, CameraActivity.class);
		// Passes the image folder, where showImageCaptureScreen passes the header_thumbnail
		// folder.
		intent.putExtra("directory", "/IHH/Therapist/Media/wizard_files/image");
		intent.putExtra("activity_image_flag", true);
		startCustomCameraActivityResultLauncher.launch(intent);
	}

	public void openStillImageCaptureActivity(String overViewPath, String exerciseVideoPath){
		Intent intent = new Intent(this, StillImageCaptureActivity.class);
		intent.putExtra("overview_video_file_path", overViewPath);
		intent.putExtra("exercise_video_file_path", exerciseVideoPath);
		startCustomCameraActivityResultLauncher.launch(intent);
	}

	public void openInstructionsActivity(Boolean enterInstructions, String cuesText){
		// The same screen serves instructions and cues: the flag tells it which, and the launcher
		// decides which handler gets the result.
		if(enterInstructions){
			Intent intent = new Intent(this, ExerciseInstructionsActivity.class);
			intent.putExtra("isInstructions", true);
			intent.putExtra("instructionsText", cuesText);
			instructionsActivityResultLauncher.launch(intent);
		}else{
			Intent intent = new Intent(this, ExerciseInstructionsActivity.class);
			intent.putExtra("isInstructions", false);
			intent.putExtra("instructionsText", cuesText);
			cuesActivityResultLauncher.launch(intent);
		}
	}

}
