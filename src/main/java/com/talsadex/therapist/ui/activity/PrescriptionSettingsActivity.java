/*
 * Collects the frequency, special instructions and log-workout choice for the prescription held by
 * the shared PrescriptionManager singleton, then hands off to PrescribingActivity. The prescribe
 * button is enabled only when a frequency has been picked and the manager holds a non-empty
 * episode id. Both conditions are rechecked on every resume, after each frequency pick and after
 * each edit of the instructions. When no episode id is set, a button opens
 * PrivateEpisodeListActivity and passes along the wizard type this screen received. Leaving
 * through the back key or the action bar up button clears the manager's state.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.PrescriptionManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.ui.fragment.ChooseFrequencyDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.DateUtil;
import com.talsadex.therapist.utility.Fonts;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PrescriptionSettingsActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {
	/**
	 * Fragment tag under which the frequency dialog is shown.
	 */
	private static final String TAG = "Choose_Frequency_dialog";

	private TextView patientEpisodeLabelTextView;
	private TextView frequencyLabelTextView;
	private TextView instructionsLabelTextView;
	private TextView frequencyTextView;
	private LinearLayout baseRelativeLayout;
	private TextView patientEpisodeTextView;
	private EditText specialInstructionsEditText;
	private Button prescribeButton;
	private Button selectEpisodeButton;
	private CheckBox logWorkoutCheckbox;

	/**
	 * Starts empty so isDataValid returns false until the dialog sets it; it holds the displayed
	 * label, while the value sent with the prescription is stored separately in the manager.
	 */
	private String selectedFrequency = "";
	/**
	 * Stays null when the launching intent has no such extra, and in that case nothing is
	 * forwarded to the episode list.
	 */
	private String selectedWizardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("selectedWizardType")) {
			selectedWizardType = getIntent().getStringExtra(
					"selectedWizardType");
		}

		setupViews();
		// Must run after setupViews, because it reads and sets the checkbox that setupViews looks
		// up.
		setCheckBoxState();

		logWorkoutCheckbox.setText(getResources().getString(
				R.string.prescription_settings_log_workout_text_activity));
	}

	/**
	 * Method to find and initialize views, and set on click listener to buttons
	 * and EditTexts
	 */
	private void setupViews() {
		// Text Views
		frequencyTextView = (TextView) findViewById(R.id.prescription_settings_textview_frequency);
		frequencyTextView.setOnClickListener(this);

		patientEpisodeTextView = (TextView) findViewById(R.id.prescription_settings_textview_patient);

		// Edit Text
		specialInstructionsEditText = (EditText) findViewById(R.id.prescription_settings_edittext_special_instructions);
		specialInstructionsEditText.addTextChangedListener(this);

		// Button
		prescribeButton = (Button) findViewById(R.id.prescription_settings_button_prescribe);
		prescribeButton.setOnClickListener(this);

		selectEpisodeButton = (Button) findViewById(R.id.prescription_settings_button_select_episode);
		selectEpisodeButton.setOnClickListener(this);

		// Layout
		baseRelativeLayout = (LinearLayout) findViewById(R.id.prescription_settings_layout_base);
		// Tapping the empty background is handled in onClick to hide the soft keyboard.
		baseRelativeLayout.setOnClickListener(this);

		// Checkbox
		logWorkoutCheckbox = (CheckBox) findViewById(R.id.prescription_settings_log_workout_checkbox);

		// label text views
		frequencyLabelTextView = (TextView) findViewById(R.id.prescription_settings_label_frequency);

		patientEpisodeLabelTextView = (TextView) findViewById(R.id.prescription_settings_label_patient_episode);

		instructionsLabelTextView = (TextView) findViewById(R.id.prescription_settings_label_special);

		Fonts.getSharedFontsManager().setFont(this,
				patientEpisodeLabelTextView, 1);

		Fonts.getSharedFontsManager().setFont(this, frequencyLabelTextView,
				1);

		Fonts.getSharedFontsManager().setFont(this, instructionsLabelTextView,
				1);

		Fonts.getSharedFontsManager().setFont(this, logWorkoutCheckbox,
				1);
	}

	/**
	 * The manager's episode id can change while another screen is in front, so the button state
	 * and the episode row are refreshed each time this screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		togglePrescribeButton();
		toggleSelectEpisodeView();
	}

	/**
	 * Method used to set checkbox default value based on episodes's
	 * defaultTrustClaimedAllDone value.
	 */
	private void setCheckBoxState() {
		Episode episode = PrescriptionManager.getInstance().getEpisode();

		// With no episode in the manager, the checkbox keeps whatever state the layout gives it.
		if (episode != null) {
			if (episode.isDefaultTrustClaimedAllDone()) {
				logWorkoutCheckbox.setChecked(true);
			} else {
				logWorkoutCheckbox.setChecked(false);
			}
		}
	}

	/**
	 * Enable the prescribe button if all the fields are valid else disable it
	 */
	private void togglePrescribeButton() {
		if (isDataValid()) {
			// Enables only when currently disabled; the else branch disables unconditionally.
			if (!prescribeButton.isEnabled()) {
				prescribeButton.setEnabled(true);
			}
		} else {
			prescribeButton.setEnabled(false);
		}
	}

	/**
	 * Shows the select private episode button or patient episode text
	 */
	private void toggleSelectEpisodeView() {
		// A null id and an empty id are treated the same: both show the select button and hide the
		// patient row.
		if (PrescriptionManager.getInstance().getEpisodeId() == null
				|| PrescriptionManager.getInstance().getEpisodeId().isEmpty()) {
			selectEpisodeButton.setVisibility(View.VISIBLE);
			patientEpisodeTextView.setVisibility(View.GONE);
			patientEpisodeLabelTextView.setVisibility(View.GONE);
		} else {
			selectEpisodeButton.setVisibility(View.GONE);
			patientEpisodeTextView.setVisibility(View.VISIBLE);
			patientEpisodeLabelTextView.setVisibility(View.VISIBLE);
			// An episode id can be present while the episode object is null; the patient text is
			// then left unchanged.
			if (PrescriptionManager.getInstance().getEpisode() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						DateUtil.PRESCRIPTION_DATE_FORMAT, Locale.getDefault());

				String patientFirstName = PrescriptionManager.getInstance()
						.getEpisode().getPatient().getFirstName();
				String patientLastName = PrescriptionManager.getInstance()
						.getEpisode().getPatient().getLastName();
				// The begin date is a long, which SimpleDateFormat.format accepts as epoch
				// milliseconds; the result reads as first name, last name, then the formatted date
				// in parentheses.
				long episodeBeginDate = PrescriptionManager.getInstance()
						.getEpisode().getBeginDate();
				patientEpisodeTextView.setText(patientFirstName + " "
						+ patientLastName + " - (" + sdf.format(episodeBeginDate)
						+ ")");
			}
		}
	}

	/**
	 * Returns true if all the required fields has valid data
	 *
	 * @return boolean
	 */
	private boolean isDataValid() {
		// Both parts must hold: with selectedFrequency still empty the result is false even when
		// an episode id is set, and with a frequency chosen but a null or empty id it is also
		// false.
		return (!selectedFrequency.isEmpty()&&((PrescriptionManager.getInstance()
				.getEpisodeId() != null && !PrescriptionManager.getInstance().getEpisodeId()
				.isEmpty()) ));
	}

	@Override
	public void onClick(View view) {
		// Based on the view id, perform appropriate action
		switch (view.getId()) {
		case R.id.prescription_settings_textview_frequency:
			showChooseFrequencyDialog();
			break;
		case R.id.prescription_settings_button_prescribe:
			showPrescribingActivity();
			break;
		case R.id.prescription_settings_button_select_episode:
			selectEpisodeClicked();
			break;
		case R.id.prescription_settings_layout_base:
			// Only the background layout reaches this case; the other views have their own ids
			// above.
			Common.hideKeyboard(this);
			break;
		}
	}

	/**
	 * Redirects to Private Episode List activity
	 */
	private void selectEpisodeClicked() {
		// setup activity intent
		Intent intent = new Intent(PrescriptionSettingsActivity.this,
				PrivateEpisodeListActivity.class);
		if (selectedWizardType != null) {
			// Forwarded so the episode list can pass the wizard type on in turn.
			intent.putExtra("selectedWizardType", selectedWizardType);
		}
		startActivity(intent);
	}

	/**
	 * Method used to redirect to prescribing activity
	 */
	private void showPrescribingActivity() {
		// Update the selected values in PrescriptionManager
		PrescriptionManager.getInstance().getPrescription()
				.setInstructions(specialInstructionsEditText.getText().toString());
		// Instructions and the checkbox value are copied into the prescription only here, at
		// prescribe time; the text watcher only revalidates.
		PrescriptionManager.getInstance().getPrescription()
				.setTrustClaimedAllDone(logWorkoutCheckbox.isChecked());

		// This screen is not finished, so it stays on the back stack behind PrescribingActivity.
		Intent intent = new Intent(this, PrescribingActivity.class);
		startActivity(intent);
	}

	/**
	 * Show alert dialog for frequency options
	 */
	private void showChooseFrequencyDialog() {
		ChooseFrequencyDialogFragment dialogFragment = new ChooseFrequencyDialogFragment();
		dialogFragment
				.setFrequencySelectionListener(new ChooseFrequencyDialogFragment.FrequencySelectionListener() {
					@Override
					public void onFrequencySelected(int selectedFrequencyIndex) {
						// The same index is read from two parallel arrays: choose_frequency gives
						// the label shown and checked by isDataValid, frequency_values gives the
						// value stored in the prescription. For index 2, the third entry of each
						// array is used, so both arrays must keep the same order and length.
						selectedFrequency = getResources().getStringArray(
								R.array.choose_frequency)[selectedFrequencyIndex];
						frequencyTextView.setText(selectedFrequency);
						PrescriptionManager
								.getInstance()
								.getPrescription()
								.setFrequencyPerDay(
										getResources().getStringArray(
												R.array.frequency_values)[selectedFrequencyIndex]);
						// The text switches to black once a real choice replaces the placeholder.
						frequencyTextView.setTextColor(getResources().getColor(
								R.color.text_black_color));
						// Revalidates because a frequency is one of the two conditions for
						// enabling the prescribe button.
						togglePrescribeButton();
					}
				});

		dialogFragment.show(getSupportFragmentManager(), TAG);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Rechecks validity after every edit to the instructions field.
		togglePrescribeButton();
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count,
			int after) {
		// Do nothing.
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		// Do nothing.
	}

	/*
	 * This will handle the ActionBar back button. Reset the PrescriptionManager
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The manager is cleared before finishing, so the next prescription flow starts
			// without this one's episode, frequency or instructions.
			PrescriptionManager.resetManager();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * This will handle the phone's back button. Reset the PrescriptionManager
	 */
	@Override
	public void onBackPressed() {
		// Same reset as the up button, so both ways of leaving discard the prescription being
		// built.
		PrescriptionManager.resetManager();
		super.onBackPressed();
	}

}
