/*
 * Shows the About screen. onCreate sets fonts, writes the installed version line and styles the
 * paragraph, then wires the email button, the phone button and the rating bar. Email taps open a
 * mail app addressed to the button's text. Phone taps go through RuntimePermissionManager: the
 * call starts at once if CALL_PHONE is already granted, or later from onRequestPermissionsResult
 * when the answer arrives under CALL_PERMISSION_REQUEST_CODE. A rating set by the user opens the
 * app's store page, falling back to the web page when no market handler exists.
 */
package com.talsadex.therapist.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.utility.Fonts;

/**
 * This class is to display the About Activity.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Ties the CALL_PHONE request made in onClick to its answer in onRequestPermissionsResult;
     * every other request code is passed to the superclass.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 200;
    /**
     * Kept as fields because createSpansForTextViews, onClick and makeCall read them after
     * onCreate has returned.
     */
    private TextView paragraphTextView;
    private Button emailButton, phoneButton;
    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("About " + getResources().getString(R.string.app_name));

        paragraphTextView = (TextView) findViewById(R.id.about_text_paragraph);
        TextView contactUsTextView = (TextView) findViewById(R.id.about_text_contact_us);
        TextView rateAppTextView = (TextView) findViewById(R.id.about_text_rate_app);
        TextView versionTextView = (TextView) findViewById(R.id.about_text_version);
        TextView copyrightTextView = (TextView) findViewById(R.id.about_text_copyright);
        TextView allRightsReservedTextView = (TextView) findViewById(R.id.about_text_all_rights_reserved);
        emailButton = (Button) findViewById(R.id.about_button_email_id);
        phoneButton = (Button) findViewById(R.id.about_button_phone_number);
        ratingBar = (RatingBar) findViewById(R.id.about_rating_bar);

        Fonts.getSharedFontsManager();
        Fonts.setFont(this, paragraphTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, contactUsTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, emailButton, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, phoneButton, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, rateAppTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, versionTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, copyrightTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, allRightsReservedTextView, 1);

        emailButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only a rating changed by the user opens the store.
                if (fromUser) {
                    openPlayStore();
                }
            }
        });

        // Builds the version line from this package's versionName and versionCode. For versionName
        // "2.1" and versionCode 14 it reads "<version label> 2.1 (<build label> 14)".
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            versionTextView.setText(getResources().getString(R.string.about_text_rate_version) + " " + info.versionName + " (" + getResources().getString(R.string.about_text_build) + " " + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the package fails, only the version label is shown.
            versionTextView.setText(getResources().getString(R.string.about_text_rate_version));
        }
        // Runs after paragraphTextView has been found, since the method writes into it.
        createSpansForTextViews();
    }

    /**
     * This method will create span for textviews
     * with different kind of styling.
     */
    private void createSpansForTextViews() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getResources().getString(R.string.about_text_paragraph_align_essentials));
        StyleSpan boldTextStyle = new StyleSpan(android.graphics.Typeface.BOLD);
        StyleSpan italicBoldTextStyle = new StyleSpan(android.graphics.Typeface.ITALIC);
        String fullString = getResources().getString(R.string.about_text_paragraph_align_essentials);
        // Span bounds come from word positions in the resource text, so changing its wording moves
        // the styled ranges.
        int startNote = fullString.indexOf("Note");
        int endNote = fullString.indexOf("This");
        int endIndependently = fullString.indexOf("independently");
        // The bold span runs from "Note" up to, but not including, the character just before the
        // first "This". With "Note" at 0 and "This" at 20, characters 0 to 18 are bold.
        spannableStringBuilder.setSpan(boldTextStyle, startNote, endNote - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Adding 13, the length of "independently", ends the italic span right after that word.
        spannableStringBuilder.setSpan(italicBoldTextStyle, startNote, endIndependently + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        paragraphTextView.setText(spannableStringBuilder);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes the screen, since setDisplayHomeAsUpEnabled was set in
        // onCreate.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_button_email_id:
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, and the
                // button's own text is the address.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + emailButton.getText().toString()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles mail links on this device, so the tap does nothing.
                }
                break;
            case R.id.about_button_phone_number:
                // On devices without telephony the tap does nothing.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    // checkPermission may prompt the user, and that answer arrives in
                    // onRequestPermissionsResult. If the permission was already granted, the check
                    // below succeeds and the call starts here instead.
                    RuntimePermissionManager.getInstance().checkPermission(this, Manifest.permission.CALL_PHONE, getString(R.string.call_rationale), CALL_PERMISSION_REQUEST_CODE);
                    if (RuntimePermissionManager.getInstance().hasGrantedPermission(this, Manifest.permission.CALL_PHONE)) {
                        makeCall();
                    }
                }
                break;
        }
    }

    /**
     * This method will make a phone call.
     */
    private void makeCall() {
        // The dialled number is whatever text the phone button shows.
        String phoneNumber = phoneButton.getText().toString();
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        // ACTION_CALL places the call directly, so it is only reached after a CALL_PHONE grant has
        // been confirmed.
        startActivity(callIntent);
    }

    /**
     * This method will open the app on the play store.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app; if nothing handles it, the catch below opens
            // the store's web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CALL_PERMISSION_REQUEST_CODE:
                // The call starts only when every entry in grantResults is a grant, so a denial
                // leaves the screen unchanged.
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    makeCall();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }
}
