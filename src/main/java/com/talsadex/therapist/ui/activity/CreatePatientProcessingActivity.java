/*
 * Creates a patient as a chain of asynchronous steps, each started from the listener callback of
 * the step before: username check, an optional photo upload, the patient upload, then the
 * episode-of-care upload. All calls go through the shared CreatePatientManager with one shared
 * listener. The code field records which step is running so that a failure alert can name it.
 * isDismissable blocks plain back navigation while the chain runs. A taken username pauses the
 * chain behind UserExistsFragment, and the chain resumes through continueSelected.
 */
package com.talsadex.therapist.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.CreatePatientManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.ui.fragment.UserExistsFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

public class CreatePatientProcessingActivity extends AppCompatActivity implements UserExistsFragment.UserExistsButtonSelectionDelegate, View.OnClickListener {
    private ImageView loadingIndicatorImage;
    private CheckBox usernameAvailableCheckbox, uploadPhotoCheckbox, createPatientCheckbox, createEOCCheckbox;
    private Uri imageUri;
    private Bitmap bitmap;
    private AnimationDrawable loadingAnimation;
    private LinearLayout createPatientFailureLayout, processLayoutWithoutHeader;
    private Button closeButton, createExerciseButton;
    private TextView title;
    /**
     * Tags the step in progress: "01" is the username check and the default, then "02" photo, "03"
     * patient and "04" episode. A failure during the patient upload with error code 500 shows
     * "Code:03-500".
     */
    private String code = "01";
    private Patient patient;
    private String description;
    private String username;
    /**
     * Starts true, turns false when processing begins, and turns true again only in
     * onEpisodeOfCareCreated; onBackPressed reads it.
     */
    private boolean isDismissable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_patient_processing);
        // setUpViews must run first, because getProfileBitmap and performPatientProcessing touch
        // the checkboxes it looks up.
        setUpViews();
        getProfileBitmap();
        performPatientProcessing();
    }

    private void setUpViews() {
        loadingIndicatorImage = findViewById(R.id.create_patient_loading_image);
        // The view's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();
        usernameAvailableCheckbox = findViewById(R.id.create_patient_check_username_checkbox);
        uploadPhotoCheckbox = findViewById(R.id.create_patient_uploading_photo_checkbox);
        createPatientCheckbox = findViewById(R.id.create_patient_creating_patient_checkbox);
        createEOCCheckbox = findViewById(R.id.create_patient_creating_eoc_checkbox);
        createExerciseButton = findViewById(R.id.create_patient_create_exercise_btn);
        closeButton = findViewById(R.id.create_patient_close_btn);
        title = findViewById(R.id.create_patient_title);
        createExerciseButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        Fonts.getSharedFontsManager().setFont(this, usernameAvailableCheckbox, 0);
        Fonts.getSharedFontsManager().setFont(this, uploadPhotoCheckbox, 0);
        Fonts.getSharedFontsManager().setFont(this, createPatientCheckbox, 0);
        Fonts.getSharedFontsManager().setFont(this, createEOCCheckbox, 0);
        Fonts.getSharedFontsManager().setFont(this, createExerciseButton, 1);
        Fonts.getSharedFontsManager().setFont(this, title, 1);
        createPatientFailureLayout = findViewById(R.id.create_patient_failure_layout);
        processLayoutWithoutHeader = findViewById(R.id.create_patient_process_layout_wo_header);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_patient_create_exercise_btn:
                createExercise();
                break;
            case R.id.create_patient_close_btn:
                closePatientCreationScreen();
                break;
            default:
                break;
        }
    }

    private void getProfileBitmap() {
        // The manager's stored image decides the flow: null hides the photo step and later makes
        // uploadPhotoIfRequired skip straight to the patient upload.
        bitmap = CreatePatientManager.getSharedInstance().getProfileImage();
        if(bitmap == null){
            uploadPhotoCheckbox.setVisibility(View.GONE);
        }else{
            uploadPhotoCheckbox.setVisibility(View.VISIBLE);
        }
    }

    private void closePatientCreationScreen() {
        // The empty intent carries no "episode" extra, so the caller can tell closing apart from
        // createExercise.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void createExercise() {
        Intent intent = new Intent();
        // Returns the episode the manager holds, which is set by the finished chain.
        intent.putExtra("episode", CreatePatientManager.getSharedInstance().getEpisode());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void performPatientProcessing() {
        // patient is later merged with the lookup result, description feeds the episode upload,
        // and username is used by both the availability check and the patient upload.
        patient = (Patient) getIntent().getSerializableExtra("patient");
        description = getIntent().getStringExtra("description");
        username = getIntent().getStringExtra("username");
        Fonts.getSharedFontsManager().setFont(this, usernameAvailableCheckbox, 0);
        // White text marks a step as in progress; the checkbox is ticked when its callback
        // succeeds.
        usernameAvailableCheckbox.setTextColor(getResources().getColor(R.color.text_white_color));
        // From here until the episode is created, back press asks for confirmation instead of
        // leaving.
        isDismissable = false;
        CreatePatientManager.getSharedInstance().checkUsernameAvailability(username,createPatientListener);
    }

    private void showUserExistsDialog(Person person) {
        UserExistsFragment userExistsFragment = new UserExistsFragment();
        // Not cancelable, so the user must answer through the UserExistsButtonSelectionDelegate
        // callbacks.
        userExistsFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("username",person.getUsername());
        // The "firstName" key holds the full name, first and last joined by a space.
        bundle.putString("firstName",person.getFirstName()+" "+person.getLastName());
        userExistsFragment.setArguments(bundle);
        userExistsFragment.show(this.getSupportFragmentManager(),"UserExistsFragment");
    }

    private void uploadPhotoIfRequired() {
        if (bitmap != null)
            uploadPhoto();
        else
            uploadPatient();
    }

    private void showConfirmExitAlert(){
        AlertDialog alertDialog = Common.createAlertDialog(this, "",
                getString(R.string.create_patient_confirm_exit),
                getString(R.string.create_patient_alert_yes), (dialog, id) -> {
                    dialog.dismiss();
                    closePatientCreationScreen();
                },
                getString(R.string.cancel),(dialog, id) -> dialog.dismiss(),
                null, null);
        // The user must pick yes or cancel; tapping outside does not close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void uploadPhoto() {
        Fonts.getSharedFontsManager().setFont(this, uploadPhotoCheckbox, 0);
        uploadPhotoCheckbox.setTextColor(getResources().getColor(R.color.text_white_color));
        // Set before the call so that an error reported for this request shows step "02".
        code = "02";
        CreatePatientManager.getSharedInstance().uploadPhoto(createPatientListener);
    }

    private void uploadPatient() {
        Fonts.getSharedFontsManager().setFont(this, createPatientCheckbox, 0);
        createPatientCheckbox.setTextColor(getResources().getColor(R.color.text_white_color));
        code = "03";
        CreatePatientManager.getSharedInstance().uploadPatient(username,createPatientListener);
    }

    private void uploadEpisodeOfCare(Patient patient) {
        Fonts.getSharedFontsManager().setFont(this, createEOCCheckbox, 0);
        createEOCCheckbox.setTextColor(getResources().getColor(R.color.text_white_color));
        code = "04";
        // The patient here comes from onPatientCreate, not the field read from the intent.
        CreatePatientManager.getSharedInstance().uploadEpisodeOfCare(patient,description,createPatientListener);


    }

    private void showFailureAlert(AppError appError){
        AlertDialog alertDialog = Common.createAlertDialog(this, "",
                getString(R.string.create_patient_failure_alert_msg) + "\n " + "\nCode:"+code+"-"+appError.getErrorCode(),
                null, null,
                null, null,
                "Ok",(dialog, id) -> {
                    dialog.dismiss();
                    // Acknowledging the failure only finishes the screen; no result is set here.
                    finish();
                });
        alertDialog.show();
    }

    @Override
    public void continueSelected(boolean updatePatientWithPhoto) {
        // Brings back the progress layout hidden when the dialog opened. A true answer resumes the
        // chain at the photo-or-patient step, and false leaves the screen.
        processLayoutWithoutHeader.setVisibility(View.VISIBLE);
        if(updatePatientWithPhoto) {
            uploadPhotoIfRequired();
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(isDismissable) {
            super.onBackPressed();
        }else{
            showConfirmExitAlert();
        }
    }

    /**
     * This single listener receives the results of all manager calls, so each callback decides the
     * next step.
     */
    CreatePatientListener createPatientListener = new CreatePatientListener() {
        @Override
        public void onPatientCreate(Patient patient) {
            createPatientCheckbox.setChecked(true);
            uploadEpisodeOfCare(patient);
        }

        @Override
        public void onError(AppError appError) {
            // Replaces the progress list with the failure layout before showing the alert with the
            // step code.
            processLayoutWithoutHeader.setVisibility(View.GONE);
            createPatientFailureLayout.setVisibility(View.VISIBLE);
            showFailureAlert(appError);
        }

        @Override
        public void isUserNameAvailable(boolean isAvailable, Person person) {
            // Runs whatever the availability result, so the manager's patient object is built
            // before either branch continues.
            CreatePatientManager.getSharedInstance().createPatientObject(patient,person);
            if(isAvailable){
                uploadPhotoIfRequired();
            }else{
                processLayoutWithoutHeader.setVisibility(View.GONE);
                showUserExistsDialog(person);
            }
            // Ticked in both branches, since the check itself finished.
            usernameAvailableCheckbox.setChecked(true);
        }

        @Override
        public void onProfileImageUploaded(AppError appError) {
            // The chain continues only when the error code is 0; any other code leaves the screen
            // waiting here.
            if(appError.getErrorCode() == 0){
                uploadPhotoCheckbox.setChecked(true);
                uploadPatient();
            }
        }

        @Override
        public void onEpisodeOfCareCreated(Episode episode) {
            // This ends the chain: the animation stops, back press works again, and the exercise
            // and close buttons appear.
            loadingAnimation.stop();
            createEOCCheckbox.setChecked(true);
            isDismissable = true;
            createExerciseButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Implemented by createPatientListener; CreatePatientManager reports each step's outcome
     * through these methods.
     */
    public interface CreatePatientListener{
        void isUserNameAvailable(boolean isAvailable, Person person);
        void onPatientCreate(Patient patient);
        void onEpisodeOfCareCreated(Episode episode);
        void onError(AppError appError);
        void onProfileImageUploaded(AppError appError);
    }

}
