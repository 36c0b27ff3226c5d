/*
 * Collects a patient's username, first and last name, date of birth, description and optional
 * profile photo, and either creates a patient or updates an existing one. Every field writes into
 * the patient held by the shared CreatePatientManager, so the form and the service calls work on
 * one object. In create mode the button passes that patient, with username and description, to
 * CreatePatientProcessingActivity and returns its "episode" extra as this screen's result. In edit
 * mode the form is seeded from an episode loaded by "episode_id"; saving may check a changed
 * username, upload a new photo, then update the patient and/or episode of care before finishing
 * with RESULT_OK. Validity flags decide whether the button is enabled, and edited flags decide
 * which update calls run.
 */
package com.talsadex.therapist.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.CreatePatientManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.transformation.RoundedCornerTransformation;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.UserExistsFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.RoundRectCornerImageView;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.util.Calendar;
import java.util.Date;

/**
 *
 * CreatePatientActivity - Allows the Clinician to create a Patient in the System
 *
 */
public class CreatePatientActivity extends BaseActivity implements View.OnClickListener,
		UserExistsFragment.UserExistsButtonSelectionDelegate {

	private static final int REQUEST_IMAGE_CAPTURE_CAMERA = 1;
	private static final int REQUEST_IMAGE_FROM_GALLERY = 2;
	public static final int REQUEST_CROP_IMAGE = 3;
	/**
	 * Passed to the permission check and matched in onRequestPermissionsResult, which opens the
	 * image dialog after a full grant.
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
	public static final String DEBUG_TAG = "CreatePatientActivity";
	//To track current validation state of form
	private boolean isUsernameValid, isFirstNameValid, isLastNameValid, isDOBValid, isDescriptionValid;
	//To track whether user has changed one of the fields in edit mode and then only to make service call.
	private boolean isPatientEdited, isEpisodeEdited, isUsernameEdited;
	private RoundRectCornerImageView profilePicImageView;
	private EditText usernameEditText, firstNameEditText, lastNameEditText, dobEditText , textArea;
	private TextView usernameTextViewLabel, firstNameTextView, lastNameTextView, dobTextView, episodeTextView, descriptionTextView;
	private Button createButton;
	private ProgressDialog progressDialog;
	private RoundedCornerTransformation roundedCornerTransformation;
	private Episode episode;
	/**
	 * Before each upload or update call this becomes "02", "03" or "04", and it is appended to the
	 * HTTP status in the alert label; for example, a 404 from updatePatient gives "404-03".
	 */
	private String code = "01";		//code shown with error alerts (by default for profile picture upload)
	private String username, description;

	private static final int REQUEST_CODE_PATIENT_PROCESSING = 0;		//REQUEST CODE FOR CREATE/UPDATE PATIENT ACTIVITY

	/**
	 * Set from the "in_edit_mode" extra, so it stays false when the screen is opened with no
	 * extras.
	 */
	public boolean inEditMode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_patient);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		progressDialog = CustomProgressDialog.init(this);
		roundedCornerTransformation = new RoundedCornerTransformation();

		// Any extras load the episode and put its patient into the shared manager, so every later
		// getPatient() call reads and writes that same object; edit mode itself depends only on
		// the separate boolean extra.
		if (getIntent().getExtras() != null) {
			//fetching the episode from the local database.
			EpisodeManager episodeManager = new EpisodeManager(this);
			episode = episodeManager.getEpisodeFromDatabaseById
							(getIntent().getExtras().getString("episode_id"));

			CreatePatientManager.getSharedInstance().setPatient(episode.getPatient());
			inEditMode = getIntent().getExtras().getBoolean("in_edit_mode");
		} else if (savedInstanceState == null) {
			// Create mode starts from an empty manager, not the patient of the last create or edit.
			CreatePatientManager.resetManager();
		}

		// Views must exist before fonts and listeners are applied. Listeners are attached before
		// setEditModeData, so its prefilled text fires the watchers, which set the validity flags;
		// the edited flags stay false because the text equals the stored values.
		setupViews();
		setupFonts();
		addTextChangeListeners();

		//checking mode for patient details
		if (inEditMode) {
			actionBar.setTitle(R.string.edit_patient);
			setEditModeData();
		}

		// In create mode every validity flag starts false, so the button starts disabled; in edit
		// mode the prefilled values can enable it.
		validateForm();
	}

	/**
	 * Initialise all the views.
	 */
	private void setupViews() {
		profilePicImageView = findViewById(R.id.create_patient_imageview_picture);
		profilePicImageView.setOnClickListener(this);

		usernameEditText = findViewById(R.id.create_patient_row_edittext_username);
		firstNameEditText = findViewById(R.id.create_patient_row_edittext_firstname);
		lastNameEditText = findViewById(R.id.create_patient_row_edittext_lastname);

		usernameTextViewLabel = findViewById(R.id.create_patient_row_username_label);
		firstNameTextView = findViewById(R.id.create_patient_row_textview_firstname);
		lastNameTextView = findViewById(R.id.create_patient_row_textview_lastname);

		dobEditText = findViewById(R.id.create_patient_edittext_dob);
		dobEditText.setOnClickListener(this);
		dobTextView = findViewById(R.id.create_patient_row_textview_dob);
		episodeTextView = findViewById(R.id.create_patient_episode_textview);
		textArea = findViewById(R.id.create_patient_row_edittext_description);
		descriptionTextView = findViewById(R.id.create_patient_row_textview_description);
		createButton = findViewById(R.id.create_patient_button);
		createButton.setOnClickListener(this);
	}

	/**
	 * Setting fonts in regular and bold formats
	 */
	private void setupFonts() {
		Fonts.setFont(this, usernameEditText, 2);
		Fonts.setFont(this, firstNameEditText, 2);
		Fonts.setFont(this, lastNameEditText, 2);

		Fonts.setFont(this, usernameTextViewLabel, 2);
		Fonts.setFont(this, firstNameTextView, 2);
		Fonts.setFont(this, lastNameTextView, 2);
		Fonts.setFont(this, dobEditText, 2);
		Fonts.setFont(this, dobTextView, 2);
		Fonts.setFont(this, episodeTextView, 2);
		Fonts.setFont(this, textArea, 2);
		Fonts.setFont(this, descriptionTextView, 2);
		Fonts.setFont(this, createButton, 1);
	}

	/**
	 * Attaches TextChangeListener and FocusChangeListener with each field
	 */
	private void addTextChangeListeners() {
		// Each watcher and focus listener keeps its own EditText and switches on that view's id.
		// The date field gets neither, because it is only filled from the date picker.
		usernameEditText.addTextChangedListener(new TextWatcherForUserDetails(usernameEditText));
		firstNameEditText.addTextChangedListener(new TextWatcherForUserDetails(firstNameEditText));
		lastNameEditText.addTextChangedListener(new TextWatcherForUserDetails(lastNameEditText));

		usernameEditText.setOnFocusChangeListener(new EditTextFocusChangeListener(usernameEditText));
		firstNameEditText.setOnFocusChangeListener(new EditTextFocusChangeListener(firstNameEditText));
		lastNameEditText.setOnFocusChangeListener(new EditTextFocusChangeListener(lastNameEditText));

		textArea.addTextChangedListener(new TextWatcherForUserDetails(textArea));
		textArea.setOnFocusChangeListener(new EditTextFocusChangeListener(textArea));
	}

	/**
	 * Set the details of the patient
	 */
	private void setEditModeData() {

		// A date of birth of 0 is treated as unset, which leaves the field empty.
		isDOBValid = true;
		setProfileImage();

		if (getPatient().getPerson() != null)
			usernameEditText.setText(getPatient().getPerson().getUsername());

		firstNameEditText.setText(getPatient().getFirstName());
		lastNameEditText.setText(getPatient().getLastName());

		if (getPatient().getDateOfBirth() != 0) {
			// The month is zero-based, so it gets +1 and is zero-padded, while the day is not
			// padded; 5 March 1990 shows as "03/5/1990".
			Calendar cal = getDate(getPatient().getDateOfBirth());
			dobEditText.setText(String.format("%02d",cal.get(Calendar.MONTH)+1) + "/"
                    + cal.get(Calendar.DAY_OF_MONTH) + "/"
                    + cal.get(Calendar.YEAR));
}
		// episode is non-null here because edit mode requires the extras that loaded it in
		// onCreate.
		if ((episode.getDescription() != null) && (!(episode.getDescription().isEmpty()))) {
			textArea.setText(episode.getDescription());
		}

		createButton.setText(getResources().getString(R.string.label_save));
	}


	@Override
	protected void onDestroy() {
		// The manager is reached through getSharedInstance, so the cropped bitmap stored by the
		// crop callback is cleared when this screen goes away.
		super.onDestroy();
		//Resetting profile image.
		CreatePatientManager.getSharedInstance().resetUpdatedProfileImage();
	}


	/**
	 * Used to edit the profile image selected.
	 * @param imageUri
	 */
	private void editProfileImage(Uri imageUri) {
		// The URI is wrapped in a bundle under IMAGE_URI_INTENT_KEY, so both overloads deliver a
		// single IMAGE_BUNDLE_INTENT_KEY extra to the crop screen.
		Intent intent = new Intent(this, EditProfileImageActivity.class);

		Bundle imageBundle = new Bundle();
		imageBundle.putParcelable(EditProfileImageActivity.IMAGE_URI_INTENT_KEY, imageUri);

		intent.putExtra(EditProfileImageActivity.IMAGE_BUNDLE_INTENT_KEY, imageBundle);
		cropImageActivityResultLauncher.launch(intent);
	}

	/**
	 * Used to edit the profile image taken.
	 * @param imageBundle
	 */
	private void editProfileImage(Bundle imageBundle) {
		// Passes the camera result's extras unchanged; this path is used when the result carries
		// no URI.
		Intent intent = new Intent(this, EditProfileImageActivity.class);
		intent.putExtra(EditProfileImageActivity.IMAGE_BUNDLE_INTENT_KEY, imageBundle);
		cropImageActivityResultLauncher.launch(intent);
	}



	/**
	 * Used for Action Bar back button handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes without calling setResult, so the caller receives the default canceled
		// result.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		//check for Click to pickup DOB or to create Patient
		switch (v.getId()) {
			case R.id.create_patient_imageview_picture:
				updateProfileImageClicked();
				break;
			case R.id.create_patient_edittext_dob:
				dobClicked();
				break;
			case R.id.create_patient_button:
				createPatientClicked();
				break;
		}

	}

	/**
	 * If the camera permissions are already held, the dialog opens at once. Otherwise it opens
	 * only from onRequestPermissionsResult after all permissions are granted.
	 */
	private void updateProfileImageClicked() {

		//below methods checks for runtime camera permissions and shows the image option dialog.
		RuntimePermissionManager.getInstance().checkPermissions(this,
				Constants.CAMERA_PERMISSIONS,
				Constants.CAMERA_PERMISSION_NAMES,
				CAMERA_PERMISSION_REQUEST_CODE);

		if (RuntimePermissionManager.getInstance().hasGrantedPermissions
				(CreatePatientActivity.this, Constants.CAMERA_PERMISSIONS)) {

			showImageOptionDialog();		//handling image
		}
	}

	/**
	 * Used to pick an image or take a new photo to update profile pic.
	 */
	private void showImageOptionDialog() {
		//pick image from item list.
		final Dialog chooseImageDialog = new Dialog(this);
		// Not cancelable, so only its three buttons close it.
		chooseImageDialog.setCancelable(false);
		// A window feature must be requested before setContentView, which comes later in this
		// method.
		chooseImageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.dialog_choose_image, null, false);

		//find dialog views
		Button cancelButton = view.findViewById(R.id.dialog_choose_image_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//close dialog
				chooseImageDialog.dismiss();
			}
		});

		Button takePhotoButton = view.findViewById(R.id.dialog_choose_image_button_take_photo);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// When no app can handle image capture, nothing is launched but the dialog still
				// closes.
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					captureImageActivityResultLauncher.launch(takePictureIntent);
				}

				chooseImageDialog.dismiss();
			}
		});

		Button choosePhotoButton = view.findViewById(R.id.dialog_choose_image_button_choose_photo);
		choosePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickPhotoIntent.setType("image/*");

				imageGalleryActivityResultLauncher.launch(pickPhotoIntent);
				chooseImageDialog.dismiss();
			}
		});

		chooseImageDialog.setContentView(view);

		//Display dialog
		chooseImageDialog.show();
	}


	/**
	 * Used to pick a new date.
	 */
	private void dobClicked() {
		Date today = new Date();
		// The picker opens on today's date rather than on the stored birth date.
		DatePickerDialog datePickerDialog = new DatePickerDialog(CreatePatientActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Uses the same "MM/d/yyyy" layout as setEditModeData, e.g. month 0 and day 7 of
				// 2001 become "01/7/2001".
				dobEditText.setText(String.format("%02d",month+1) + "/" + day + "/" + year);
				if (inEditMode) {
					isPatientEdited = getDate(year, month, day) != getPatient().getDateOfBirth();
				}
				// The picked date is stored on the shared patient in both modes, and only here,
				// since the date field has no text watcher.
				getPatient().setDateOfBirth(getDate(year, month, day));
				isDOBValid = true;
				validateForm();
			}
		}, getCalendar().get(Calendar.YEAR), getCalendar().get(Calendar.MONTH), getCalendar().get(Calendar.DAY_OF_MONTH));

		//Do not allow selection of future dates
		datePickerDialog.getDatePicker().setMaxDate(today.getTime());
		datePickerDialog.show();

	}

	/**
	 * Used to create a new patient.
	 */
    private void createPatientClicked() {
        // In edit mode with a changed username, the availability check runs first and the rest
        // continues in createPatientListener. Otherwise the flow goes straight to the optional
        // photo upload and the updates.
        if (inEditMode) {
            if (isUsernameEdited) {
                progressDialog.show();
                CreatePatientManager.getSharedInstance().checkUsernameAvailability(username, createPatientListener);
            } else {
                uploadPhotoIfRequired();
            }
        } else {
            // Create mode passes the manager's patient, which the watchers have filled, together
            // with the separately tracked username and description.
            Intent createPatientProcessingIntent = new Intent(CreatePatientActivity.this, CreatePatientProcessingActivity.class);
            createPatientProcessingIntent.putExtra("patient", CreatePatientManager.getSharedInstance().getPatient());
            createPatientProcessingIntent.putExtra("description", description);
            createPatientProcessingIntent.putExtra("username", username);
            patientProcessingActivityResultLauncher.launch(createPatientProcessingIntent);
        }
    }

    /**
     * Passed only to checkUsernameAvailability and uploadPhoto, so only the availability, error
     * and upload callbacks are reached here.
     */
    CreatePatientProcessingActivity.CreatePatientListener createPatientListener = new CreatePatientProcessingActivity.CreatePatientListener() {
        @Override
        public void isUserNameAvailable(boolean isAvailable, Person person) {
            // A person returned by the lookup replaces the patient's person. Without one, a new
            // Person is built from the typed username so that the update carries it.
            if (person!=null)
                getPatient().setPerson(person);
            else {
                Person newPerson = new Person();
                newPerson.setUsername(username);
                getPatient().setPerson(newPerson);
            }
            // A taken username stops the flow at UserExistsFragment; its continueSelected callback
            // resumes with the found person already on the patient.
            if (isAvailable) {
                uploadPhotoIfRequired();
            } else {
                progressDialog.dismiss();
                showUserExistsDialog(person);
            }

        }
        // Empty: creation is not requested through this listener on this screen.
        @Override
        public void onPatientCreate(Patient patient) {

        }
        @Override
        public void onEpisodeOfCareCreated(Episode episode) {

        }
        @Override
        public void onError(AppError appError) {
            progressDialog.dismiss();
            showFailureAlert(appError);
        }

        @Override
        public void onProfileImageUploaded(AppError appError) {
            // An error code of 0 means success, here and in the other service callbacks of this
            // class.
            if (appError.getErrorCode() == 0) {
                // Forced true so that proceedUpdatePatient always sends a patient update after a
                // new photo.
                isPatientEdited = true; //Changing value to true to delegate API call to update Patient.
                proceedUpdatePatient();
            } else {
                progressDialog.dismiss();
                showFailureAlert(appError);
            }
        }
    };


	/**
	 * Used to update the patient made once the edit button is clicked.
	 */
	private void proceedUpdatePatient() {
		// When both flags are set, updatePatient chains the episode update from its own callback.
		// When neither is set, no call is made and the screen stays open.
		if (isPatientEdited && isEpisodeEdited) {
			updatePatient(true);
		} else if (isPatientEdited) {
			updatePatient(false);
		} else if (isEpisodeEdited) {
			updateEpisodeOfCare(CreatePatientManager.getSharedInstance().getPatient());
		}
	}

	/**
	 * Used to update patients attributes.
	 * @param shouldUpdateEpisode
	 */
	private void updatePatient(final boolean shouldUpdateEpisode) {
		progressDialog.show();
		code = "03";		//code shown with error alerts (for update patient service call)
		// The service callback runs updateEpisodeOfCare only when shouldUpdateEpisode is true;
		// otherwise it finishes the screen.
		CreatePatientManager.getSharedInstance().updatePatient(getPatient(), new WebServiceListener() {
			@Override
			public void onComplete(Object object, AppError error) {
				if (error.getErrorCode() == 0) {
					// This static flag is set after a successful update; nothing in this class
					// reads it back.
					Constants.SHOULD_REFRESH_PATIENT_LIST = true;
					CreatePatientManager.getSharedInstance().savePatient((Patient) object);

					// The episode is given the patient the server returned rather than the local
					// copy.
					if (shouldUpdateEpisode)
						updateEpisodeOfCare((Patient) object);
					else {
						progressDialog.dismiss();

						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					progressDialog.dismiss();
					showFailureAlert(error);
					// The screen stays open after a failure, so the user can fix the form and save
					// again.
					setResult(RESULT_CANCELED);
				}
			}
		});
	}

	/**
	 * Used to update the details of the episode of care.
	 * @param patient
	 */
	private void updateEpisodeOfCare(Patient patient) {
		// description holds the last text-area value, including the prefill that setEditModeData
		// writes in edit mode.
		episode.setPatient(patient);
		episode.setDescription(description);
		progressDialog.show();
		code = "04";		//code shown with error alerts (for update episode of care service call)
		CreatePatientManager.getSharedInstance().updateEpisodeOfCare(episode, new WebServiceListener() {
			@Override
			public void onComplete(Object object, AppError error) {
				// This is the last call in every save chain, so it always dismisses the progress
				// dialog before handling the result.
				progressDialog.dismiss();
				if (error.getErrorCode() == 0) {
					Constants.SHOULD_REFRESH_PATIENT_LIST = true;
					CreatePatientManager.getSharedInstance().saveEpisode((Episode) object);

					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showFailureAlert(error);
					setResult(RESULT_CANCELED);
				}
			}
		});
	}

	/**
	 * Used to set the image selected as profile image.
	 */
	private void setProfileImage() {

		// A bitmap in the manager means a crop finished during this session and wins over the
		// remote thumbnail. In create mode without one, the view keeps its layout default.
		Bitmap profileImage = CreatePatientManager.getSharedInstance().getProfileImage();
		if (profileImage == null) {
			//setting initial image
			if (inEditMode) {
				// The generated thumbnail URL is prefixed with "https:" before loading. The
				// placeholder shows until the load succeeds, and the rounded transformation shapes
				// the result.
				Common.getImageLoader(this)
						.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(getPatient().getThumbnailUrl()))
						.fit()
						.placeholder(R.drawable.ic_user_placeholder)
						.transform(roundedCornerTransformation)
						.into(profilePicImageView);
			}
		} else {
			//setting the recently chose image.
			profilePicImageView.setPadding(0,0,0,0);
			profilePicImageView.setImageBitmap(profileImage);
		}

	}



	/**
	 * Check whether to update patient details if user is already registered in the system
	 */

	@Override
	public void continueSelected(boolean continueSelected) {
		// Declining does nothing further; the progress dialog was already dismissed before the
		// fragment was shown.
		if (continueSelected)
			uploadPhotoIfRequired();

	}

	/**
	 * Keep the Create Patient button disabled until all required input fields are validated.
	 */
	private void validateForm() {
		createButton.setEnabled(isFormValid());
	}

	/**
	 * Return true if all required input fields are validated.
	 * @return
	 */
	private boolean isFormValid() {
		// Only username, first name and last name gate the button; description validity only
		// drives that field's background colour.
		return (isUsernameValid && isFirstNameValid && isLastNameValid);
	}

	/**
	 * gets instance of curent calender
	 * @return
	 */
	private Calendar getCalendar() {
		// A new Calendar at the current time is built on every call, so the date picker gets
		// today's year, month and day from three separate instances.
		return Calendar.getInstance();
	}

	/**
	 * gets the date in milliseconds.
	 * @param year
	 * @param month
	 * @param date
	 * @return
	 */
	private long getDate(int year, int month, int date) {
		// Calendar.getInstance starts at now, and set(year, month, date) changes only those
		// fields, so the result carries the current hour, minute, second and millisecond.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, date);
		return calendar.getTimeInMillis();
	}

	/**
	 * gets instance of date.
	 * @param millis
	 * @return
	 */
	private Calendar getDate(long millis) {
		// Uses the device's default time zone, so the displayed day depends on where the stored
		// milliseconds fall locally.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * @return patient details in the manager.
	 */
	private Patient getPatient() {
		return CreatePatientManager.getSharedInstance().getPatient();
	}


	/**
	 * Display the webservice error to user.
	 * @param appError
	 */
	private void showFailureAlert(AppError appError) {
		// A 408 shows the timeout text with no label, other 4xx and 5xx codes show their text with
		// "status-code" (e.g. 503 during the episode update gives "503-04"), and any other code
		// leaves both message and label empty.
		String message = "", eventLabel = "";

		if (appError.getErrorCode() == 408){
			message = getString(R.string.create_patient_request_timeout_alert_msg);
			eventLabel = "";
		} else if ((appError.getErrorCode() >= 400) && (appError.getErrorCode() <= 499)) {
			message = getString(R.string.create_patient_request_error_alert_msg);
			eventLabel = appError.getErrorCode() + "-" + code;
		} else if ((appError.getErrorCode() >= 500) && (appError.getErrorCode() <= 599)) {
			message = getString(R.string.create_patient_server_error_alert_msg);
			eventLabel = appError.getErrorCode() + "-" + code;
		}

		Common.createAlertDialog(CreatePatientActivity.this, message, eventLabel,
				null,
				null,
				null,
				null,
				"Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Uploads the image to the server if required.
	 */
	private void uploadPhotoIfRequired() {
		// The progress dialog is shown only on the upload path. The upload result arrives in
		// onProfileImageUploaded, which then runs proceedUpdatePatient.
		if (CreatePatientManager.getSharedInstance().getProfileImage() != null) {
			progressDialog.show();
			code = "02";		//code shown with error alerts (for profile upload service call)
			CreatePatientManager.getSharedInstance().uploadPhoto(createPatientListener);
		} else {
			proceedUpdatePatient();
		}
	}

	/**
	 * Used to display the <code>UserExistsFragment</code>
	 * @param person
	 */
	private void showUserExistsDialog(Person person) {
		UserExistsFragment userExistsFragment = new UserExistsFragment();
		userExistsFragment.setCancelable(false);

		Bundle bundle = new Bundle();
		// The "firstName" argument carries first and last name joined by a space.
		bundle.putString("username", person.getUsername());
		bundle.putString("firstName", person.getFirstName() + " " + person.getLastName());
		userExistsFragment.setArguments(bundle);

		userExistsFragment.show(getSupportFragmentManager(), "UserExistsFragment");
	}

	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * the Activity Result API requires.
	 */
	ActivityResultLauncher<Intent> patientProcessingActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Any result other than RESULT_OK leaves this screen open with the form
					// intact.
					if (result.getResultCode() == RESULT_OK) {
						// There are no request codes
						Intent data = new Intent();

						if (result.getData() != null) {
							Bundle bundle = result.getData().getExtras();
							if (bundle != null) {
								// Only the "episode" extra is copied into a fresh intent for this
								// screen's caller.
								data.putExtra("episode", bundle.getSerializable("episode"));
							}
						}

						setResult(RESULT_OK, data);
						finish();
					}
				}
			});

	/**
	 * A camera app returns either a content URI or, when no output location was given, its image
	 * in the result extras. Both cases are routed to the crop screen.
	 */
	ActivityResultLauncher<Intent> captureImageActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK && result.getData() != null) {
						Uri imageUri = result.getData().getData();
						if (imageUri == null) {
							//getting the bitmap of the photo taken.
							editProfileImage(result.getData().getExtras());
						} else {
							//getting the bitmap of the photo selected.
							editProfileImage(imageUri);
						}
					}
				}
			});

	/**
	 * Handled the same way as the camera result, so a picker that returns extras instead of a URI
	 * still reaches the crop screen.
	 */
	ActivityResultLauncher<Intent> imageGalleryActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK && result.getData() != null) {
						Uri imageUri = result.getData().getData();
						if (imageUri == null) {
							//getting the bitmap of the photo taken.
							editProfileImage(result.getData().getExtras());
						} else {
							//getting the bitmap of the photo selected.
							editProfileImage(imageUri);
						}
					}
				}
			});

	ActivityResultLauncher<Intent> cropImageActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK && result.getData() != null) {
						//preparing the image to display in the setProfile Image method.
						//Data holds the file path of the cropped image.
						Bundle bundle = result.getData().getExtras();
						if (bundle != null) {
							// The crop screen returns a file path, not a bitmap.
							// BitmapFactory.decodeFile returns null when the path cannot be
							// decoded.
							String imagePath = bundle.getString(EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY);
							Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
							CreatePatientManager.getSharedInstance().setUpdatedProfileImage(imageBitmap);
							setProfileImage();
						}
					}
				}
			});


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST_CODE:
				//All permissions have been granted.
				if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
					Log.d(DEBUG_TAG, "ALL PERMISSIONS GRANTED");
					showImageOptionDialog();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
     * TextWatcher for Patient details fields
     */
	private class TextWatcherForUserDetails implements TextWatcher {

		/**
		 * Holds the field this watcher serves, because onTextChanged gets only the text and must
		 * know which field changed.
		 */
		private EditText editTextAssignedTo;

		public TextWatcherForUserDetails(EditText editText) {
			this.editTextAssignedTo = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switch (editTextAssignedTo.getId()) {
				case R.id.create_patient_row_edittext_username:
					// The username must pass Common.isEmailIdValid, so it is treated as an email
					// address.
					isUsernameValid = Common.isEmailIdValid(s.toString());
					if (inEditMode) {
						//patient may have no person yet
						String currentUsername = getPatient().getPerson() != null ? getPatient().getPerson().getUsername() : null;
						isUsernameEdited = !s.toString().equals(currentUsername);
						isPatientEdited = !s.toString().equals(currentUsername);
					}
					// If the patient has no person yet, only the username field is updated;
					// isUserNameAvailable later builds a Person from it.
					if (getPatient().getPerson() != null) {
						getPatient().getPerson().setUsername(s.toString());
					}
					username = s.toString();
					break;
				case R.id.create_patient_row_edittext_firstname:
					// Whitespace-only input such as "  " is invalid, but the stored name keeps the
					// untrimmed text.
					isFirstNameValid = !(s.toString().trim().equals(""));
					if (inEditMode) {
						isPatientEdited = !s.toString().equals(getPatient().getFirstName());
					}
					getPatient().setFirstName(s.toString());
					break;
				case R.id.create_patient_row_edittext_lastname:
					isLastNameValid = !(s.toString().trim().equals(""));
					if (inEditMode) {
						isPatientEdited = !s.toString().equals(getPatient().getLastName());
					}
					getPatient().setLastName(s.toString());
					break;
				case R.id.create_patient_row_edittext_description:
					isDescriptionValid = !(s.toString().trim().equals(""));
					if (inEditMode) {
						// In edit mode the episode's description is updated on every keystroke,
						// and the edited flag compares against the value before this change.
						isEpisodeEdited = !s.toString().equals(episode.getDescription());
						episode.setDescription(s.toString());
					}
					description = s.toString();
					break;
			}
			// The button state is recomputed after every keystroke in any of the four fields.
			validateForm();

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
     * FocusChangeListener for Patient details fields
     */
	private class EditTextFocusChangeListener implements View.OnFocusChangeListener {

		private EditText editTextAssignedTo;

		public EditTextFocusChangeListener(EditText editText) {
			this.editTextAssignedTo = editText;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Colours change only when focus leaves a field, so a field never focused keeps its
			// default background even while invalid.
			if (!hasFocus) {
				switch (editTextAssignedTo.getId()) {
					case R.id.create_patient_row_edittext_username:
						if (!isUsernameValid) {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.validation_color_red));
						} else {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.white_background_color));
						}
						break;
					case R.id.create_patient_row_edittext_firstname:
						if (!isFirstNameValid) {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.validation_color_red));
						} else {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.white_background_color));
						}
						break;
					case R.id.create_patient_row_edittext_lastname:
						if (!isLastNameValid) {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.validation_color_red));
						} else {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.white_background_color));
						}
						break;
					case R.id.create_patient_row_edittext_description:
						if (!isDescriptionValid) {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.validation_color_red));
						} else {
							editTextAssignedTo.setBackgroundColor(getResources().getColor(R.color.white_background_color));
						}
						break;

				}
			}
		}
	}

}
