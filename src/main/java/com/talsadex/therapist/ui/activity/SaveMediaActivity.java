/*
 * Lets the user name captured media, optionally copy it to the device camera roll, and then share
 * it through an email chooser. onCreate reads the media type, path and default name from the
 * launching intent, and setupViews fills the form from them. The send button runs sendClicked,
 * which saves, then renames, then calls sendEmail. mediaPath is shared state: it is replaced by
 * the regenerated path after a successful rename, so the email attaches the renamed file. Leaving
 * by the up button or back discards the local media, while a successful email result closes the
 * screen without deleting it.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MediaManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.Therapist;

import java.io.File;

/*
 *  Represents the Activity that allows the user to save media captured to a library within the native device.
 *  It's responsibilities include:
 *  <ul>
 *      <li>Allow the user to name the saved file.</li>
 *      <li>Give the user the ability to send the file attached in an email.</li>
 *      <li>Allow a user to cancel the action.</li>
 *      <li>Handle the cancellation of this Activity to clean up unused local processed media.</li>
 *  </ul>
 */
public class SaveMediaActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra keys callers use to pass the media type (a serializable
     * MediaManager.CampaignMediaType), the media file path as a string, and the suggested file
     * name.
     */
    public static final String INTENT_EXTRA_MEDIA_TYPE = "media_type";
    public static final String INTENT_EXTRA_MEDIA_URI = "media_uri";
    public static final String INTENT_EXTRA_MEDIA_DEFAULT_NAME = "media_default_name";
    private static final int REQUEST_CODE_EMAIL = 0;


    /**
     * Needed in practice: setupViews, getFileExtension and sendEmail all dereference it, so the
     * launching intent must carry the media type extra.
     */
    private MediaManager.CampaignMediaType campaignMediaType;
    /**
     * Path of the file to share; reassigned in sendClicked after a successful rename so the email
     * step points at the new name.
     */
    private String mediaPath;
    private String mediaDefaultName;
    private EditText editTextFilename;
    private CheckBox checkBoxCameraRoll;
    private Button buttonSend;
    /**
     * Only RESULT_OK from the chooser closes the screen, so cancelling the share leaves the user
     * on this form to try again.
     */
    ActivityResultLauncher<Intent> sendEmailActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.activity_save_media);

        // Each extra is read only when present; a missing path or name leaves that field null.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_MEDIA_TYPE)) {
                this.campaignMediaType = (MediaManager.CampaignMediaType) getIntent().getSerializableExtra(INTENT_EXTRA_MEDIA_TYPE);
            }

            if (getIntent().getExtras().containsKey(INTENT_EXTRA_MEDIA_URI)) {
                this.mediaPath = getIntent().getStringExtra(INTENT_EXTRA_MEDIA_URI);
            }

            if (getIntent().getExtras().containsKey(INTENT_EXTRA_MEDIA_DEFAULT_NAME)) {
                this.mediaDefaultName = getIntent().getStringExtra(INTENT_EXTRA_MEDIA_DEFAULT_NAME);
            }
        }

        this.setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow discards the processed media before closing, matching the back behaviour.
        if (item.getItemId() == android.R.id.home) {
            MediaManager.getSharedInstance().deleteLocalMedia();
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_media_button_send) {
            this.sendClicked();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Deletion runs after the default back handling, so unsent media is removed whenever the
        // user backs out.
        MediaManager.getSharedInstance().deleteLocalMedia();
    }

    // UTILITY METHODS

    private void setupViews() {
        this.editTextFilename = this.findViewById(R.id.save_media_edittext_filename);
        this.editTextFilename.setText(this.mediaDefaultName);
        // Places the cursor at the end of the prefilled name so typing appends to it.
        this.editTextFilename.setSelection(this.editTextFilename.getText().length());

        this.checkBoxCameraRoll = this.findViewById(R.id.save_media_checkbox_camera_roll);

        this.buttonSend = this.findViewById(R.id.save_media_button_send);
        this.buttonSend.setOnClickListener(this);

        // Voice recordings get no camera-roll option, so the user cannot tick the box for them.
        this.checkBoxCameraRoll.setVisibility(this.campaignMediaType.equals(MediaManager.CampaignMediaType.VOICE)? View.GONE : View.VISIBLE);

    }

    /**
     * Emails only if every attempted step succeeded. Example: with the box ticked and the name
     * "knee", the file is first saved to the camera roll as knee plus the type's extension; a
     * false result shows the toast and stops. Then the local file is renamed and mediaPath becomes
     * the path generated for knee. An empty name skips the rename and keeps the original path.
     */
    private void sendClicked() {
        boolean sentSuccess = true;
        boolean savedToCameraSuccess = true;

        if (this.checkBoxCameraRoll.isChecked()) {
            sentSuccess = MediaManager.getSharedInstance().saveToCameraRoll(this.mediaPath, this.getFilename(), this.getFileExtension());

            if (!sentSuccess) {
                Toast.makeText(this, "Filename already exists.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (!this.editTextFilename.getText().toString().trim().isEmpty()) {
            // A false result here ends the method without any message, since the email step below
            // needs both flags true.
            savedToCameraSuccess = MediaManager.getSharedInstance().renameFile(this.mediaPath, this.getFilename(), this.getFileExtension());

            if (savedToCameraSuccess) {
                this.mediaPath = MediaManager.getSharedInstance().generateMediaPath(this.getFilename(), this.getFileExtension());
            }
        }

        if (sentSuccess && savedToCameraSuccess) {
            this.sendEmail();
        }
    }

    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(this.campaignMediaType.getType());
        String currentTherapistId = TherapistManager.getSharedInstance().getCurrentTherapistId();
        Therapist currentTherapist =  TherapistManager.getSharedInstance().getTherapistFromDatabaseById(currentTherapistId);
        // When no therapist record matches the current id, the email opens with no prefilled
        // recipient.
        if(currentTherapist != null){
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{currentTherapist.getPerson().getUsername()});
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.save_media_subject_line));
        // The file is exposed as a content URI from FileProvider so the receiving mail app can
        // read it; the authority must match a provider declared for the app, or the call throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SaveMediaActivity.this,
                "com.talsadex.alignessentials.provider", new File(this.mediaPath)));
        intent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.save_media_email_body));

        sendEmailActivityResultLauncher.launch(Intent.createChooser(intent, "Email:"));
    }

    private String getFilename() {
        // Uses the trimmed text, or MediaManager's default name for the media type when the field
        // is blank; for example "  knee  " yields "knee".
        return this.editTextFilename.getText().toString().trim().isEmpty()? MediaManager.getSharedInstance().getDefaultMediaName(this.campaignMediaType) : this.editTextFilename.getText().toString().trim();
    }

    private String getFileExtension() {
        String fileExtension = "";

        // Maps the media type to the extension used for saving and renaming; any other type gives
        // an empty extension.
        switch (this.campaignMediaType) {
            case VIDEO:
                fileExtension = ".mp4";
                break;
            case IMAGE:
                fileExtension = ".jpg";
                break;
            case VOICE:
                fileExtension = ".wav";
        }

        return fileExtension;
    }

}
