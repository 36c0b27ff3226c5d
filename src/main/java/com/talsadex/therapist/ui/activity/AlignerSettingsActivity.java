/*
 * Shows and edits an episode's aligner plan: the total number of aligners, the days per aligner,
 * the current aligner and the days to the next change, plus extra attribute fields built from the
 * episode type's workflow. onCreate loads the episode and its patient from the local database,
 * then sets up the header bar and views, and prePopulateData fills the fields from stored custom
 * values, the workflow trigger and the measure summary. Every field opens one shared number picker
 * that is reconfigured on each tap. Once all four main fields hold values, calculate turns them
 * into an estimated target completion date. Saving first patches the workflow trigger with the new
 * frequency and next change day, and updateEpisode sends the custom values and a new tracked
 * measure data point only after that patch succeeds.
 */
package com.talsadex.therapist.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.HeaderBar;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.PrescriptionManager;
import com.talsadex.therapist.manager.StatisticsManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.CustomAttribute;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeWorkflow;
import com.talsadex.therapist.model.MeasureDataPoint;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.model.PrescriptionResource;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.ui.customview.AlignerSettingsField;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.NumberPickerDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlignerSettingsActivity extends BaseActivity implements HeaderBar.HeaderBarClickListener, View.OnClickListener
{
    /**
     * Holds the total aligner count, or the place_holder text until one is known. Many methods
     * parse it with Integer.parseInt, so they check for the placeholder first.
     */
    private TextView textViewNumberOfAligners;
    /**
     * Days each aligner is worn, 7 to 31 from its picker. It is saved as a per-day frequency equal
     * to 1 divided by this number.
     */
    private TextView textViewChangeAligner;
    /**
     * Shows the not_started text, the complete text, a number from 1 to the aligner count, or the
     * placeholder. getCurrentAlignerValue maps it to an index from 0 to count plus 1.
     */
    private TextView textViewCurrentAligner;
    private TextView textViewDescription;
    /**
     * Written only by populateTargetCompletion, with a date from StatisticsManager.
     */
    private TextView textViewTargetCompletion;
    /**
     * Days until the next aligner change, 0 to 30 from its picker.
     */
    private TextView textViewNextChange;
    private Button buttonSave;
    /**
     * One picker instance serves every field, so each opener resets its range, display values,
     * value and delegate before showing it.
     */
    private NumberPickerDialogFragment numberPickerDialogFragment;
    /**
     * Loaded from the local database in onCreate and changed in place by the save flow before it
     * is sent.
     */
    private Episode episode;
    private EpisodeManager episodeManager;
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutBottomOfList;
    /**
     * Hex color from the completed measure, with a leading '#'. It stays null when no valid color
     * was found, so the layout's own color is kept.
     */
    private String colorForTargetCompletion;
    /**
     * Extra attribute fields built in prePopulateData. onSaveClicked reads them to check required
     * values, and updateEpisode reads them to collect their values.
     */
    private List<AlignerSettingsField> alignerSettingsFields;
    private String episodeId; // Episode id for which the settings are being edited.
    /**
     * Passed on to the next screen. It also decides whether leaving for statistics or progress
     * records a last view section.
     */
    private boolean shouldUpdateLastView;

    /**
     * Tag under which the picker is shown through the support fragment manager.
     */
    private static final String TAG = "number_picker_dialog";
    private static final int NUMBER_PICKER_MIN_VALUE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aligner_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created before prePopulateData adds the extra fields to it.
        alignerSettingsFields = new ArrayList<AlignerSettingsField>();
        //getting the flag that if should update last view before getting episode id
        shouldUpdateLastView = getIntent().getExtras().getBoolean("update_last_view", false);
        // The launching Intent must carry extras, because getExtras() is dereferenced directly.
        // The episode id keys the database lookup below and is passed on to every screen opened
        // from here.
        episodeId = getIntent().getExtras().getString("episode_id");
        hideVirtualVisitFAB = getIntent().getBooleanExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, false);
        episodeManager = new EpisodeManager(this);
        // The episode must exist in the local database. Its patient is attached next so the header
        // bar and the message screen can use the patient's name.
        episode = episodeManager.getEpisodeFromDatabaseById(episodeId);
        PatientRepository patientRepository = new PatientRepository(this);
        episode.setPatient(patientRepository.getPatientById(episode.getPatientId()));
        // Order matters here. The header bar needs the loaded episode and episodeManager, and
        // prePopulateData writes into the views and bottom layout that setupViews looks up.
        setupHeaderBar();
        setupViews();
        prePopulateData();
    }

    /**
     * Makes the four main value fields and the save button report to onClick. The target
     * completion text gets no listener because it is only computed.
     */
    private void setupViews()
    {
        textViewNumberOfAligners = (TextView)findViewById(R.id.aligner_settings_text_number);
        textViewNumberOfAligners.setOnClickListener(this);
        textViewChangeAligner = (TextView)findViewById(R.id.aligner_settings_text_frequency);
        textViewChangeAligner.setOnClickListener(this);
        textViewCurrentAligner = (TextView)findViewById(R.id.aligner_settings_text_current_aligner);
        textViewCurrentAligner.setOnClickListener(this);
        buttonSave = (Button)findViewById(R.id.aligner_settings_button_save);
        buttonSave.setOnClickListener(this);
        textViewDescription = (TextView)findViewById(R.id.aligner_settings_text_description);
        textViewDescription.setText(episode.getDescription());
        textViewTargetCompletion = (TextView)findViewById(R.id.aligner_settings_text_target_completion);
        textViewNextChange = (TextView)findViewById(R.id.aligner_settings_text_next_change);
        textViewNextChange.setOnClickListener(this);
        numberPickerDialogFragment = new NumberPickerDialogFragment();
        // Loading dialog used by showLoadingScreen and hideLoadingScreen during a save.
        progressDialog = CustomProgressDialog.init(this);
        // Container that prePopulateData fills with one view per extra workflow attribute.
        linearLayoutBottomOfList = (LinearLayout)findViewById(R.id.linearLayout_bottom_list);
    }

    private void setupHeaderBar()
    {
        HeaderBar headerBar = (HeaderBar)findViewById(R.id.aligner_settings_header_bar);
        // The aligner settings icon shows when the episode type is missing, or when the type has a
        // workflow.
        if (episode.getType() != null)
        {
            headerBar.setAlignerSettingsIconVisibility(episode.getType().getWorkflow() != null);
        }
        else
        {
            headerBar.setAlignerSettingsIconVisibility(true);
        }

        // The progress icon shows only when the manager finds a tracked measure id for the
        // episode.
        headerBar.setProgressIconVisibility(episodeManager.getWorkFlowTrackedMeasureId(episode) != null);
        headerBar.setMessageIconState(false);
        headerBar.setStatsIconState(false);
        // Only the aligner settings icon is marked active, since that section is the one on
        // screen.
        headerBar.setAlignerSettingsIconState(true);
        headerBar.setProgressIconState(false);
        headerBar.setPatientName(episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName());
        headerBar.setEpisodeDescription(episode.getDescription());
        headerBar.setHeaderBarClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes this screen. The item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The aligner settings icon refers to this screen, so a tap on it does nothing.
     */
    @Override
    public void onAlignerSettingsClicked()
    {

    }

    @Override
    public void onStatsClicked()
    {
        //Updating last view usage for episode
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.STATISTICS);
        // Opens statistics with the same episode id, last view flag and virtual visit flag, after
        // recording the section as last viewed when allowed.
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing keeps this screen off the back stack, so header navigation swaps screens
        // instead of stacking them.
        finish();
    }

    @Override
    public void onMessagesClicked()
    {
        // Besides the episode id and flags, passes the patient's first and last name and the
        // episode description. No last view section is recorded on this path.
        Intent intent = new Intent(this, MessageViewActivity.class);
        intent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra("firstName",episode.getPatient().getFirstName());
        intent.putExtra("lastName",episode.getPatient().getLastName());
        intent.putExtra("description",episode.getDescription());
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onProgressClicked()
    {
        //Updating last view usage for episode
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.PROGRESS);
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Writes the section to the shared usage manager only when this screen was opened with
     * update_last_view set.
     */
    private void updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection patientEpisodeDetailSection){
        if (shouldUpdateLastView)
            UsageDataManager.getSharedInstance().setLastViewForEpisode(patientEpisodeDetailSection);
    }

    @Override
    public void onClick(View view)
    {
        // Routes taps on the save button and the four main value fields. Taps on any other view
        // are ignored.
        switch (view.getId())
        {
            case R.id.aligner_settings_button_save:
                onSaveClicked();
                break;
            case R.id.aligner_settings_text_current_aligner:
                onCurrentAlignerClicked();
                break;
            case R.id.aligner_settings_text_frequency:
                onChangeAlignerFrequencyClicked();
                break;
            case R.id.aligner_settings_text_next_change:
                onNextChangeClicked();
                break;
            case R.id.aligner_settings_text_number:
                onNumberOfAlignersClicked();
                break;
        }
    }

    // When the value in current aligner field is clicked, then what methods needs to be executed are in
    // this block
    private void onCurrentAlignerClicked()
    {
        // The current aligner range depends on the aligner count. Without a count, an alert is
        // shown and no picker opens.
        if (textViewNumberOfAligners.getText().equals(getResources().getString(R.string.place_holder)))
        {
            Common.createAlertDialog(this, null, getResources().getString(R.string.aligner_settings_alert_message),
                getResources().getString(R.string.label_ok), null, null, null, null, null).show();
            return;
        }


        // Index 0 means not started and count plus 1 means complete. For 5 aligners the picker
        // runs from 0 to 6 over 7 labels.
        numberPickerDialogFragment.setMinValue(0);
        numberPickerDialogFragment.setMaxValue(Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1);
        numberPickerDialogFragment.setDisplayValues(getCurrentAlignerDisplayValues());

        // A value already shown is converted back to its picker index. A placeholder starts the
        // picker at not started.
        if (!textViewCurrentAligner.getText().equals(getResources().getString(R.string.place_holder)))
        {
            numberPickerDialogFragment.setValue(getCurrentAlignerValue());
        }
        else
        {
            numberPickerDialogFragment.setValue(0);
        }

        // The delegate is replaced on every open, so a selection only ever updates the field that
        // opened the picker.
        numberPickerDialogFragment.setNumberPickerDelegate(new NumberPickerDialogFragment.NumberPickerDelegate()
        {
            @Override
            public void onNumberSelected(int selectedNumber)
            {
                // The chosen index becomes the not_started text, the complete text or the number
                // itself, matching the mapping in getCurrentAlignerValue.
                if (selectedNumber == 0)
                {
                    textViewCurrentAligner.setText(getResources().getString(R.string.not_started));
                }
                else if (selectedNumber == (Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1))
                {
                    textViewCurrentAligner.setText(getResources().getString(R.string.complete));
                }
                else
                {
                    textViewCurrentAligner.setText("" + selectedNumber);
                }

                // Target completion is recomputed only once all four main fields hold values,
                // because calculate parses each of them.
                if (validate())
                {
                    calculate();
                }
            }
        });
        numberPickerDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    // Returning the array which contains the display values for selecting the current aligner
    private String[] getCurrentAlignerDisplayValues()
    {
        // Builds count plus 2 labels in index order: 'Not Started', then 1 up to the count, then
        // 'Complete'. For a count of 3 that is Not Started, 1, 2, 3, Complete.
        ArrayList<String> displayValues = new ArrayList<String>();
        displayValues.add("Not Started");
        for (int i = 1; i < Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1; i++)
        {
            displayValues.add(String.valueOf(i));
        }
        displayValues.add("Complete");

        return displayValues.toArray(new String[displayValues.size()]);
    }

    // When the value in change aligner field is clicked, then what methods needs to be executed are in
    // this block
    private void onChangeAlignerFrequencyClicked()
    {
        // Days per aligner range from 7 to 31. Clearing the display values drops any labels left
        // by an earlier use of the shared picker.
        numberPickerDialogFragment.setMinValue(7);
        numberPickerDialogFragment.setMaxValue(31);
        numberPickerDialogFragment.setDisplayValues(null);

        // An existing value preselects itself. Otherwise the picker starts at 7.
        if (!textViewChangeAligner.getText().equals(getResources().getString(R.string.place_holder)))
        {
            numberPickerDialogFragment.setValue(Integer.parseInt(textViewChangeAligner.getText().toString()));
        }
        else
        {
            numberPickerDialogFragment.setValue(7);
        }

        numberPickerDialogFragment.setNumberPickerDelegate(new NumberPickerDialogFragment.NumberPickerDelegate()
        {
            @Override
            public void onNumberSelected(int selectedNumber)
            {
                textViewChangeAligner.setText("" + selectedNumber);
                if (validate())
                {
                    calculate();
                }
            }
        });
        numberPickerDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    // When the value in number of aligners field is clicked, then what methods needs to be executed are in
    // this block
    private void onNumberOfAlignersClicked()
    {
        // Aligner counts range from 1 to 32. An empty field starts the picker at 1.
        numberPickerDialogFragment.setMinValue(1);
        numberPickerDialogFragment.setMaxValue(32);
        numberPickerDialogFragment.setDisplayValues(null);

        if (!textViewNumberOfAligners.getText().equals(getResources().getString(R.string.place_holder)))
        {
            numberPickerDialogFragment.setValue(Integer.parseInt(textViewNumberOfAligners.getText().toString()));
        }
        else
        {
            numberPickerDialogFragment.setValue(1);
        }

        numberPickerDialogFragment.setNumberPickerDelegate(new NumberPickerDialogFragment.NumberPickerDelegate()
        {
            @Override
            public void onNumberSelected(int selectedNumber)
            {
                textViewNumberOfAligners.setText("" + selectedNumber);
                // Complete is kept, since it stands for count plus 1 and follows the new count.
                // Not started maps to 0 and never exceeds it. Example: current aligner 10 with a
                // new count of 8 clears the current field, so validate fails and calculate is
                // skipped.
                if (!textViewCurrentAligner.getText().equals(getResources().getString(R.string.place_holder)))
                {
                    // Here we have to check that if the number of aligners is selected which is less than
                    // the selection from the current aligner then reset the current aligner field to place holder value
                    if (!textViewCurrentAligner.getText().equals(getResources().getString(R.string.complete))
                        && getCurrentAlignerValue() > selectedNumber)
                    {
                        textViewCurrentAligner.setText(getResources().getString(R.string.place_holder));
                    }
                }
                if (validate())
                {
                    calculate();
                }
            }
        });
        numberPickerDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    // When the value in next change field is clicked, then what methods needs to be executed are in
    // this block
    private void onNextChangeClicked()
    {
        // Days to the next change range from 0 to 30. An empty field starts the picker at 1, not
        // at 0.
        numberPickerDialogFragment.setMinValue(0);
        numberPickerDialogFragment.setMaxValue(30);
        numberPickerDialogFragment.setDisplayValues(null);

        if (!textViewNextChange.getText().equals(getResources().getString(R.string.place_holder)))
        {
            numberPickerDialogFragment.setValue(Integer.parseInt(textViewNextChange.getText().toString()));
        }
        else
        {
            numberPickerDialogFragment.setValue(1);
        }

        numberPickerDialogFragment.setNumberPickerDelegate(new NumberPickerDialogFragment.NumberPickerDelegate()
        {
            @Override
            public void onNumberSelected(int selectedNumber)
            {
                textViewNextChange.setText("" + selectedNumber);
                if (validate())
                {
                    calculate();
                }
            }
        });
        numberPickerDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    // This method is called when save button is clicked
    private void onSaveClicked()
    {
        // The four main fields must be set. If not, the same empty-field alert appears as for a
        // missing required attribute.
        if (validate())
        {
            boolean fieldsAreNotEmpty = true; // A flag to check if the dynamic fields generated are not empty
            // Only int-typed attribute fields that have choices are required, so free-text fields
            // may stay empty. The first empty required field shows the alert and stops the loop.
            for (AlignerSettingsField alignerSettingsField : alignerSettingsFields)
            {
                // If the field is of type int then execute the statement below
                if (alignerSettingsField.isIntType())
                {
                    // If the field is having choices which are numbers then execute the statement below
                    if (alignerSettingsField.areChoicesPresent())
                    {
                        if (alignerSettingsField.getTextFromAlignerSettingsTextView().trim().isEmpty())
                        {
                            showEmptyAlignerSettingFieldErrorMessage();
                            fieldsAreNotEmpty = false;
                            break;
                        }
                    }
                }
            }

            // If the value of fieldsAreNotEmpty is false then just return i.e. dont do anything
            if (!fieldsAreNotEmpty)
            {
                return;
            }

            // The loading dialog stays up across both the patch and the episode update, and each
            // way out hides it.
            showLoadingScreen();
            // The settings live on the workflow trigger, so saving needs a trigger with a server
            // object id. Without one, an alert with the no-change-aligners message is shown and
            // nothing is sent.
            if (episode.getWorkflowTrigger() != null && episode.getWorkflowTrigger().getObjectId() != null)
            {
                // The trigger is changed in place on the episode. Days per aligner become changes
                // per day: 14 days gives 1.0/14, about 0.0714, which prePopulateData turns back
                // into 14 by rounding its reciprocal.
                PrescriptionResource prescriptionResource = episode.getWorkflowTrigger();
                // These are the changes the user will change from settings
                prescriptionResource.setFrequencyPerDay(1.0 / Integer.parseInt(textViewChangeAligner.getText().toString()));// frequency
                prescriptionResource.setNextExerciseDay(Integer.parseInt(textViewNextChange.getText().toString()));// next change day

                PrescriptionManager.getInstance().patchPrescriptionResource(this, prescriptionResource, episodeId, new PrescriptionManager.PatchPrescriptionResourceListener()
                {
                    @Override
                    public void onComplete(PrescriptionResource prescriptionResource, AppError error)
                    {
                        // An error code of 0 counts as success. The returned resource then
                        // replaces the trigger before the episode itself is updated, so a failed
                        // patch never sends the custom values.
                        if (error.getErrorCode() == 0)
                        {
                            episode.setWorkflowTrigger(prescriptionResource);
                            updateEpisode();
                        }
                        else
                        {
                            hideLoadingScreen();
                            showErrorMessage();
                        }
                    }
                });
            }
            else
            {
                hideLoadingScreen();
                Common.createAlertDialog(this, null, getResources().getString(R.string.aligner_settings_no_change_aligners_message),
                    getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    }, null, null, null, null).show();
            }
        }
        else
        {
            showEmptyAlignerSettingFieldErrorMessage();
        }
    }

    // This method is called for updating the field value on server
    private void updateEpisode()
    {
        // Custom values are keyed by attribute id. The scale attribute id carries the aligner
        // count, and each extra field adds its own id and text. Extra fields never use the scale
        // attribute id, so they cannot overwrite the count.
        HashMap<String, String> additionalFields = new HashMap<>(); // This hashmap will have the number of aligner field as key and value of it as value

        // Adding number of aligner field in hashmap to be updated
        additionalFields.put(episode.getType().getWorkflow().getScaleAttributeId(), textViewNumberOfAligners.getText().toString());

        // Adding rest of the fields values which needs to be updated
        for (AlignerSettingsField alignerSettingsField : alignerSettingsFields)
        {
            additionalFields.put(alignerSettingsField.getAttributeId(), alignerSettingsField.getTextFromAlignerSettingsTextView());
        }

        // These values replace the episode's custom values in memory before the update request is
        // made.
        episode.setCustomValues(additionalFields);
        HashMap<String, MeasureDataPoint> measureDataPointHashMap = new HashMap<>();
        MeasureDataPoint measureDataPoint = new MeasureDataPoint();
        measureDataPoint.setCalendarDate(Common.getCurrentDate());
        // The scale is count plus 1, so the value runs from 0 for not started to 1 for complete.
        // Example: 20 aligners with current aligner 5 gives scale 21 and value 5/21, about 0.238,
        // and prePopulateData multiplies this back and rounds it to 5.
        measureDataPoint.setScale(Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1);
        String trackedMeasureSetupID = episode.getType().getWorkflow().getTrackedMeasureId();
        // The float cast stops the division from truncating. Integer division would give 0 for
        // every aligner before complete.
        measureDataPoint.setValue((float)getCurrentAlignerValue() / (Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1));
        // Keyed by the workflow's tracked measure id, the same id that prePopulateData reads the
        // current aligner from.
        measureDataPointHashMap.put(trackedMeasureSetupID, measureDataPoint);
        episode.setMeasureValues(measureDataPointHashMap);
        episodeManager.updateEpisodeOfCare(episode, new WebServiceListener()
        {
            @Override
            public void onComplete(Object data, AppError error)
            {
                // Hides the loading dialog shown in onSaveClicked, whether or not the update
                // worked.
                hideLoadingScreen();
                if (error.getErrorCode() == 0)
                {
                    Common.createAlertDialog(AlignerSettingsActivity.this, null, getResources().getString(R.string.aligner_settings_save_message),
                        getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // After the user confirms, the patient list is flagged for refresh
                                // and this screen closes.
                                Constants.SHOULD_REFRESH_PATIENT_LIST = true;
                                finish();
                            }
                        }, null, null, null, null).show();
                }
                else
                {
                    showErrorMessage();
                }
            }
        });
    }

    // Validating the form
    private boolean validate()
    {
        // Each of the four main fields must differ from the placeholder text. Extra attribute
        // fields are not checked here.
        if (!textViewNumberOfAligners.getText().equals(getResources().getString(R.string.place_holder))
            && !textViewChangeAligner.getText().equals(getResources().getString(R.string.place_holder))
            && !textViewCurrentAligner.getText().equals(getResources().getString(R.string.place_holder))
            && !textViewNextChange.getText().equals(getResources().getString(R.string.place_holder)))
        {
            return true;
        }
        return false;
    }

    // This method prepopulate the data which are present in the database
    private void prePopulateData()
    {
        // Everything below depends on the workflow. With none, the fields keep their layout values
        // and no extra fields are added.
        EpisodeWorkflow episodeWorkflow = episode.getType().getWorkflow(); // Getting the episode workflow
        if (episodeWorkflow != null)
        {
            // Getting the scale attribute id from episode workflow and prepopulating the data in number of aligners field
            String scaleAttributeId = episodeWorkflow.getScaleAttributeId();
            if (scaleAttributeId != null)
            {
                // Getting custom values and getting the values in number of aligner field using the set scale attribute id
                if (episode.getCustomValues() != null && episode.getCustomValues().get(scaleAttributeId) != null)
                {
                    textViewNumberOfAligners.setText("" + episode.getCustomValues().get(scaleAttributeId));
                }
            }

            // Getting the workflow trigger and getting the frequency per day field which is used for getting the change aligner values
            if (episode.getWorkflowTrigger() != null && episode.getWorkflowTrigger().getFrequencyPerDay() != null)
            {
                // The stored frequency is changes per day, so its reciprocal, rounded, gives days
                // per aligner. For example, 0.0714 becomes 14.
                int changeAligners = (int)Math.round(1.0 / episode.getWorkflowTrigger().getFrequencyPerDay().doubleValue());
                textViewChangeAligner.setText("" + changeAligners);
            }

            // Getting the measure summary and setting the values for target completion, next change and current aligner from it
            if (episode.getMeasureSummary() != null)
            {
                // Each summary value is tested against both the completed measure id and the
                // tracked measure id. The next change field is also set on each pass, so it is
                // filled only when the summary has at least one value.
                for (MeasureSummaryValue measureSummaryValue : episode.getMeasureSummary().getMeasureSummaryValues())
                {
                    // Getting the completed measure id and with the help of it we are gathering the data from measure summary which is used
                    // for prepopulating target completion
                    String completedMeasureSetupId = episodeWorkflow.getCompletedMeasureId();
                    if (completedMeasureSetupId != null)
                    {
                        if (measureSummaryValue != null && measureSummaryValue.getMeasure() != null
                            && measureSummaryValue.getMeasure().getObjectId().equals(completedMeasureSetupId))
                        {
                            // The color is read before the date is written so that
                            // populateTargetCompletion can apply it.
                            setTargetCompletionColor(measureSummaryValue);
                            if (measureSummaryValue.getMeasureValue() != null)
                            {
                                // A rescalable measure uses the scale stored with this summary
                                // value, and any other measure uses its own scale. The rounded
                                // product is the day count given to populateTargetCompletion.
                                if (measureSummaryValue.getMeasure().isRescalable())
                                {
                                    populateTargetCompletion(Math.round(measureSummaryValue.getMeasureValue().floatValue() * measureSummaryValue.getMeasureScale().intValue()));
                                }
                                else
                                {
                                    populateTargetCompletion(Math.round(measureSummaryValue.getMeasureValue().floatValue() * measureSummaryValue.getMeasure().getScale().intValue()));
                                }
                            }
                        }
                    }

                    // Getting the recommended change in days and prepopulating the same in field next change
                    if (episode.getWorkflowTrigger() != null &&
                        episode.getWorkflowTrigger().getNextExerciseDay() != null)
                    {
                        int recommendedInDays = episode.getWorkflowTrigger().getNextExerciseDay();
                        // Negative day counts are shown as 0.
                        if (recommendedInDays < 0)
                            recommendedInDays = 0;

                        populateNextChangeDays(recommendedInDays);
                    }

                    // Current aligner field is prepopulated
                    String trackedMeasureSetupID = episodeWorkflow.getTrackedMeasureId();
                    if (trackedMeasureSetupID != null)
                    {
                        if (measureSummaryValue != null && measureSummaryValue.getMeasure() != null
                            && measureSummaryValue.getMeasure().getObjectId().equals(trackedMeasureSetupID))
                        {
                            if (measureSummaryValue.getMeasureValue() != null)
                            {
                                int currentAligner;
                                // The stored fraction times the scale, rounded, gives the aligner
                                // index. For example, 0.238 times 21 rounds to 5.
                                if (measureSummaryValue.getMeasure().isRescalable())
                                {
                                    currentAligner = Math.round(measureSummaryValue.getMeasureValue().floatValue() * measureSummaryValue.getMeasureScale().intValue());
                                }
                                else
                                {
                                    currentAligner = Math.round(measureSummaryValue.getMeasureValue().floatValue() * measureSummaryValue.getMeasure().getScale().intValue());
                                }

                                // Index 0 and index count plus 1 become the not_started and
                                // complete texts. The complete check needs the count field filled,
                                // which happens earlier from the custom values.
                                if (currentAligner == 0)
                                {
                                    textViewCurrentAligner.setText(getResources().getString(R.string.not_started));
                                }
                                else if (!textViewNumberOfAligners.getText().toString().equals(getResources().getString(R.string.place_holder))
                                    && currentAligner == Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1)
                                {
                                    textViewCurrentAligner.setText(getResources().getString(R.string.complete));
                                }
                                else
                                {
                                    textViewCurrentAligner.setText("" + currentAligner);
                                }
                            }
                        }
                    }
                }
            }

            // Here we are creating customAttributes in which we are identifying if the attribute id are same as
            // the scale attribute id then we are discarding them because these fields are already been defined above
            if (episodeWorkflow.getAttributes() != null)
            {
                for (final CustomAttribute customAttribute : episodeWorkflow.getAttributes())
                {
                    // The scale attribute is already shown as the number of aligners field, so it
                    // gets no extra field.
                    if (!customAttribute.getObjectId().equals(episodeWorkflow.getScaleAttributeId()))
                    {
                        // The field records its attribute id, whether its type is exactly "int",
                        // and whether it has at least one choice. onSaveClicked uses the last two
                        // to decide whether it is required.
                        final AlignerSettingsField alignerSettingsField = new AlignerSettingsField(getApplicationContext(),
                            customAttribute.getObjectId(), customAttribute.getType().contentEquals("int"),
                            customAttribute.getChoices() != null && customAttribute.getChoices().length > 0);
                        if (customAttribute.getName() != null)
                        {
                            alignerSettingsField.setTextToAlignerSettingsLabelTextView(customAttribute.getName());
                        }

                        if (customAttribute.getDefaultValue() != null)
                        {
                            alignerSettingsField.setTextOnAlignerSettingsTextView(customAttribute.getDefaultValue());
                        }

                        // A stored custom value for the attribute overrides its default.
                        if (episode.getCustomValues() != null && episode.getCustomValues().containsKey(customAttribute.getObjectId()))
                        {
                            alignerSettingsField.setTextOnAlignerSettingsTextView(episode.getCustomValues().get(customAttribute.getObjectId()));
                        }

                        // Tapping the value opens a choice picker when choices exist. Otherwise it
                        // focuses the text input and shows the keyboard.
                        alignerSettingsField.setClickListenerToAlignerSettingsTextView(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (alignerSettingsField.areChoicesPresent())
                                {
                                    onAttributeFieldClicked(alignerSettingsField, customAttribute);
                                }
                                else
                                {
                                    alignerSettingsField.requestFocusOnAlignerSettingsEditText();
                                    Common.showKeyboard(AlignerSettingsActivity.this);
                                }
                            }
                        });
                        // The edit icon follows the same rule as the value text.
                        alignerSettingsField.setClickListenerToAlignerSettingsEditImageView(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (alignerSettingsField.areChoicesPresent())
                                {
                                    onAttributeFieldClicked(alignerSettingsField, customAttribute);
                                }
                                else
                                {
                                    alignerSettingsField.requestFocusOnAlignerSettingsEditText();
                                    Common.showKeyboard(AlignerSettingsActivity.this);
                                }
                            }
                        });
                        // Added both to the layout and to alignerSettingsFields, which the save
                        // flow reads.
                        linearLayoutBottomOfList.addView(alignerSettingsField);
                        alignerSettingsFields.add(alignerSettingsField);
                    }
                }
            }
        }
    }

    /**
     * Shows the attribute's choices as picker labels over indices 0 to length minus 1, and writes
     * the chosen label back as the field's text.
     */
    private void onAttributeFieldClicked(final AlignerSettingsField alignerSettingsField, final CustomAttribute customAttribute)
    {
        numberPickerDialogFragment.setMinValue(0);
        numberPickerDialogFragment.setMaxValue(customAttribute.getChoices().length - 1);
        numberPickerDialogFragment.setDisplayValues(customAttribute.getChoices());

        // A filled field preselects its matching choice index. An empty field leaves the picker's
        // value unset here.
        if (!alignerSettingsField.getTextFromAlignerSettingsTextView().isEmpty())
        {
            numberPickerDialogFragment.setValue(getNumberFromTheChoices(customAttribute.getChoices(),
                alignerSettingsField.getTextFromAlignerSettingsTextView()));
        }

        numberPickerDialogFragment.setNumberPickerDelegate(new NumberPickerDialogFragment.NumberPickerDelegate()
        {
            @Override
            public void onNumberSelected(int selectedNumber)
            {
                alignerSettingsField.setTextOnAlignerSettingsTextView(customAttribute.getChoices()[selectedNumber]);
            }
        });
        numberPickerDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    // Getting number from the choices of the value
    private int getNumberFromTheChoices(String[] choices , String choice)
    {
        // Returns the index of the first exact match, or 0 (the first choice) when nothing
        // matches. Choices {"A","B","C"} with "C" give 2.
        for (int i = 0; i < choices.length; i++)
        {
            if (choices[i].contentEquals(choice))
            {
                return i;
            }
        }
        return 0;
    }

    // Calculating the approx date
    private void calculate()
    {
        // Days to the target are the days to the next change plus one full wear period for each
        // aligner after the next one. Example: next change 3, 14 days per aligner, 20 aligners,
        // current 5 gives 3 + 14 * (20 - 6) = 199. Not started counts as 0, which gives count
        // minus 1 periods.
        int dateCount = Integer.parseInt(textViewNextChange.getText().toString())
            + (Integer.parseInt(textViewChangeAligner.getText().toString())
            * (Integer.parseInt(textViewNumberOfAligners.getText().toString()) - (getCurrentAlignerValue() + 1)));
        populateTargetCompletion(dateCount);
    }

    // Getting future date and prepopulating it in target completion field
    private void populateTargetCompletion(int recommendedDays)
    {
        // StatisticsManager turns the day count into a future date that is shown as text.
        StatisticsManager statisticsManager = StatisticsManager.getSharedmanager();
        textViewTargetCompletion.setText("" + statisticsManager.getFutureDate(recommendedDays));

        // Color is set only when a string is received from server else default color is set from the xml.
        if (colorForTargetCompletion != null)
        {
            textViewTargetCompletion.setTextColor(Color.parseColor(colorForTargetCompletion));
        }
    }

    /**
     * Keeps the completed measure's color only when it forms a valid hex string. Otherwise the
     * earlier value stays.
     */
    private void setTargetCompletionColor(MeasureSummaryValue measureSummaryValue)
    {
        if (measureSummaryValue.getMeasure() != null)
        {
            String colorCode = measureSummaryValue.getMeasure().getColor();
            if (colorCode != null)
            {
                // A code without '#' gets one so that Color.parseColor can read it; for example,
                // FF8800 becomes #FF8800.
                if (!colorCode.startsWith("#"))
                    colorCode = "#" + colorCode;
                if (Common.isValidHex(colorCode))
                    colorForTargetCompletion = colorCode;
            }
        }
    }

    private void populateNextChangeDays(int recommendedDays)
    {
        textViewNextChange.setText("" + recommendedDays);
    }

    private void showLoadingScreen()
    {
        progressDialog.show();
    }

    private void hideLoadingScreen()
    {
        progressDialog.dismiss();
    }

    /**
     * Maps the current aligner text to its picker index: not_started is 0, complete is count plus
     * 1, and anything else is parsed as a number. The field must not hold the placeholder, and for
     * complete the count field must hold a number, or parseInt throws.
     */
    private int getCurrentAlignerValue()
    {
        int currentAlignerValue;
        if (textViewCurrentAligner.getText().equals(getResources().getString(R.string.not_started)))
        {
            currentAlignerValue = 0;
        }
        else if (textViewCurrentAligner.getText().equals(getResources().getString(R.string.complete)))
        {
            currentAlignerValue = Integer.parseInt(textViewNumberOfAligners.getText().toString()) + 1;
        }
        else
        {
            currentAlignerValue = Integer.parseInt(textViewCurrentAligner.getText().toString());
        }

        return currentAlignerValue;
    }

    /**
     * Failure alert for a non-zero error code from the patch or the episode update. Its OK button
     * only closes it.
     */
    private void showErrorMessage()
    {
        Common.createAlertDialog(this, null, getResources().getString(R.string.aligner_settings_error_message),
            getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }, null, null, null, null).show();
    }

    /**
     * Missing-value alert, used both when a main field holds the placeholder and when a required
     * choice field is empty.
     */
    private void showEmptyAlignerSettingFieldErrorMessage()
    {
        Common.createAlertDialog(this, null, getResources().getString(R.string.aligner_settings_field_error_message),
            getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }, null, null, null, null).show();
    }
}
