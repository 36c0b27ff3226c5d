/*
 * Runs the first step of a wizard that creates an exercise or activity. The user enters a name and
 * description, picks which wizard flow to follow, and can mark the item as private to one patient.
 * Each choice goes to createExerciseDelegate, which comes from the superclass and holds the
 * exercise object, the selected wizard type and the page indicators. Every text change re-runs
 * validation, enables or disables the flow buttons and passes the values to the delegate. Turning
 * on the private switch opens a patient list through WizardActivity, whose result comes back
 * through sendActivityResult; an Episode set beforehand through setCreatePatientData preselects
 * the patient instead.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserAppSettingsManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.TipsActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.WizardValidationUtil;

/**
 * The fragment is the click listener for all five buttons, the private switch and the base layout,
 * and the text watcher for both fields, so all user input arrives through onClick and
 * afterTextChanged.
 */
public class WizardNameFragment extends BaseExerciseFragment implements
        View.OnClickListener,TextWatcher {
    EditText exerciseNameEditText,exerciseDescriptionEditText;
    private TextView exerciseInfoTextView;
    private Button buttonNext,activityVideoButton,activityImageButton,exerciseQuickButton,exerciseCompleteButton;
    /**
     * setData sets this to true, while onNavigate copies the caller's flag; the value decides
     * whether the private switch is shown.
     */
    private boolean inEditMode;
    private RelativeLayout relativeLayoutBase;
    private Switch exercisePrivateSwitch;
    private Activity activity;
    private LinearLayout layoutActivityTypes;
    private static final int REQUEST_CODE_PRIVATE_EXERCISE = 123;
    /**
     * Read only by populatePrivateExerciseData during onCreateView, so it takes effect only if
     * setCreatePatientData is called before the view is created.
     */
    private Episode episodeObj;

    public WizardNameFragment(){
        // Default Constructor
    }

    public static WizardNameFragment newInstance(String title) {
        WizardNameFragment wizardNameFragment = new WizardNameFragment();
        return wizardNameFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setupViews must run first, because setFonts, createSpansForTextView and
        // populatePrivateExerciseData all use the view fields it assigns.
        View view = inflater.inflate(R.layout.wizard_name, container, false);


        setupViews(view);
        setFonts();
        createSpansForTextView();
        populatePrivateExerciseData();


        if (!UsageDataManager.getSharedInstance().isWizardNameTipShown()) {
            showTipsScreen();
        }
        return view;
    }

    /**
     * The tip is marked as shown right after TipsActivity is started, not when the user closes it,
     * so it opens at most once even if the user leaves it at once.
     */
    private void showTipsScreen(){

        Intent intent = new Intent(getActivity(), TipsActivity.class);
        intent.putExtra("tipType",5);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setWizardNameTipShown(true);

    }

    /**
     * Expects data[0] to be the name and data[1] the description; an array with fewer than two
     * entries throws. Each setText call triggers afterTextChanged, which validates the fields and
     * passes them to the delegate.
     */
    @Override
    public void setData(String[] data){
        inEditMode=true;
        String exerciseName=data[0];
        String exerciseDescription=data[1];

        exerciseNameEditText.setText(exerciseName);
        exerciseDescriptionEditText.setText(exerciseDescription);

        // inEditMode was set to true just above, so the else branch runs here and the switch is
        // hidden.
        if(!inEditMode){
            showView(exercisePrivateSwitch);
        }else{
            hideView(exercisePrivateSwitch);
        }

        // Once a wizard type has been chosen, the type buttons are replaced by the single Next
        // button.
        if (createExerciseDelegate.getSelectedWizardType() != null) {
            showNextButton();
        }

    }

    /**
     * Calling setChecked from code does not fire the switch's OnClickListener, so the patient list
     * is not opened; the episode's patient must be non-null.
     */
    private void populatePrivateExerciseData(){


        if(episodeObj!=null){
            exercisePrivateSwitch.setChecked(true);
            createExerciseDelegate.onPrivatePatientSelected
                    (episodeObj.getEpisodeId(),episodeObj.
                                    getPatient().getFirstName(),
                            episodeObj.getPatient().getLastName(),episodeObj.getPatient());
        }
    }

    public void setCreatePatientData(Episode episodeObj) {

        this.episodeObj = episodeObj;
    }

    public void saveWizardInstance(Activity activity) {
        this.activity = activity;
    }


    /**
     * Reloads both fields from the delegate's exercise object, filling the description field from
     * getTitle(); as in setData, each setText triggers afterTextChanged.
     */
    @Override
    public void onNavigate(boolean inEditMode) {
        this.inEditMode = inEditMode;

        Exercise exerciseObject = createExerciseDelegate.getExerciseObject();
        String exerciseName = exerciseObject.getExerciseName();
        String exerciseDescription = exerciseObject.getTitle();

        exerciseNameEditText.setText(exerciseName);
        exerciseDescriptionEditText.setText(exerciseDescription);


        if(!inEditMode){
            showView(exercisePrivateSwitch);
        }else{
            hideView(exercisePrivateSwitch);
        }

        if (createExerciseDelegate.getSelectedWizardType() != null) {
            showNextButton();
        }

    }

    /**
     * In orthodontic-clinic or activity mode, the quick and complete exercise buttons are hidden,
     * which leaves only the video and image activity buttons, and the name hint changes to match.
     */
    private void setupViews(View view) {

        exerciseNameEditText = (EditText) view.findViewById(R.id.wizard_name_edittext_exerciseName);
        exerciseDescriptionEditText = (EditText) view.findViewById(R.id.wizard_name_edittext_exerciseDescription);
        exerciseInfoTextView = (TextView) view.findViewById(R.id.wizard_name_exercise_info);
        exerciseNameEditText.addTextChangedListener(this);
        exerciseDescriptionEditText.addTextChangedListener(this);
        exercisePrivateSwitch = (Switch) view.findViewById(R.id.wizard_name_switch_private);
        exercisePrivateSwitch.setOnClickListener(this);



        relativeLayoutBase = (RelativeLayout) view.findViewById(R.id.wizard_name_base_layout);
        relativeLayoutBase.setOnClickListener(this);

        buttonNext = (Button) view.findViewById(R.id.wizard_name_button_next);
        activityVideoButton = (Button) view.findViewById(R.id.wizard_name_button_activity_video);
        activityImageButton = (Button) view.findViewById(R.id.wizard_name_button_activity_image);
        exerciseQuickButton = (Button) view.findViewById(R.id.wizard_name_button_exercise_quick);
        exerciseCompleteButton = (Button) view.findViewById(R.id.wizard_name_button_exercise_complete);
        layoutActivityTypes = (LinearLayout) view.findViewById(R.id.wizard_name_layout_activity_types);

        buttonNext.setOnClickListener(this);
        activityVideoButton.setOnClickListener(this);
        activityImageButton.setOnClickListener(this);
        exerciseQuickButton.setOnClickListener(this);
        exerciseCompleteButton.setOnClickListener(this);

        if (createExerciseDelegate.isOrthodonticClinic() || createExerciseDelegate.isActivity()) {

            exerciseQuickButton.setVisibility(View.GONE);
            exerciseCompleteButton.setVisibility(View.GONE);
            exerciseNameEditText.setHint(getResources().getString(R.string.activity_name));

        } else {
            exerciseNameEditText.setHint(getResources().getString(R.string.excersise_name));
        }
    }

    private void setFonts() {
        Fonts.getSharedFontsManager();
        Fonts.setFont(getActivity(), exerciseInfoTextView, 1);

    }

    /**
     * Chooses the string with the same mode check as setupViews. The SpannableString and text come
     * from the same resource, so the indexes found in text are valid for the span string.
     */
    private void createSpansForTextView() {
        String text ;
        SpannableString spanString;
        if (createExerciseDelegate.isOrthodonticClinic() || createExerciseDelegate.isActivity()) {

            spanString = new SpannableString(getResources().getString(R.string.name_information_activity));
            text = getResources().getString(R.string.name_information_activity);



        } else {
            spanString = new SpannableString(getResources().getString(R.string.name_information));
            text = getResources().getString(R.string.name_information);
        }


        // indexOf is case-sensitive and returns the first match. periodIndex is the first period
        // anywhere in the text.
        int personalDataIndex = text.indexOf("Personal");
        int shouldWordIndex = text.indexOf("should");
        int signedWordIndex = text.indexOf("signed");
        int fromWordIndex = text.indexOf("from");
        int privateWordIndex = text.indexOf("private");
        int periodIndex = text.indexOf(".");


        // Each end index is exclusive. For example, with "Personal" at 0 and "should" at 14, the
        // span covers 0 to 12, leaving out the space before "should". The last span runs through
        // the period itself. setSpan throws if a word is missing or an end comes before its start,
        // so the resource text must contain each word in this order.
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hipaa_orange_color)), personalDataIndex, shouldWordIndex-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hipaa_orange_color)), signedWordIndex, fromWordIndex-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hipaa_orange_color)), privateWordIndex, periodIndex+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        exerciseInfoTextView.setText(spanString);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    /**
     * A tap on the base layout only hides the keyboard. Every type button records the flow in the
     * delegate and then moves on through onNameAndDescriptionSet.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.wizard_name_base_layout:
                Common.hideKeyboardFrom(getActivity(), view);
                break;
            case R.id.wizard_name_button_exercise_quick:
                createExerciseDelegate.setupPageIndicators("exerciseQuick");
                createExerciseDelegate.setSelectedWizardType("exerciseQuick");
                createExerciseDelegate.enablePageIndicator(true, 1, true);
                createExerciseDelegate.onNameAndDescriptionSet();
                break;
            case R.id.wizard_name_button_exercise_complete:
                createExerciseDelegate.setupPageIndicators("exerciseComplete");
                createExerciseDelegate.setSelectedWizardType("exerciseComplete");
                // The delegate is also told about the fast private path, but only when all three
                // conditions hold: the exercise is private, the user setting is on and the wizard
                // is not editing.
                if(createExerciseDelegate.getExerciseObject().isPrivateFlag()
                        && UserAppSettingsManager.getSharedInstance().fastPrivateWizardEnabled()
                && !createExerciseDelegate.isInEditMode()){
                    createExerciseDelegate.onCompleteExerciseSelectedInPrivateMode();
                }
                createExerciseDelegate.enablePageIndicator(true, 1, true);
                createExerciseDelegate.onNameAndDescriptionSet();
                break;
            case R.id.wizard_name_button_next:
                // The Next button appears only after a type has been chosen. Image activities
                // enable page 2 instead of page 1.
                if (createExerciseDelegate.isImageActivity()) {
                    createExerciseDelegate.enablePageIndicator(true, 2, true);
                } else {
                    createExerciseDelegate.enablePageIndicator(true, 1, true);
                }
                createExerciseDelegate.onNameAndDescriptionSet();
                break;
            case R.id.wizard_name_button_activity_image:
                createExerciseDelegate.setupPageIndicators("activityImage");
                createExerciseDelegate.setSelectedWizardType("activityImage");
                // Indicator setup and the type are applied at once, but enabling the page and
                // moving on run 500 ms later on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createExerciseDelegate.enablePageIndicator(true, 2, true);
                        createExerciseDelegate.onNameAndDescriptionSet();
                    }
                }, 500); // delay in milliseconds
                break;
            case R.id.wizard_name_button_activity_video:
                createExerciseDelegate.setupPageIndicators("activityVideo");
                createExerciseDelegate.setSelectedWizardType("activityVideo");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createExerciseDelegate.enablePageIndicator(true, 1, true);
                        createExerciseDelegate.onNameAndDescriptionSet();
                    }
                }, 500); // delay in milliseconds
                break;

            // onClick fires after the switch has toggled, so isChecked already shows the new
            // state.
            case R.id.wizard_name_switch_private:
                makePrivateSwitchClicked();
                break;

        }
    }


    private void showNextButton() {
        buttonNext.setVisibility(View.VISIBLE);
        layoutActivityTypes.setVisibility(View.GONE);
    }

    /**
     * When the switch is turned on, it stays checked while the patient list is open;
     * sendActivityResult later keeps or clears it. Turning it off resets the private selection at
     * once and recalculates the save button.
     */
    private void makePrivateSwitchClicked() {


        if (exercisePrivateSwitch.isChecked()) {
            showPrivateExercisePatientListActivity();
        } else {
            createExerciseDelegate.onPrivateExerciseReset();
            createExerciseDelegate.toggleSaveButtonState();
        }


    }



    /**
     * Runs for edits to either field and for setText calls from code, because both fields share
     * this watcher.
     */
    @Override
    public void afterTextChanged(Editable s) {



        String name = exerciseNameEditText.getText().toString();
        String description = exerciseDescriptionEditText.getText().toString();

        // The indicator call here passes false as its third argument, unlike the calls in onClick,
        // which pass true.
        if(WizardValidationUtil.isNameFragmentValid(name, description)){

            changeActivityTypeButtonState(true);
            createExerciseDelegate.enablePageIndicator(true,1, false);

        }else{
            changeActivityTypeButtonState(false);
            createExerciseDelegate.enablePageIndicator(false,1, false);


        }



        // Values are passed to the delegate only when both fields are non-empty. This check does
        // not depend on the validation result above.
        if (!exerciseDescriptionEditText.getText().toString().isEmpty() &&
                !exerciseNameEditText.getText().toString().isEmpty())
        {
            // A pending description in the static WizardActivity.exerciseDescription is used once
            // in place of the field text and then cleared. For example, if it holds "X" and the
            // user types a letter in the name, the delegate receives "X"; from the next keystroke
            // on, it receives the field text.
            if (!WizardActivity.exerciseDescription.equals("")){
                createExerciseDelegate.onExerciseDescriptionSet(WizardActivity.exerciseDescription);
                WizardActivity.exerciseDescription = "";
            }else{
                createExerciseDelegate.onExerciseDescriptionSet(exerciseDescriptionEditText.getText().toString());
            }

            createExerciseDelegate.onExerciseNameSet(exerciseNameEditText.getText().toString());

        }

        // Runs on every change, whether the fields are valid or not.
        createExerciseDelegate.toggleSaveButtonState();


    }


    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        // INVISIBLE keeps the switch's space in the layout, so the views around it do not move.
        view.setVisibility(View.INVISIBLE);
    }

    private void showPrivateExercisePatientListActivity() {
        // If the fragment is not hosted by WizardActivity, nothing opens and the switch stays
        // checked.
        if (getActivity() instanceof WizardActivity) {

            WizardActivity wizardActivity = (WizardActivity) getActivity();
            wizardActivity.openPrivateExerciseList();

        }
    }

    /**
     * Sets all five buttons together, including Next even while it is hidden.
     */
    private void changeActivityTypeButtonState(boolean enabled) {

        buttonNext.setEnabled(enabled);
        activityVideoButton.setEnabled(enabled);
        activityImageButton.setEnabled(enabled);
        exerciseQuickButton.setEnabled(enabled);
        exerciseCompleteButton.setEnabled(enabled);


    }


    /**
     * The host passes in the result from the patient list here. On RESULT_OK the patient details
     * come from the intent extras, and the patient object is passed as null, unlike in
     * populatePrivateExerciseData.
     */
    public void sendActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {

            String episodeId = null;
            String patientFirstName = null;
            String patientLastName = null;

            Intent data = result.getData();
            episodeId = data.getStringExtra("episode_id");
            patientFirstName = data.getStringExtra("patient_first_name");
            patientLastName = data.getStringExtra("patient_last_name");
            exercisePrivateSwitch.setChecked(true);

            createExerciseDelegate.onPrivatePatientSelected
                    (episodeId,patientFirstName,patientLastName,null);
        }


        else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            exercisePrivateSwitch.setChecked(false);
        }


    }
}
