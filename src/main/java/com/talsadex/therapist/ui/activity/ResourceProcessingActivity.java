/*
 * Drives a blocking progress screen that creates, edits, or episode-assigns a resource material
 * through the shared ResourceManager and then shows the outcome. onCreate reads the launch extras,
 * sets the title, registers this screen as the manager's alert delegate, and starts exactly one of
 * three calls: edit, create, or assign to a given episode. A successful create or edit updates the
 * manager's stored material and either posts it straight to the manager's episode (private mode)
 * or shows the success view with an assign button. That button opens a patient list whose returned
 * episode id feeds the same posting path. Failures show dialogs that can finish the screen, open a
 * report email, or run a supplied command.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.command.Command;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.EpisodeResourceMaterial;
import com.talsadex.therapist.model.Report;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.utility.AlertDelegate;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

/**
 * Registered as the AlertDelegate in onCreate, so alerts raised inside ResourceManager are shown
 * by this screen; it is also the click listener for its two buttons.
 */
public class ResourceProcessingActivity extends Activity implements AlertDelegate, View.OnClickListener {

    /**
     * Request codes keep the three child activities apart in onActivityResult: the patient list
     * returns an episode id, and the two email codes decide whether the screen just finishes or
     * goes through handleDialogClick.
     */
    private static final int REQUEST_CODE_PRIVATE_RESOURCE = 120;
    private static final int EMAIL_REQUEST_CODE = 101;
    private static final int EMAIL_REQUEST_CODE_RESOURCE = 102;

    private ImageView loadingIndicatorImage;
    private AnimationDrawable loadingAnimation;
    private String episodeId;
    /**
     * Set from the "shouldStartPrivateResource" extra; when true, a successful create is posted to
     * an episode at once, and it takes precedence over edit mode when titles are chosen.
     */
    private boolean isPrivateSwitchChecked = false;
    /**
     * Set from the "in_edit_mode" extra; selects the edit call in onCreate and keeps the screen
     * from opening the resource description page on close or on failure.
     */
    private boolean inEditMode;
    private Button createResourceAssignEpisodeButton;
    private Button createResourceCloseButton;
    private TextView createResourceTitleTextView;
    private TextView createResourceStandbyTextView;
    private TextView createResourceSuccessStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_processing);

        setupViews();
        setUpFonts();

        // Each extra is read only if its key is present, so missing keys leave the defaults: not
        // edit, not private, no episode id.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("in_edit_mode")) {
                inEditMode = getIntent().getBooleanExtra("in_edit_mode", false);
            }

            if (getIntent().getExtras().containsKey("shouldStartPrivateResource")) {
                isPrivateSwitchChecked = getIntent().getBooleanExtra("shouldStartPrivateResource", false);
            }

            if (getIntent().getExtras().containsKey("episode_id")) {
                this.episodeId = getIntent().getExtras().getString("episode_id");
            }
        }

        // Runs after the extras are read because the title it picks depends on the private and
        // edit flags.
        changeResourceViewBeforeWebServiceCall();

        // The delegate must be set before any manager call below so that alerts raised during that
        // call reach this screen.
        ResourceManager.getSharedInstance().setAlertDelegate(this);
        // Edit mode wins over a supplied episode id; a non-empty episode id means an existing
        // resource is only being assigned, and otherwise a new resource is created.
        if (inEditMode) {
            ResourceManager.getSharedInstance().editResourceMaterial(resourceSubmittedListener);
        } else if ((episodeId != null) && !episodeId.isEmpty()) {
            changeResourceViewAfterSelectingEpisode();
            postEpisodeResource(episodeId);
        } else {
            ResourceManager.getSharedInstance().createResourceMaterial(resourceSubmittedListener);
        }
    }

    /**
     * Created as an instance field, so it exists before onCreate passes it to the edit or create
     * call.
     */
    private WebServiceListener resourceSubmittedListener = new WebServiceListener() {

        @Override
        public void onComplete(Object object, AppError e) {
            // Both 0 and 200 count as success here; for example, a response with code 200 takes
            // the else branch, while any other nonzero code stops the loading animation and shows
            // a dialog.
            if (e.getErrorCode() != 0 && e.getErrorCode() != 200) {
                loadingAnimation.stop();

                // A conflict shows an out-of-date message; on OK the screen opens the description
                // page only when creating, then returns the result code 34 to its caller.
                if (e.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_CONFLICT) {
                    Common.createAlertDialog(ResourceProcessingActivity.this, "Error",
                            getResources().getString(R.string.resource_out_of_date_message), getResources().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!inEditMode && ((episodeId == null) || episodeId.isEmpty())) {
                                        showResourceDescriptionActivity();
                                    }
                                    setResult(34);
                                    finish();
                                }
                            }, null, null, null, null).show();
                } else {
                    // For any other failure the videos are copied to the album before the dialog
                    // appears; OK runs handleDialogClick and Report emails an error report.
                    ResourceManager.getSharedInstance().copyVideosToAlbum();
                    Common.createAlertDialog(ResourceProcessingActivity.this,
                            getResources().getString(R.string.media_failure_alert_title),
                            getResources().getString(R.string.media_failure_alert_message),
                            getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleDialogClick();
                                }
                            }, getResources().getString(R.string.label_report), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The report is built from this AppError, the id of the material the
                            // manager currently holds, the type "resource", and the signed-in
                            // person's id.
                            Report report = new Report(e, ResourceManager.getSharedInstance().getResourceMaterial().getId(),
                                    "resource", UserSessionManager.getSharedUserSessionManager().getPersonId(), null);
                            sendResourceReportEmail(report);
                        }
                    }, null, null).show();
                }
            } else {
                // The returned object is cast to ResourceMaterial and stored in the manager before
                // the local media is deleted, so later steps such as postEpisodeResource read the
                // server's version.
                ResourceManager.getSharedInstance().updateResourceMaterialObject((ResourceMaterial) object);
                ResourceManager.getSharedInstance().deleteLocalMedia();
                loadingAnimation.stop();
                // Only a private create chains straight into posting to the manager's episode; an
                // edit or a normal create stops here and shows the success view.
                if (isPrivateSwitchChecked && !inEditMode) {
                    postEpisodeResource(ResourceManager.getSharedInstance().getEpisodeId());
                } else {
                    changeResourceViewAfterWebServiceSuccess();
                }
            }
        }
    };

    /**
     * Gives the status, title, standby text and assign button the same font style value.
     */
    private void setUpFonts() {
        Fonts.getSharedFontsManager().setFont(this, createResourceSuccessStatusTextView, 1);
        Fonts.getSharedFontsManager().setFont(this, createResourceTitleTextView, 1);
        Fonts.getSharedFontsManager().setFont(this, createResourceStandbyTextView, 1);
        Fonts.getSharedFontsManager().setFont(this, createResourceAssignEpisodeButton, 1);
    }

    private void setupViews() {
        loadingIndicatorImage = (ImageView) findViewById(R.id.create_resource_loading_image);
        // The image's background must be an AnimationDrawable or this cast throws; the animation
        // starts here, before any web call, and is stopped by the result handlers.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();

        createResourceTitleTextView = (TextView) findViewById(R.id.create_resource_title_textview);
        createResourceStandbyTextView = (TextView) findViewById(R.id.create_resource_standby_textview);
        createResourceSuccessStatusTextView = (TextView) findViewById(R.id.create_resource_status_textview);
        createResourceAssignEpisodeButton = (Button) findViewById(R.id.create_resource_assign_episode_button);
        createResourceCloseButton = (Button) findViewById(R.id.create_resource_close_button);

        createResourceAssignEpisodeButton.setOnClickListener(this);
        createResourceCloseButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Override this method and do nothing to prevent the user from pressing the back button on his device.
    }

    /**
     * Opens the description page only for a new resource with no episode id, then finishes with
     * RESULT_CANCELED.
     */
    private void handleDialogClick() {
        if (!inEditMode && ((episodeId == null) || episodeId.isEmpty())) {
            showResourceDescriptionActivity();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Passes the current material's id to ResourceDescriptionActivity and finishes this screen, so
     * closing or failing a create leads to the description page instead of back.
     */
    private void showResourceDescriptionActivity() {
        Intent intent = new Intent(ResourceProcessingActivity.this,
                ResourceDescriptionActivity.class);
        intent.putExtra("resource_id", ResourceManager.getSharedInstance().getResourceMaterial().getId());
        startActivity(intent);
        finish();
    }

    /**
     * All three AlertDelegate methods funnel into showResourceUploadFailureAlert, passing null for
     * the command, titles or report they don't supply.
     */
    @Override
    public void singleButtonAlert(String title, String message, String buttonTitle) {
        showResourceUploadFailureAlert(null, title, message, buttonTitle, null, null, null);
    }

    @Override
    public void twoButtonAlert(String title, String message, String positiveButtonTitle, String negativeButtonTitle, Report report) {
        showResourceUploadFailureAlert(null, title, message, positiveButtonTitle, negativeButtonTitle, null, report);
    }

    @Override
    public void threeButtonAlert(String title, String message, String positiveButtonTitle, String negativeButtonTitle, Report report,
                                 String neutralButtonTitle, Command command) {
        showResourceUploadFailureAlert(command, title, message, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle, report);
    }

    /**
     * Positive finishes the screen, negative emails the given report through sendEmail, and
     * neutral runs the given command.
     */
    private void showResourceUploadFailureAlert(final Command command, String title, final String message, final String positiveButtonTitle,
                                                String negativeButtonTitle, String neutralButtonTitle, final Report report) {
        Common.createAlertDialog(ResourceProcessingActivity.this, title, message, positiveButtonTitle, new DialogInterface.OnClickListener() {

                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         finish();
                                     }
                                 }, negativeButtonTitle, new DialogInterface.OnClickListener() {

                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         sendEmail(report);
                                     }
                                 }, neutralButtonTitle,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        command.execute();
                    }
                }).show();
    }

    /**
     * Uses the media email content of the report; the chooser result comes back under
     * EMAIL_REQUEST_CODE, which only finishes the screen.
     */
    private void sendEmail(Report report) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"error-reports@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
        intent.putExtra(Intent.EXTRA_TEXT, report.getResourceMediaEmailContent());
        intent.setType("message/rfc822");

        // The result arrives whether or not a message was sent, so the screen leaves after the
        // chooser closes either way.
        startActivityForResult(Intent.createChooser(intent, "Choose an Email client :"), EMAIL_REQUEST_CODE);
    }

    /**
     * Uses the resource email content and EMAIL_REQUEST_CODE_RESOURCE, so returning from the
     * chooser runs handleDialogClick rather than a plain finish.
     */
    private void sendResourceReportEmail(Report report) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"error-reports@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
        intent.putExtra(Intent.EXTRA_TEXT, report.getResourceEmailContent());
        intent.setType("message/rfc822");

        startActivityForResult(Intent.createChooser(intent, "Choose an Email client :"), EMAIL_REQUEST_CODE_RESOURCE);
    }

    /**
     * Change the text elements of the dialog before we start the web service call.
     */
    private void changeResourceViewBeforeWebServiceCall() {

        // Private is checked before edit; with both flags true the title is
        // create_resource_and_assigning.
        int titleTextId;
        if (isPrivateSwitchChecked) {
            titleTextId = R.string.create_resource_and_assigning;
        } else if (inEditMode) {
            titleTextId = R.string.save_resource_text;
        } else {
            titleTextId = R.string.create_resource_text;
        }
        createResourceTitleTextView.setText(titleTextId);
        // Both buttons are made unclickable while the call runs; the success and failure views
        // turn the close button back on through changeCloseButtonVisibility.
        createResourceAssignEpisodeButton.setClickable(false);
        createResourceCloseButton.setClickable(false);

    }

    /**
     * Change the text elements of the dialog once we receive a response back from the webservice on the success of the call.
     */
    private void changeResourceViewAfterWebServiceSuccess() {
        // Change loading image,
        loadingIndicatorImage.setVisibility(View.GONE);
        // Put the correct text elements in the dialog,
        createResourceStandbyTextView.setVisibility(View.INVISIBLE);
        // The standby text is made INVISIBLE rather than GONE, so it still takes its space and the
        // layout keeps its shape.
        createResourceSuccessStatusTextView.setVisibility(View.VISIBLE);
        int titleTextId;
        if (isPrivateSwitchChecked) {
            titleTextId = R.string.resource_created_and_assigned_textview;
        } else if (inEditMode) {
            titleTextId = R.string.resource_saved_text;
        } else {
            titleTextId = R.string.resource_created_text;
        }
        createResourceTitleTextView.setText(titleTextId);
        // Change the visibility of the button elements,
        changeAssignEpisodeButtonVisibility(!isPrivateSwitchChecked);
        changeCloseButtonVisibility(true);
    }

    /**
     * Show the loading state of the dialog while the resource is being assigned to an episode.
     */
    private void changeResourceViewAfterSelectingEpisode() {
        // Used both when starting with an episode id and after the patient list returns one; it
        // hides the assign button and restarts the loading animation stopped by the create
        // handler.
        changeAssignEpisodeButtonVisibility(false);
        createResourceSuccessStatusTextView.setVisibility(View.GONE);
        loadingIndicatorImage.setVisibility(View.VISIBLE);
        createResourceStandbyTextView.setVisibility(View.VISIBLE);
        createResourceTitleTextView.setText(R.string.create_resource_assigning_resource);
        loadingAnimation.start();

    }

    /**
     * Change the text elements of the dialog once we receive a response back from the webservice on the success of re-assigning a created resource.
     */
    private void changeResourceViewAfterAssigningEpisode() {
        // Reached only when the episode post returns code 0.
        loadingAnimation.stop();

        loadingIndicatorImage.setVisibility(View.GONE);
        createResourceStandbyTextView.setVisibility(View.INVISIBLE);
        createResourceSuccessStatusTextView.setVisibility(View.VISIBLE);
        // A private create gets the created-and-assigned title; a plain assignment gets the
        // assigned title.
        createResourceTitleTextView.setText(isPrivateSwitchChecked ?
                R.string.resource_created_and_assigned_textview :
                R.string.resource_assigned_text);
        changeAssignEpisodeButtonVisibility(false);
        changeCloseButtonVisibility(true);
    }

    /**
     * Clickable state and visibility change together, so a hidden button never takes taps.
     */
    private void changeCloseButtonVisibility(boolean display) {
        createResourceCloseButton.setClickable(display);
        createResourceCloseButton.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
    }

    private void changeAssignEpisodeButtonVisibility(boolean display) {
        createResourceAssignEpisodeButton.setClickable(display);
        createResourceAssignEpisodeButton.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id, since both buttons share this listener.
        switch (v.getId()) {
            case R.id.create_resource_close_button:
                closeButtonClicked();
                break;
            case R.id.create_resource_assign_episode_button:
                assignToEpisodeButtonClicked();
                break;

            default:
                break;
        }

    }

    /**
     * A new resource with no episode id goes to the description page with RESULT_OK; an
     * assign-only run finishes at once.
     */
    private void closeButtonClicked() {
        if (!inEditMode) {
            if ((episodeId == null) || episodeId.isEmpty()) {
                setResult(RESULT_OK);
                showResourceDescriptionActivity();
            } else {
                finish();
            }
        } else {
            // Create and edit set RESULT_OK, so the library refreshes. The assign-only branch
            // finishes with whatever result is already set, which is RESULT_CANCELED by default.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The "resource" and "processing" extras are sent to the patient list, which replies under
     * REQUEST_CODE_PRIVATE_RESOURCE.
     */
    private void assignToEpisodeButtonClicked() {
        Intent intent = new Intent(ResourceProcessingActivity.this, PrivatePatientListActivity.class);
        intent.putExtra("resource", true);
        intent.putExtra("processing", true);
        startActivityForResult(intent, REQUEST_CODE_PRIVATE_RESOURCE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PRIVATE_RESOURCE:
                if (resultCode == RESULT_OK) {
                    // This local id hides the field, so the field keeps its launch value and
                    // closeButtonClicked still decides by that value.
                    String episodeId = data.getStringExtra("episode_id");
                    changeResourceViewAfterSelectingEpisode();
                    // Only RESULT_OK posts the resource; any other result leaves the success view
                    // and its buttons as they were.
                    postEpisodeResource(episodeId);
                }
                break;
            case EMAIL_REQUEST_CODE:
                finish();
                break;
            case EMAIL_REQUEST_CODE_RESOURCE:
                // Returning from the resource report email leads to the same exit as pressing OK
                // on the failure dialog.
                handleDialogClick();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the manager's current material in a new EpisodeResourceMaterial and posts it to the
     * given episode id.
     */
    private void postEpisodeResource(String episodeId) {
        EpisodeResourceMaterial episodeResourceMaterial = new EpisodeResourceMaterial();
        // The attached date is the current epoch time in milliseconds written as a decimal string.
        episodeResourceMaterial.setAttachedDate(String.valueOf(System.currentTimeMillis()));
        episodeResourceMaterial.setResourceMaterial(ResourceManager.getSharedInstance().getResourceMaterial());

        ResourceManager.getSharedInstance().postEpisodeResourceMaterial(episodeResourceMaterial, episodeId, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError e) {
                // Only 0 counts as success here and 400 shows the already-assigned alert; any
                // other code stops the loading and offers Close, since Back is disabled here.
                if (e.getErrorCode() == 0) {
                    changeResourceViewAfterAssigningEpisode();
                } else if (e.getErrorCode() == 400) {
                    loadingAnimation.stop();
                    loadingIndicatorImage.setVisibility(View.GONE);
                    Common.createAlertDialog(ResourceProcessingActivity.this, "",
                            getString(R.string.error_resource_assigned), getResources().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, null, null, null, null).show();
                } else {
                    // Only the close button is offered here; its handler decides where the screen
                    // goes next.
                    loadingAnimation.stop();
                    loadingIndicatorImage.setVisibility(View.GONE);
                    changeCloseButtonVisibility(true);
                }
            }
        });
    }
}
