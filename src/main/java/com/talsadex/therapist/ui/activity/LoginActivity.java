/*
 * Runs the sign-in screen: it checks the entered email and password, signs in through
 * SignInManager, then uses the therapist's subscribed clinics to decide whether to open the clinic
 * picker, go home or show an inactive-clinic alert. The same post-sign-in routing runs from
 * onResume whenever a session is already valid, and sign-in starts from onCreate when a sign-in
 * link supplied credentials. A hidden tap sequence on three buttons opens a chooser for the API
 * base URL, which changeAPI saves before closing the screen. Launch extras are kept and forwarded
 * to HomeActivity.
 */
package com.talsadex.therapist.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.APIManager;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.SignInManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.EasterEggURLOptionsFragment;
import com.talsadex.therapist.ui.fragment.ForgotPasswordDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.ErrorMessageStore;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ValidationUtil;

import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener, EasterEggURLOptionsFragment.EasterEggURLSelectionDelegate
{

	/**
	 * Milliseconds between screen creation and the start of the logo move animation.
	 */
	private static final int  ANIMATION_DELAY                   = 1000;
	private static final int  STORAGE_PERMISSION_REQUEST_CODE   = 200;

	private Button            apiSwitchButton1;
	private Button            apiSwitchButton2;
	private Button            apiSwitchButton3;
	/**
	 * How many steps of apiSwitchSequence have been matched so far; between taps it always lies
	 * from 0 to the array length minus one.
	 */
	private int               apiSwitchSequenceIndex            = 0;

	/**
	 * Button numbers that must be tapped in exactly this order, seven taps in all, to open the API
	 * selection options.
	 */
	private int               apiSwitchSequence[]                = { 1, 2, 2, 2, 3, 3, 3 };

	private EditText          emailEditText;

	private EditText          passwordEditText; 

	private ImageView         logoImageView;

	private Button            signInButton;

	private RelativeLayout    baseRelativeLayout;

	private Animation         logoMoveAnimation;

	private TextView          forgotPasswordTextView;

	private TextView          termsTextView;

	private TextView          versionTextView;

	private ProgressDialog    progressDialog;

	/**
	 * Launch extras, kept only when non-empty, so null means there were none. They are checked for
	 * sign-in link credentials and forwarded to HomeActivity.
	 */
	private Bundle bundle;

	/**
	 * Created during field initialisation with this activity, before onCreate has run.
	 */
	private ClinicManager clinicManager = new ClinicManager(this);

	/**
	 * Receives the result of registerIHHTherapist. It dismisses the progress dialog before
	 * handling either outcome and treats error code 0 as success.
	 */
	private final SignInManager.SignInManagerListener signInManagerListener = new SignInManager.SignInManagerListener()
	{

		@Override
		public void onCompletion(Object result, AppError error)
		{
			hideProgressDialog();
			if (error.getErrorCode() == 0)
			{
				signInSuccessful();
			}
			else
			{
				// The message is looked up by error code, and the trimmed email is passed along
				// for messages that include it.
				final AlertDialog dialog = Common.createAlertDialog(LoginActivity.this, "Error", ErrorMessageStore.getInstance().getUserFriendlyMessage(error.getErrorCode(),
						emailEditText.getText().toString().trim()), "Ok", null, null, null, null, null);
				dialog.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// Set before super.onCreate so the flag already holds when BaseActivity's onCreate runs.
		isActionBarNotPresent = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Asks for storage access up front; signInButtonClicked checks it again and will not sign
		// in without it.
		RuntimePermissionManager.getInstance().checkMandatoryPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				getString(R.string.storage_rationale),
				STORAGE_PERMISSION_REQUEST_CODE);

		if(getIntent().getExtras()!=null && !getIntent().getExtras().isEmpty()){
			bundle = getIntent().getExtras();
		}

		// Views must be found first, before fonts, listeners, spans and animations use them.
		setupViews();
		setFonts();
		setClickListenerOnViews();
		createSpansForTextViews();
		repositionLogoForAnimation();
		setAnimationListener();
		startLogoAnimation();

		// A sign-in link (IHHTherapistLinkActivity) hands over the account to sign in with.
		if (bundle != null && bundle.containsKey("username"))
		{
			// Credentials from the link fill the form, and sign-in starts at once through the same
			// permission and validation checks as a tap on the button.
			emailEditText.setText(bundle.getString("username"));
			passwordEditText.setText(bundle.getString("password"));
			signInButtonClicked();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A still-valid session skips the form. onResume always follows onCreate, so a user who is
		// already signed in is routed on straight away.
		if (UserSessionManager.getSharedUserSessionManager().isSessionValid())
		{
			signInSuccessful();
		}
	}

	private void setupViews()
	{
		logoImageView = (ImageView) findViewById(R.id.activityLoginLogoImageView);

		emailEditText = (EditText) findViewById(R.id.activityLoginUsernameEditText);

		passwordEditText = (EditText) findViewById(R.id.activityLoginPasswordEditText);

		signInButton = (Button) findViewById(R.id.activityLoginButtonSignIn);

		baseRelativeLayout = (RelativeLayout) findViewById(R.id.login_layout_base);

		forgotPasswordTextView = (TextView) findViewById(R.id.activityLoginForgotPasswordTextView);

		termsTextView = (TextView) findViewById(R.id.activityLoginTermsTextView);

		versionTextView = (TextView) findViewById(R.id.activity_login_text_version);

		apiSwitchButton1 = (Button) findViewById(R.id.apiSwitchButton1);

		apiSwitchButton2 = (Button) findViewById(R.id.apiSwitchButton2);

		apiSwitchButton3 = (Button) findViewById(R.id.apiSwitchButton3);

		progressDialog = CustomProgressDialog.init(this);

		// Prefills the last username that SignInManager remembers, then fills the version label.
		populateUsername();
		setAppVersion();

	}

	private void populateUsername()
	{
		emailEditText.setText(SignInManager.getSharedInstance().getLastUsername());
	}

	private void setAppVersion()
	{
		PackageManager packageManager = this.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// For versionName X and versionCode N this reads "<version label> X (<build label>
			// N)".
			versionTextView.setText(getResources().getString(R.string.about_text_rate_version) + " " + packageInfo.versionName + " ("
					+ getResources().getString(R.string.about_text_build) + " " + packageInfo.versionCode + ")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, only the version label is shown, without numbers.
			versionTextView.setText(getResources().getString(R.string.about_text_rate_version));
		}
	}

	private void setFonts()
	{
		Fonts.getSharedFontsManager();
		Fonts.setFont(this, emailEditText, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, passwordEditText, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, signInButton, 1);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, forgotPasswordTextView, 2);

		Fonts.getSharedFontsManager();
		Fonts.setFont(this, termsTextView, 1);

		Fonts.setFont(this, versionTextView, 1);

	}

	private void setClickListenerOnViews()
	{
		signInButton.setOnClickListener(this);
		apiSwitchButton1.setOnClickListener(this);
		apiSwitchButton2.setOnClickListener(this);
		apiSwitchButton3.setOnClickListener(this);
		forgotPasswordTextView.setOnClickListener(this);
		// The base layout takes clicks so that a tap on empty space hides the keyboard.
		baseRelativeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.activityLoginButtonSignIn:
			signInButtonClicked();
			break;

		case R.id.activityLoginForgotPasswordTextView:
			forgotPasswordClicked();
			break;

		case R.id.apiSwitchButton1:
			apiSwitchTapped(1);
			break;

		case R.id.apiSwitchButton2:
			apiSwitchTapped(2);
			break;

		case R.id.apiSwitchButton3:
			apiSwitchTapped(3);
			break;

		case R.id.login_layout_base:
			Common.hideKeyboard(LoginActivity.this);
			break;
		}
	}

	/**
	 * Tracks progress through apiSwitchSequence. A wrong tap resets the index to the start, and
	 * the wrong tap itself is not counted, so after a wrong tap on button 1 the user must tap 1
	 * again to begin.
	 */
	private void apiSwitchTapped(int buttonNumber)
	{
		if (apiSwitchSequence[apiSwitchSequenceIndex] == buttonNumber)
		{
			apiSwitchSequenceIndex++;
			// After the seventh correct tap the options dialog opens and the index resets, so the
			// sequence can be entered again.
			if (apiSwitchSequenceIndex == apiSwitchSequence.length)
			{
				showSelectEasterURLOptions();
				apiSwitchSequenceIndex = 0;
			}
		}
		else
		{
			apiSwitchSequenceIndex = 0;
		}
	}

	private void showSelectEasterURLOptions(){
		EasterEggURLOptionsFragment easterEggURLOptionsFragment = new EasterEggURLOptionsFragment();
		FragmentManager fm = getSupportFragmentManager();
		easterEggURLOptionsFragment.show(fm, "easterEggURLOptionsFragment");
	}

	public enum URLSelection {
		production,
		feature,
		qa,
		others
	}

	/**
	 * Lets the user type any base URL. An invalid entry shows a toast and opens a fresh dialog, so
	 * the prompt repeats until a valid URL is entered or Cancel is pressed.
	 */
	private void showApiChangeDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		final EditText edittext = new EditText(this);
		edittext.setGravity(Gravity.CENTER);
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

		String message = "";
		String title = "Change the API";
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setView(edittext);

		alertDialog.setPositiveButton("Change", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String value = edittext.getText().toString();
				if (ValidationUtil.isValidUrl(value))
				{
					changeAPI(value);
				}
				else
				{
					Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_message_invalid_api), Toast.LENGTH_SHORT).show();
					// This builds a new dialog, so the text already typed is not kept.
					showApiChangeDialog();
				}
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		alertDialog.show();
	}

	private void changeAPI(String baseC) {
		String baseURL = baseC;
		String APIsuffix = null;
		// The search starts three characters past "://"; if "://" is absent, indexOf gives -1 and
		// the search starts at index 2.
		int pathStart = baseURL.indexOf("/", baseURL.indexOf("://") + 3);

		// A lone trailing slash does not count as a suffix, because substring(pathStart) is then
		// just "/".
		if (pathStart >= 0 && baseURL.substring(pathStart).length() > 1)
		{
			APIsuffix = baseURL.substring(pathStart + 1);
		}
		if (APIsuffix != null)
		{
			APIManager.getSharedAPIManager().saveAPISuffix(APIsuffix);
		}
		if (APIsuffix != null)
			baseURL = baseURL.substring(0, pathStart + 1);

		APIManager.getSharedAPIManager().saveBaseAPIUrl(baseURL);
		finish();
	}

	private void signInButtonClicked()
	{
		// Without storage permission, sign-in is not attempted and the permission is requested
		// again instead.
		boolean permission = RuntimePermissionManager.getInstance().hasGrantedPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission)
		{
			String emailAddress = emailEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString().trim();

			// Both fields are trimmed before the checks. Empty fields or an invalid email both
			// show the same generic error.
			if (ValidationUtil.credentialsAreNotEmpty(emailAddress, password) && ValidationUtil.emailIsValid(emailAddress))
			{
				// The dialog stays up until signInManagerListener dismisses it.
				showProgressDialog();
				SignInManager.getSharedInstance().registerIHHTherapist(emailAddress, password, signInManagerListener);
			}
			else
			{
				final AlertDialog alertDialog = Common.createAlertDialog(this, "Error", "Please enter the required fields", "Ok", null, null, null, null, null);
				alertDialog.show();
			}
		}
		else
		{
			RuntimePermissionManager.getInstance().checkMandatoryPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					getString(R.string.storage_rationale),
					STORAGE_PERMISSION_REQUEST_CODE);
		}

	}

	private void showProgressDialog()
	{
		progressDialog.show();
	}

	private void hideProgressDialog()
	{
		progressDialog.dismiss();
	}

	private void forgotPasswordClicked()
	{
		showForgotPasswordDialog();
	}

	private void showForgotPasswordDialog()
	{

		FragmentManager fragmentManager = getSupportFragmentManager();
		ForgotPasswordDialogFragment forgotPasswordDialogFragment = new ForgotPasswordDialogFragment();

		Bundle bundle = new Bundle();
		// Passes the current email text, untrimmed, so the dialog can prefill it.
		bundle.putString("email", emailEditText.getText().toString());

		forgotPasswordDialogFragment.setArguments(bundle);
		forgotPasswordDialogFragment.show(fragmentManager, "ForgotPasswordDialogFragment");
	}

	private void createSpansForTextViews()
	{
		String termsString = getResources().getString(R.string.activity_login_terms_text);

		SpannableString termsSpannableString = new SpannableString(termsString);

		ClickableSpan termsClickableSpan = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				startTermsAndPrivacyPolicyActivity("file:///android_asset/terms.html");
			}
		};

		// Characters 34 to 51 of the terms string become a white, clickable link to the bundled
		// terms page. The offsets are fixed, so they must follow any change to the string
		// resource.
		termsSpannableString.setSpan(termsClickableSpan, 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsSpannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan privacySpan = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				startTermsAndPrivacyPolicyActivity("file:///android_asset/privacy.html");
			}
		};
		// The text from character 56 to the end links to the bundled privacy page.
		termsSpannableString.setSpan(privacySpan, 56, termsSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsSpannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 56, termsSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsTextView.setText(termsSpannableString);
		// LinkMovementMethod is needed for the ClickableSpans to receive taps.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableString forgotPasswordString = new SpannableString(forgotPasswordTextView.getText());
		forgotPasswordString.setSpan(new UnderlineSpan(), 0, forgotPasswordString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		forgotPasswordTextView.setText(forgotPasswordString);

	}

	private void startTermsAndPrivacyPolicyActivity(String fileURL)
	{
		Intent intent = new Intent(this, TermsAndPrivacyPolicyActivity.class);
		intent.putExtra("fileURL", fileURL);
		startActivity(intent);
	}

	private void repositionLogoForAnimation()
	{
		// Shift the logo down immediately so the delayed animation starts from there

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 80);
		// With fillAfter, the zero-length animation keeps the 80-pixel offset applied after it
		// ends; without fillAfter the logo would jump back.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(0);
		logoImageView.startAnimation(translateAnimation);
	}

	private void setAnimationListener()
	{
		logoMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.login_logo_animation);
		logoMoveAnimation.setAnimationListener(this);
	}

	private void startLogoAnimation()
	{

		// A Handler created with no arguments posts to the current thread, which is the main
		// thread during onCreate. The animation therefore starts on the UI thread about
		// ANIMATION_DELAY ms later.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				logoImageView.startAnimation(logoMoveAnimation);
			}
		}, ANIMATION_DELAY);

	}

	/**
	 * Fetches the therapists for the signed-in person and routes by subscribed clinics. More than
	 * one subscribed clinic, with no clinic remembered in UsageDataManager, goes to
	 * showClinicPickerOrHome. A remembered clinic is saved along with its therapist id and opens
	 * home. No subscribed clinic shows the inactive alert. Exactly one is saved and opens home if
	 * its clinic is subscribed; otherwise the alert is shown.
	 */
	private void signInSuccessful(){
		System.out.println("PersonId " + UserSessionManager.getSharedUserSessionManager().getPersonId());

		TherapistManager.getSharedInstance().getTherapists(new TherapistManager.TherapistFetchListener() {
			@Override
			public void onComplete(List<Therapist> therapists) {
				// For example, two subscribed clinics and no remembered clinic id take this
				// branch. Once a clinic id is remembered, the count no longer matters.
				if((clinicManager.filterSubscribedClinics(therapists).size() > 1) && UsageDataManager.getSharedInstance().getCurrentClinicId() == null) {
					showClinicPickerOrHome();
				} else if(UsageDataManager.getSharedInstance().getCurrentClinicId() != null){
					clinicManager.saveCurrentClinicId(UsageDataManager.getSharedInstance().getCurrentClinicId());
					TherapistManager.getSharedInstance().saveCurrentTherapistId(UsageDataManager.getSharedInstance().getCurrentTherapistId());
					startHomeActivity();
				} else if(clinicManager.filterSubscribedClinics(therapists).size() == 0){
					showClinicNotActiveAlert();
				} else {
					// Reached only when there is exactly one subscribed therapist entry; its
					// clinic and therapist are used.
					Clinic clinic = clinicManager.filterSubscribedClinics(therapists).get(0).getClinic();
					Therapist therapist = clinicManager.filterSubscribedClinics(therapists).get(0);
					if(clinic.isSubscribed() != null){
						if(clinic.isSubscribed()){
							clinicManager.saveCurrentClinicId(clinic.getId());
							TherapistManager.getSharedInstance().saveCurrentTherapistId(therapist.getTherapistId());
							startHomeActivity();
						} else {
							showClinicNotActiveAlert();
						}
					}
				}
			}

			@Override
			public void onError(AppError error) {
			}
		});
	}

	private void showClinicPickerOrHome(){
		// The picker opens when either the clinic id or the therapist id held by the managers is
		// an empty string; otherwise the stored choice is reused and home opens.
		if("".equals(clinicManager.getCurrentClinicId()) || "".equals(TherapistManager.getSharedInstance().getCurrentTherapistId())){
			startClinicPickerActivity();
		} else {
			startHomeActivity();
		}
	}

	private void showClinicNotActiveAlert(){
		final AlertDialog alertDialog = Common.createAlertDialog(LoginActivity.this, "", this.getString(R.string.clinic_not_active), null, null, null, null, "Ok",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	private void startClinicPickerActivity(){
		Intent clinicPickerIntent = new Intent(LoginActivity.this, ClinicPickerActivity.class);
		// The picker is given dismissible set to false and opens in place of this screen.
		clinicPickerIntent.putExtra("dismissible", false);
		startActivity(clinicPickerIntent);
		finish();
	}

	private void startHomeActivity() {
		Intent returnHomeIntent = new Intent(LoginActivity.this, HomeActivity.class);
		// Forwards the launch extras, including any from a sign-in link, to HomeActivity.
		if (bundle != null && !bundle.isEmpty()) {
			returnHomeIntent.putExtras(bundle);
		}
		startActivity(returnHomeIntent);
		finish();
	}

	@Override
	public void onAnimationEnd(Animation arg0)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/**
	 * Called by EasterEggURLOptionsFragment. The first three choices apply a fixed base URL
	 * through changeAPI, which closes this screen, while others opens the free-text dialog.
	 */
	@Override
	public void setSelection(URLSelection selection) {
		switch (selection){
			case production:
				changeAPI("https://api-production.example");
				break;
			case feature:
				changeAPI("https://api-feature.example");
				break;
			case qa:
				changeAPI("https://api-qa.example");
				break;
			case others:
				showApiChangeDialog();
				break;
		};
	}
}
