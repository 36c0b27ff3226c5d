/*
 * An exercise-wizard step where the user enters instructions, cues and tips, a set count, and
 * either repetitions with seconds per rep or a single duration. onCreateView binds the views
 * first, because the font, validation and tip steps all read those fields. Each edit then flows
 * through a TextWatcher into createExerciseDelegate, which holds the shared Exercise. onStart,
 * onNavigate and the quantity buttons read that Exercise back and refill the fields. Because
 * setText fires the watchers, every refill also writes the same values back to the delegate. Taps
 * on the text areas open a separate editor through WizardActivity, and its result is copied back
 * into the matching field.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.TipsActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.WizardValidationUtil;

/**
 * A fragment of the Exercise Wizard, contains the instructions and quantity type for the exercise
 */
public class WizardInstructionsFragment extends BaseExerciseFragment implements View.OnClickListener {

    private EditText instructionsEditText;
    private EditText cuesTipsEditText;

    private TextView instructionsLabel;
    private TextView cuesLabel;
    /**
     * Package-private, unlike the other views; it is enabled or disabled only by toggleNextButton.
     */
    Button next;

    /**
     * Compared with Exercise.getQuantityType() in setData, setValues and the reps watcher; any
     * value other than QUANTITY_TYPE_REPETITIONS is handled as a duration.
     */
    private static final String QUANTITY_TYPE_DURATION = "Duration";
    private static final String QUANTITY_TYPE_REPETITIONS = "Repetitions";

    private RelativeLayout instructionsLayout;
    private RelativeLayout cuesAndTipsLayout;
    private Button repsButton;
    private Button durationButton;
    private EditText setsEditText;
    /**
     * Serves two purposes: in repetitions mode it holds the rep count, and in duration mode it
     * holds the duration in seconds, with its label switched by onRepsSelected and
     * onDurationSelected.
     */
    private EditText repsEditText;
    private EditText secsPerRepEditText;

    private TextView setsTextView;
    private TextView repsTextView;
    private TextView secsPerRepTextView;

    /**
     * Holds the seconds-per-rep input; it is shown only in repetitions mode, since a duration
     * needs no per-rep time.
     */
    private LinearLayout secsPerRepLayout;

    /**
     * Hidden as a whole in activity mode, so neither cues and tips nor the quantity controls
     * appear there.
     */
    private RelativeLayout cuesTipsRepsContainer;

    public WizardInstructionsFragment() {
        // Required empty public constructor
    }

    public static WizardInstructionsFragment newInstance(String title) {
        WizardInstructionsFragment fragment = new WizardInstructionsFragment();

        return fragment;
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. On RESULT_OK it copies the "instructions" extra
     * into the instructions field, and that field's watcher then forwards the text to the
     * delegate.
     */
    ActivityResultLauncher<Intent> instructionsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                String newText = result.getData().getStringExtra("instructions");
                instructionsEditText.setText(newText);
            }
        });

    /**
     * Same flow as the instructions launcher, but the text goes into the cues field; it also reads
     * the "instructions" extra key, not a cues-specific one.
     */
    ActivityResultLauncher<Intent> cuesActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                String newText = result.getData().getStringExtra("instructions");
                cuesTipsEditText.setText(newText);
            }
        });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.wizard_instructions, container, false);

        //initialize all of the layouts and components of the page
        setUpViews(view);

        //set the fonts for each view
        setFonts();

        // Sets the Next button's initial state from the empty or restored text; this must follow
        // setUpViews, since it reads the edit texts and the button.
        toggleNextButton();

        // The tips screen appears only while the flag in UsageDataManager is unset, so it shows
        // once across launches.
        if (!UsageDataManager.getSharedInstance().isWizardInstructionsTipShown()) {
            showTipsScreen();
        }
        return view;
    }

    private void showTipsScreen() {
        Intent i = new Intent(getActivity(), TipsActivity.class);
        i.putExtra("tipType", 9);
        startActivity(i);

        // The flag is set right after launching, not when the tips screen closes, so a second
        // onCreateView will not open it again.
        UsageDataManager.getSharedInstance().setWizardInstructionsTipShown(true);
    }

    @Override
    public void setData(String[] data) {
        // The array has a fixed order: instructions, cues and tips, sets, reps, seconds per rep,
        // duration, quantity type, as built in onNavigate; fewer than seven entries would throw.
        String instructions = data[0];
        String cuesAndTips = data[1];
        String sets = data[2];
        String reps = data[3];
        String secsRep = data[4];
        String duration = data[5];
        String quantityType = data[6];

        instructionsEditText.setText(instructions);
        cuesTipsEditText.setText(cuesAndTips);
        setsEditText.setText(sets, TextView.BufferType.EDITABLE);
        // In repetitions mode both rep fields are filled; otherwise the duration goes into the
        // shared reps field and seconds per rep is left as it was.
        if (quantityType.equals(QUANTITY_TYPE_REPETITIONS)) {
            repsEditText.setText(reps, TextView.BufferType.EDITABLE);
            secsPerRepEditText.setText(secsRep, TextView.BufferType.EDITABLE);
        } else {
            repsEditText.setText(duration, TextView.BufferType.EDITABLE);
        }
        // Re-validates after new text is loaded, because the watchers themselves never update the
        // Next button.
        toggleNextButton();
    }

    @Override
    public void onNavigate(boolean isOnBackClicked) {
        // Rebuilds the seven-entry array from the delegate's Exercise and routes it through
        // setData. Numbers become strings, so a stored sets value of 3 shows as "3".
        Exercise exercise = createExerciseDelegate.getExerciseObject();

        String instructions = exercise.getInstructions();
        String cuesAndTips = exercise.getCuesAndTips();
        String sets = String.valueOf(exercise.getSets());
        String reps = String.valueOf(exercise.getRepetitions());
        String secsPerRep = String.valueOf(exercise.getSecondsPerRep());
        String duration = String.valueOf(exercise.getDuration());
        String quantityType = exercise.getQuantityType();

        String[] data = {instructions, cuesAndTips, sets, reps, secsPerRep, duration, quantityType};
        setData(data);
    }


    /**
     * Method to get references to all of the UI components on the screen and to set onClickListeners and TextChangedListeners on them
     *
     * @param view: the main view of the layout
     */
    private void setUpViews(final View view) {
        // Every later method dereferences these fields, so this must run before setFonts,
        // toggleNextButton or setValues.
        this.instructionsEditText = (EditText) view.findViewById(R.id.wizard_instructions_edittext_instructions);
        this.cuesTipsEditText = (EditText) view.findViewById(R.id.wizard_instructions_edittext_cuestips);
        this.instructionsLabel = (TextView) view.findViewById(R.id.wizard_instructions_text_instructions);
        this.cuesLabel = (TextView)view.findViewById(R.id.wizard_instructions_text_cuestips);
        this.next = (Button) view.findViewById(R.id.wizard_instructions_button_next);
        this.instructionsLayout = view.findViewById(R.id.wizard_instructions_layout_instructions);
        this.cuesAndTipsLayout = view.findViewById(R.id.wizard_instructions_layout_cuestips);
        this.repsButton = (Button) view.findViewById(R.id.wizard_instructions_button_reps);
        this.durationButton = (Button) view.findViewById(R.id.wizard_instructions_button_duration);
        this.secsPerRepLayout = (LinearLayout) view.findViewById(R.id.wizard_instructions_layout_secs_per_rep);
        this.setsTextView = (TextView) view.findViewById(R.id.wizard_instructions_sets_textview);
        this.repsTextView = (TextView) view.findViewById(R.id.wizard_instructions_reps_textview);
        this.secsPerRepTextView = (TextView) view.findViewById(R.id.wizard_instructions_secs_per_rep_textview);

        this.setsEditText = (EditText) view.findViewById(R.id.wizard_instructions_sets_edittext);
        this.repsEditText = (EditText) view.findViewById(R.id.wizard_instructions_reps_edittext);
        this.secsPerRepEditText = (EditText) view.findViewById(R.id.wizard_instructions_secs_per_rep_edittext);

        this.cuesTipsRepsContainer = (RelativeLayout) view.findViewById(R.id.wizard_instructions_container_cues_tips);

        //set click listeners
        this.next.setOnClickListener(this);
        // The container layouts and the edit texts both get listeners, so a tap on either opens
        // the same editor in onClick.
        this.instructionsLayout.setOnClickListener(this);
        this.cuesAndTipsLayout.setOnClickListener(this);
        this.instructionsEditText.setOnClickListener(this);
        this.cuesTipsEditText.setOnClickListener(this);
        this.repsButton.setOnClickListener(this);
        this.durationButton.setOnClickListener(this);

        //instantiate the listeners for the changing text fields
        TextWatcher instTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the full current text on every change, so the delegate always holds
                // exactly what the field shows.
                createExerciseDelegate.onInstructionsSet(s.toString());
            }
        };
        TextWatcher actTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                createExerciseDelegate.onCuesAndTipsSet(s.toString());
            }
        };

        TextWatcher setsTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringRepresentationOfInt = s.toString();
                // An empty field sends nothing, so clearing it leaves the delegate's last value in
                // place; this check also keeps parseInt from receiving "".
                if (!stringRepresentationOfInt.equals("")) {
                    createExerciseDelegate.onSetsSet(Integer.parseInt(s.toString()));
                }
            }
        };

        TextWatcher repsTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringRepresentationOfInt = s.toString();
                if (!stringRepresentationOfInt.equals("")) {
                    // The quantity type is read from the delegate's Exercise on each change, so
                    // after a reps/duration switch the same field feeds a different setter.
                    if (createExerciseDelegate.getExerciseObject().getQuantityType().equals(QUANTITY_TYPE_REPETITIONS)) {
                        createExerciseDelegate.onRepsSet(Integer.parseInt(s.toString()));
                    } else {
                        // A nonzero static videoDuration wins once over the typed text. If it is
                        // 45 and the field shows "30", onSecsSet(45) is sent and videoDuration is
                        // reset to 0. The next edit to "31" then sends onSecsSet(31).
                        if (WizardVideoFragment.videoDuration != 0) {
                            createExerciseDelegate.onSecsSet(WizardVideoFragment.videoDuration);
                            WizardVideoFragment.videoDuration = 0;
                        } else {
                            createExerciseDelegate.onSecsSet(Integer.parseInt(s.toString()));
                        }
                    }
                }
            }
        };

        TextWatcher secsPerRepTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringRepresentationOfInt = s.toString();
                if (!stringRepresentationOfInt.equals("")) {
                    createExerciseDelegate.onSecsPerRepsSet(Integer.parseInt(s.toString()));
                }
            }
        };


        //set the listeners
        this.instructionsEditText.addTextChangedListener(instTextWatcher);
        // Watchers are attached only after the listeners and views are bound. Any later setText,
        // including those in setData and setValues, triggers them and writes back to the delegate.
        this.cuesTipsEditText.addTextChangedListener(actTextWatcher);
        this.setsEditText.addTextChangedListener(setsTextWatcher);
        this.repsEditText.addTextChangedListener(repsTextWatcher);
        this.secsPerRepEditText.addTextChangedListener(secsPerRepTextWatcher);

        //if the user is in the form activity
        if (createExerciseDelegate.isActivity()) {

            //change the height of the instructions layout to 200dp
            final float scale = this.getContext().getResources().getDisplayMetrics().density;
            // Converts 200dp to pixels and rounds to nearest. At density 2.0 that is 200 × 2 + 0.5
            // = 400.5, truncated to 400 px; at 1.5 it is 300.5, giving 300 px.
            instructionsLayout.getLayoutParams().height = (int) (200 * scale + 0.5f);

            //change the hint of the instructionsEditText to be more generic
            this.instructionsEditText.setHint(R.string.text_enter_instructions);

            // isActivity is tested before isQuickExercise, so if both are true the activity layout
            // wins.
            cuesTipsRepsContainer.setVisibility(View.GONE);
        }

        else if (createExerciseDelegate.isQuickExercise()) {
            final float scale = this.getContext().getResources().getDisplayMetrics().density;
            // Same rounding at 150dp; at density 2.625 it gives 393.75 + 0.5 = 394.25, so 394 px.
            instructionsLayout.getLayoutParams().height = (int) (150 * scale + 0.5f);

            // In quick-exercise mode only the cues label and area are hidden, while the quantity
            // controls stay visible.
            cuesLabel.setVisibility(View.GONE);
            cuesAndTipsLayout.setVisibility(View.GONE);

        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to this step always reloads the fields from the
        // delegate's current Exercise.
        setValues();
    }

    private void setValues() {
        Exercise currentExercise = createExerciseDelegate.getExerciseObject();

        // setText here fires setsTextWatcher, which passes the same sets value straight back to
        // the delegate.
        setsEditText.setText(String.valueOf(currentExercise.getSets()));
        if (currentExercise.getQuantityType().equals(QUANTITY_TYPE_REPETITIONS)) {
            // Styling comes first so the reps field label matches the mode before the values are
            // loaded.
            onRepsSelected();
            repsEditText.setText(String.valueOf(currentExercise.getRepetitions()), TextView.BufferType.EDITABLE);
            secsPerRepEditText.setText(String.valueOf(currentExercise.getSecondsPerRep()), TextView.BufferType.EDITABLE);
        } else {
            onDurationSelected();
            // In duration mode the reps field shows getDuration(). Its watcher may substitute a
            // pending videoDuration when the text is set.
            repsEditText.setText(String.valueOf(currentExercise.getDuration()), TextView.BufferType.EDITABLE);
        }

    }


    /**
     * private method to set fonts for each text view and button.
     */
    private void setFonts() {
        // The manager's return value is discarded; setFont is called statically. Style 2 goes to
        // the two text areas and style 1 to labels and buttons.
        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), instructionsEditText, 2);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), cuesTipsEditText, 2);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), instructionsLabel, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), cuesLabel, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), next, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), repsButton, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), durationButton, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), setsTextView, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), repsTextView, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this.getActivity(), secsPerRepTextView, 1);
    }

    /**
     * private method to disable the next button in the fragment
     * if all the fields are not valid.
     */
    private void toggleNextButton() {
        // Validation receives the cues text first and the instructions text second; Next is
        // enabled only when it returns true.
        if (WizardValidationUtil.isInstructionsFragmentValid(this.cuesTipsEditText.getText().toString(), this.instructionsEditText.getText().toString())) {
            this.next.setEnabled(true);
        } else {
            this.next.setEnabled(false);
        }

        //toggle the state of the activity's current save button
        createExerciseDelegate.toggleSaveButtonState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //next button is pressed
            case R.id.wizard_instructions_button_next:
                // Next itself performs no check here; its enabled state, set by toggleNextButton,
                // is what gates this call.
                createExerciseDelegate.onInstructionsAndTipsSet();
                break;
            // The boolean picks the target: true edits instructions, false edits cues and tips. If
            // the host is not WizardActivity, the tap does nothing.
            case R.id.wizard_instructions_edittext_instructions:
                //go to the Instructions activity
                //for a result
                if (getActivity() instanceof WizardActivity) {
                    ((WizardActivity) getActivity()).openInstructionsActivity(true, instructionsEditText.getText().toString());
                }
                break;
            case R.id.wizard_instructions_edittext_cuestips:
                //go to the Instructions activity
                //for a result
                if (getActivity() instanceof WizardActivity) {
                    ((WizardActivity) getActivity()).openInstructionsActivity(false, cuesTipsEditText.getText().toString());
                }
                break;
            case R.id.wizard_instructions_layout_cuestips:
                //go to the Instructions activity
                //for a result
                if (getActivity() instanceof WizardActivity) {
                    ((WizardActivity) getActivity()).openInstructionsActivity(false, cuesTipsEditText.getText().toString());
                }
                break;
            case R.id.wizard_instructions_layout_instructions:
                //go to the Instructions activity
                //for a result
                if (getActivity() instanceof WizardActivity) {
                    ((WizardActivity) getActivity()).openInstructionsActivity(true, instructionsEditText.getText().toString());
                }
                break;

            case R.id.wizard_instructions_button_reps:
                // Stores the new quantity type first, so that setValues restyles and refills from
                // the updated Exercise.
                createExerciseDelegate.onQuantityTypeSet(QUANTITY_TYPE_REPETITIONS);
                setValues();
                break;

            case R.id.wizard_instructions_button_duration:
                createExerciseDelegate.onQuantityTypeSet(QUANTITY_TYPE_DURATION);
                setValues();
                break;


        }

    }



    private void onRepsSelected() {
        // Marks reps as selected by swapping background and text colours with the duration button,
        // then shows the seconds-per-rep row.
        repsButton.setBackgroundColor(getResources().getColor(R.color.dark_blue_color));
        durationButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
        repsButton.setTextColor(getResources().getColor(R.color.text_white_color));
        durationButton.setTextColor(getResources().getColor(R.color.dark_blue_color));
        secsPerRepLayout.setVisibility(View.VISIBLE);
        // Relabels the shared reps field, which onDurationSelected changes to the seconds label.
        repsTextView.setText(getActivity().getString(R.string.wizard_instructions_text_reps));
    }

    private void onDurationSelected() {
        repsButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
        durationButton.setBackgroundColor(getResources().getColor(R.color.dark_blue_color));
        repsButton.setTextColor(getResources().getColor(R.color.dark_blue_color));
        durationButton.setTextColor(getResources().getColor(R.color.text_white_color));
        secsPerRepLayout.setVisibility(View.GONE);
        // Switches the shared field's label to seconds, matching the duration value that setValues
        // places in it.
        repsTextView.setText(getActivity().getString(R.string.wizard_instructions_text_secs));
    }

    /**
     * Public path for an editor result: on RESULT_OK the "instructions" extra replaces the
     * instructions text, and the watcher forwards it to the delegate.
     */
    public void sendInstructionsActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String newText = result.getData().getStringExtra("instructions");
            this.instructionsEditText.setText(newText);
        }
    }

    /**
     * Cues counterpart of sendInstructionsActivityResult; the result uses the same "instructions"
     * extra key.
     */
    public void sendCuesActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String newText = result.getData().getStringExtra("instructions");
            this.cuesTipsEditText.setText(newText);
        }
    }

}
