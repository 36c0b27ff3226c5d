/*
 * Shows an editable block of instruction text passed in by the launching screen and hands the
 * edited text back as the activity result. onCreate reads two flags from the intent, then finds
 * views, sets fonts, fills the text and attaches listeners, in that order, because populateUI
 * needs the views already found. The flags choose only the title and subtitle; the body text is
 * the same extra in every case. Only the Done button ends the screen, returning the text under
 * "instructions" with RESULT_OK, while a tap on the background hides the keyboard.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

public class ExerciseInstructionsActivity extends Activity implements View.OnClickListener
{
	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView proTipTextView;
	private EditText instructionsEditText;
	private Button doneButton;
	private LinearLayout baseLinearLayout;
	
	/**
	 * Chooses between the instructions wording and the cues wording; it is read from the intent
	 * extras in onCreate.
	 */
	private boolean isInstructions;
	/**
	 * Takes precedence over isInstructions, and stays false unless the intent carries the
	 * resourceVideoInstructionsText key.
	 */
	private boolean isResourceVideoInstructions = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_instructions);

		// getExtras() must be non-null here, so the launching screen has to supply extras. A
		// missing isInstructions key reads as false, which gives the cues wording.
		isInstructions = getIntent().getExtras().getBoolean("isInstructions");
		if (getIntent().getExtras().containsKey("resourceVideoInstructionsText") == true)
		{
			isResourceVideoInstructions = getIntent().getBooleanExtra("resourceVideoInstructionsText", false);
		}

		setUpViews();
		setFonts();
		populateUI();
		setClickListenerOnViews();
	}

	private void setUpViews()
	{
		instructionsEditText = (EditText) findViewById(R.id.instructions_edittext);
		doneButton = (Button) findViewById(R.id.instructions_done_button);
		titleTextView = (TextView) findViewById(R.id.instructions_title);
		subtitleTextView = (TextView) findViewById(R.id.instructions_subtitle);
		proTipTextView = (TextView) findViewById(R.id.instructions_pro_tip_textview);
		baseLinearLayout = (LinearLayout) findViewById(R.id.instructions_layout_base);
		// The root layout takes clicks so that a tap outside the text field reaches onClick and
		// hides the keyboard.
		baseLinearLayout.setOnClickListener(this);
	}

	private void setFonts()
	{
		Fonts.getSharedFontsManager();
		Fonts.setFont(this, titleTextView, 4);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, subtitleTextView, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, subtitleTextView, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, proTipTextView, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, doneButton, 1);
	}

	private void populateUI()
	{
		// get the instructions text passed in the intent
		String instructionsText = getIntent().getExtras().getString("instructionsText");
		
		// Only the title and subtitle differ between the branches. For example, if both flags are
		// true, the resource-video subtitle is shown.
		if (isResourceVideoInstructions == true)
		{
			titleTextView.setText(getString(R.string.instructions_title_instructions));
			subtitleTextView.setText(getString(R.string.resource_video_instructions_subtitle));
			instructionsEditText.setText(instructionsText);
		}
		else if (isInstructions == true)
		{
			titleTextView.setText(getString(R.string.instructions_title_instructions));
			subtitleTextView.setText(getString(R.string.instructions_subtitle_overview));
			instructionsEditText.setText(instructionsText);
		}
		else
		{
			titleTextView.setText(getString(R.string.instructions_title_cues));
			subtitleTextView.setText(getString(R.string.instructions_subtitle_exercise));
			instructionsEditText.setText(instructionsText);
		}
	}

	private void setClickListenerOnViews()
	{
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.instructions_done_button:
				setInstructions();
				break;
			case R.id.instructions_layout_base:
				Common.hideKeyboard(this);
				break;
		}
	}

	private void setInstructions()
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("instructions", instructionsEditText.getText().toString());
		// The caller reads the edited text, untrimmed, from the "instructions" extra.
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Left empty so that Back does nothing; the screen can only be left through Done, which always
	 * returns RESULT_OK.
	 */
	@Override
	public void onBackPressed()
	{

	}
}
