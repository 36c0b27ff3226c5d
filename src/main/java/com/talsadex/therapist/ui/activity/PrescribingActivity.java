package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.PrescriptionManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.model.PrescriptionExerciseResource;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of prescribing. It shows the episode and exercise held by the PrescriptionManager
 * singleton and posts the prescription as soon as the screen is created. The result is shown on
 * this same screen, and leaving it always starts HomeActivity.
 */
public class PrescribingActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView prescribingExerciseLabelTextView;
	private TextView prescribingPatientLabelTextView;
	private TextView prescribingEpisodeLabelTextView;
	private TextView prescribingExerciseTextView;
	private TextView prescribingPatientTextView;
	private TextView prescribingEpisodeTextView;
	private TextView prescribingSuccessTextView;
	private Button buttonDone;

	private ImageView loadingIndicatorImage;
	private AnimationDrawable loadingAnimation;

	private EpisodeManager episodeManager;

	private Episode episode;
	private Exercise exercise;

	// Flag to indicate prescribing is in progress. If false, back press will be
	// enabled otherwise re-prescribing can happen.
	private boolean isPrescribing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribing);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		episodeManager = new EpisodeManager(this);

		// Get episode
		String episodeId = PrescriptionManager.getInstance().getEpisodeId();
		// The episode is read from the local database using the id held by PrescriptionManager.
		// setData and the patient copy below use it without checks, so an episode with that id
		// must already be stored.
		episode = episodeManager.getEpisodeFromDatabaseById(episodeId);

		// Get exercise
		exercise = PrescriptionManager.getInstance().getExercise();

		/*
		 * Set exercise patient equal to episode patient for non-private
		 * exercises. Lower down, when we call postPrescription passing a
		 * Prescription model object, we need to assign an exercise to that
		 * prescription.
		 */
		if (!exercise.isPrivateFlag()) {
			exercise.setPatient(episode.getPatient());
		}

		setupViews();

		setData();
		setFonts();

		/*
		 * Initiate posting the prescription to the server
		 */
		Prescription prescription = PrescriptionManager.getInstance()
				.getPrescription();

		// The prescription is sent with exactly one exercise resource, which replaces any list it
		// held before.
		PrescriptionExerciseResource prescriptionResource = new PrescriptionExerciseResource();
		prescriptionResource.setExercise(exercise);

		List<PrescriptionExerciseResource> resources = new ArrayList<PrescriptionExerciseResource>();
		resources.add(prescriptionResource);

		prescription.setPrescriptionExercises(resources);
		// The post is issued only on the first creation, so a recreated screen does not send the
		// same prescription again.
		if (savedInstanceState == null) {
			postPrescription(prescription);
		}
	}

	/**
	 * Method used to execute the post request
	 *
	 * @param prescription
	 */
	private void postPrescription(Prescription prescription) {
		// This is set before the request, so back and home are ignored until onComplete clears it.
		isPrescribing = true;

		showLoadingScreen();

		// The episode id goes with the request as its own argument. It is taken from the manager,
		// not from the prescription.
		PrescriptionManager.getInstance().postPrescription(this, prescription,
				PrescriptionManager.getInstance().getEpisodeId(),
				new PrescriptionManager.PostPrescriptionListener() {

					@Override
					public void onComplete(Prescription prescription,
											AppError error) {
						isPrescribing = false;

						hideLoadingScreen();

						// Only error code 0 counts as success, and any other code shows the
						// failure text. The error is read with no null check, so this relies on
						// the listener always passing an AppError.
						if (error.getErrorCode() == 0) {
							showSuccessScreen();
						} else {
							showFailureScreen();
						}
					}
				});
	}

	/**
	 * Sets view data
	 */
	private void setData() {
		prescribingExerciseLabelTextView.setText(getResources().getString(
				R.string.prescribing_label_activity));
		prescribingExerciseTextView.setText(exercise.getName());
		// The name is shown as "First Last", joined by a single space.
		prescribingPatientTextView.setText(episode.getPatient().getFirstName()
				+ " " + episode.getPatient().getLastName());
		prescribingEpisodeTextView.setText(episode.getDescription());
	}

	/**
	 * Method to find and initialize views, and set on click listener to buttons
	 */
	private void setupViews() {
		loadingIndicatorImage = (ImageView) findViewById(R.id.prescribing_loading_indicator);
		prescribingSuccessTextView = (TextView) findViewById(R.id.prescribing_loading_success);

		prescribingExerciseTextView = (TextView) findViewById(R.id.prescribing_textview_exercise);
		prescribingPatientTextView = (TextView) findViewById(R.id.prescribing_textview_patient);
		prescribingEpisodeTextView = (TextView) findViewById(R.id.prescribing_textview_episode);

		prescribingExerciseLabelTextView = (TextView) findViewById(R.id.prescribing_label_exercise);
		prescribingPatientLabelTextView = (TextView) findViewById(R.id.prescribing_label_patient);
		prescribingEpisodeLabelTextView = (TextView) findViewById(R.id.prescribing_label_episode);

		buttonDone = (Button) findViewById(R.id.prescribing_button_done);
		buttonDone.setOnClickListener(this);
	}

	// set fonts for the views
	private void setFonts() {

		// All labels use index 0 and all values use index 1, so each group shares one style.
		Fonts.getSharedFontsManager().setFont(this,
				prescribingExerciseLabelTextView, 0);
		Fonts.getSharedFontsManager().setFont(this,
				prescribingPatientLabelTextView, 0);
		Fonts.getSharedFontsManager().setFont(this,
				prescribingEpisodeLabelTextView, 0);

		Fonts.getSharedFontsManager().setFont(this,
				prescribingExerciseTextView, 1);
		Fonts.getSharedFontsManager().setFont(this,
				prescribingPatientTextView, 1);
		Fonts.getSharedFontsManager().setFont(this,
				prescribingEpisodeTextView, 1);

		Fonts.getSharedFontsManager().setFont(this, prescribingSuccessTextView,
				4);
	}

	/**
	 * Method used to show the loading screen with loading animation
	 */
	private void showLoadingScreen() {
		loadingIndicatorImage.setVisibility(View.VISIBLE);
		// The cast requires the indicator's background to be an AnimationDrawable. That drawable
		// is what runs the frame animation.
		loadingAnimation = (AnimationDrawable) loadingIndicatorImage
				.getBackground();
		loadingAnimation.start();
	}

	/**
	 * Method used to hide the loading screen
	 */
	private void hideLoadingScreen() {
		// The null check covers a hide that comes before any show. Only a running animation is
		// stopped.
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
		loadingIndicatorImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Show success screen with success text and button "DONE"
	 */
	private void showSuccessScreen() {
		prescribingSuccessTextView.setVisibility(View.VISIBLE);
		buttonDone.setVisibility(View.VISIBLE);
	}

	/**
	 * Show failure screen with error message
	 */
	private void showFailureScreen() {
		prescribingSuccessTextView.setVisibility(View.VISIBLE);
		prescribingSuccessTextView.setText(getResources().getString(
				R.string.prescribing_failure));
		// Removing the success drawable
		prescribingSuccessTextView.setCompoundDrawables(null, null, null, null);
		// Done is hidden on failure, so back and home are the only ways out.
		buttonDone.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Based on the view id, perform appropriate action
		switch (view.getId()) {
		case R.id.prescribing_button_done:
			// Clearing the shared prescription state here means the next prescribing flow starts
			// empty.
			PrescriptionManager.resetManager();
			showExerciseListScreen();
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		/*
		 * Back button works only when not currently prescribing.
		 */
		if (!isPrescribing) {
			// While isPrescribing is true, back does nothing at all. Otherwise HomeActivity is
			// started and super then finishes this screen.
			PrescriptionManager.resetManager();
			showExerciseListScreen();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			/*
			 * If not prescribing, let user go back to exercise list screen
			 */
			if (!isPrescribing) {
				// While prescribing, a home tap only reaches the superclass handler.
				PrescriptionManager.resetManager();
				showExerciseListScreen();
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lead to the home (exercise list) screen
	 */
	private void showExerciseListScreen() {
		// A new HomeActivity is started each time, with no intent flags set.
		Intent intent = new Intent(PrescribingActivity.this, HomeActivity.class);
		startActivity(intent);
	}

	/**
	 * method to get the selected wizard type
	 *
	 * @return selected wizard type based on exercise
	 */
	private String getSelectedWizardType() {
		String selectedWizardType = "exerciseComplete";

		if (exercise.isReportOnly() && exercise.getStills() != null
				&& exercise.getStills().length > 0) {
			// Activity with image stills
			selectedWizardType = "activityImage";
		} else if (exercise.isReportOnly() && exercise.getOverviewVideo() != null
				&& !exercise.getOverviewVideo().isEmpty()) {
			// Activity with videos
			selectedWizardType = "activityVideo";
		} else if (!exercise.isReportOnly()
				&& exercise.getAnnouncement() == null) {
			// Exercise without announcement
			selectedWizardType = "exerciseQuick";
		} else {
			// Other types of exercise
			selectedWizardType = "exerciseComplete";
		}
		return selectedWizardType;
	}
}
