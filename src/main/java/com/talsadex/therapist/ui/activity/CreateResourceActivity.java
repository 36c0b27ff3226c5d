/*
 * Builds a new resource material, or edits an existing one, in the single material held by
 * ResourceManager's shared instance. The user types a name and description and attaches one
 * content item (a recorded video, a picked PDF or a web link), plus an optional thumbnail, and may
 * mark the resource private for a patient. Each sub-screen is started through an
 * ActivityResultLauncher whose callback writes onto the shared material, starts that file's upload
 * at once, and then calls refreshViews, which redraws the form from the material alone. Upload
 * progress is tracked in ResourceManager under the keys "resourceMedia" and "resourceThumbnail".
 * The create button hands off to ResourceProcessingActivity, and onDestroy resets the shared
 * material, so nothing on this screen outlives it.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;
import com.talsadex.therapist.R;
import com.talsadex.therapist.command.PostResourceMediaCommand;
import com.talsadex.therapist.listener.ResourceMediaStatusListener;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.MediaTracker;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.VideoProcessingProgressDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.DateUtil;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * <p>
 * This is the class with business logic handling the creation to edit resource screen of the app.
 *
 */
public class CreateResourceActivity extends BaseActivity implements View.OnClickListener {

    private EditText resourceNameEditText;
    private EditText resourceDescriptionEditText;
    private Switch resourcePrivateSwitch;
    private Button videoButton;
    private Button pdfButton;
    private Button linkButton;
    private Button resourceCreateButton;
    private LinearLayout chooseContentLayout;
    private LinearLayout mediaLayout;
    private ImageView mediaImageButton;
    private ImageView mediaDeleteButton;
    private ImageView thumbnailImageButton;
    private TextView resourceMediaLabel;
    private TextView resourcePrivateSwitchLabel;
    /**
     * URI returned by the video screen. Its string form is stored as the material's local media
     * path and is also the path handed to the uploader.
     */
    private Uri videoUri;
    /**
     * Set to a fresh UUID each time the video screen opens. It is sent as the "video_tag" extra
     * and later stored as the video's media name. It stays empty until the first recording.
     */
    private String resourceMediaFileName = "";
    /**
     * Name of the picked PDF as reported by its content provider. It is set in the picker
     * callback, checked for ".pdf", and later used as the file name of the internal copy.
     */
    private String resourceMediaPdfFileName = "";
    private String resourceMediaPdfFilePath = "";
    /**
     * Latches after the first connectivity alert, so later offline upload failures in this
     * activity instance update only the tracked status and show no further dialogs.
     */
    private boolean connectivityAlertShown;

    private CustomProgressDialog progressDialog;
    private TextView createResourceInfoTextView;
    private TextView createResourceChooseContentTextview;
    private TextView  createResourceLabelName;
    private TextView  createResourceLabelDescription;
    private RelativeLayout relativeLayoutBase;
    private boolean isCroppingCompleted; // Flag to check whether video cropping has been completed or not.
    private boolean isCroppingCancelled = false; // Flag to check whether video cropping has been cancelled or not.
    /**
     * A new fragment is created by each showProgressDialog call. The field is null before the
     * first spinner, which is why both setProcessingProgress and hideProgressDialog check it.
     */
    private VideoProcessingProgressDialogFragment videoProcessingProgressDialogFragment;
    private EpisodeManager episodeManager;

    private LinearLayout createResourceVideoInstructionsLayout;
    private EditText resourceVideoInstructionsEditText;

    /**
     * Read from the intent only when extras are present. In that case it selects which stored
     * material is loaded into the shared ResourceManager slot.
     */
    private String resourceMaterialId;
    /**
     * Defaults to false when the intent has no extras or no "in_edit_mode" key. It decides the
     * title, the button label, the hidden private switch and how back navigation is handled.
     */
    private boolean inEditMode;

    // Tag of the video cropping progress dialog and request codes used by this screen.
    private static final String TAG = "Video_Crop_Progress_Dialog";
    private static final int REQUEST_CODE_RESOURCE_VIDEO = 0;
    private static final int REQUEST_CODE_PRIVATE_RESOURCE = 120;
    private static final int REQUEST_CODE_CHOOSE_PDF = 121;
    private static final int REQUEST_CODE_THUMBNAIL = 122;
    private static final int REQUEST_CODE_INSTRUCTIONS = 123;
    private static final int REQUEST_CODE_CHOOSE_AND_VIEW_PDF = 124;
    private static final int REQUEST_CODE_RESOURCE_PROCESSING = 125;

    /**
     * The camera and video request codes are passed to RuntimePermissionManager.checkPermissions.
     * onRequestPermissionsResult matches them so that, once the permissions are granted, the
     * capture that asked for them is resumed.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_resource);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // With extras, the material with the given id is loaded from the database into the shared
        // slot before any view reads it. Without extras, the screen works on whatever material
        // ResourceManager already holds.
        if(getIntent().getExtras() != null){
            inEditMode = getIntent().getBooleanExtra("in_edit_mode",false);
            resourceMaterialId = getIntent().getStringExtra("resource_id");
            ResourceManager.getSharedInstance().setResourceMaterial(ResourceManager.getSharedInstance().getResourceMaterialFromDatabaseById(resourceMaterialId));
        }

        // Used only when the private-patient result returns, to turn an episode id into its
        // patient id.
        this.episodeManager = new EpisodeManager(this);
        // The order matters: views must be found before fonts, spans, edit-mode data and the
        // button check touch them, because those steps dereference the view fields.
        setupViews();
        setFonts();
        createSpansForTextView();
        // Edit mode fills the form first, and setText fires the text watchers, which write trimmed
        // text back onto the material. Only after that is the material copied, and
        // isResourceModified is later asked about it on back navigation.
        if (inEditMode) {
            showEditModeData();
            ResourceManager.getSharedInstance().makeResourceMaterialCopy();
            actionBar.setTitle(getString(R.string.text_edit_resource));
        }
        // Runs in both modes, so the create button starts disabled until a name, a description and
        // some content are present.
        checkResourceCreateButtonState();

        // Set listener for video cropping.
        VideoActivity.setVideoProcessingListener(new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean isSuccess) {
                System.out.println("cropping completion");
                // Set even on failure. If cropping ends before the video result arrives,
                // showProgressSpinner then skips opening a dialog that nothing would close.
                isCroppingCompleted = true;
                hideProgressDialog();
                // On failure, the retake alert appears only when the user did not press cancel on
                // the progress dialog. In both the cancel and the error case, the captured file is
                // deleted and every media field is cleared, so the form goes back to the
                // choose-content buttons.
                if (!isSuccess) {
                    if (!isCroppingCancelled) {
                        // Show alert that asks user to retake video as video capture failed due to some error.
                        Common.createAlertDialog(CreateResourceActivity.this, "Alert",
                                "Please retake video", "Ok",
                                null, null, null,null, null).show();
                    }
                    // Cleared in both failure cases, so the next capture's failure is judged on
                    // its own.
                    isCroppingCancelled = false;
                    // As cropping wasn't successful delete the captured video.
                    deleteMediaFile(ResourceManager.getSharedInstance().getResourceMaterial().getMediaLocalPath());
                    clearResourceMaterialMediaData();
                    refreshViews();
                }
            }

            @Override
            public void onProgress(double progress) {
                // Progress arrives as a double and is truncated toward zero, so 42.9 is shown as
                // 42.
                setProcessingProgress(new Double(progress).intValue());
            }
        });
    }

    /*******************************************************************************************************************
     * Setup Methods                                                                                                   *
     *******************************************************************************************************************/

    /**
     * Sets font for all the TextViews, Buttons and EditText
     */
    private void setFonts(){
        // All TextViews, EditText and Buttons
        Fonts fonts = Fonts.getSharedFontsManager();
        // Every listed view gets font index 1 from the shared Fonts manager. This must run after
        // setupViews, or these fields are still null.
        fonts.setFont(this, createResourceInfoTextView, 1);
        fonts.setFont(this, resourcePrivateSwitch, 1);
        fonts.setFont(this, createResourceLabelName, 1);
        fonts.setFont(this, resourceNameEditText, 1);
        fonts.setFont(this, resourceDescriptionEditText, 1);
        fonts.setFont(this, createResourceLabelDescription, 1);
        fonts.setFont(this, createResourceChooseContentTextview, 1);
        fonts.setFont(this, resourceCreateButton, 1);
    }

    /**
     * Set span for different colours for TextView.
     */
    private void createSpansForTextView() {
        SpannableString str = new SpannableString(getResources().getString(R.string.create_resource_info));
        String string = getResources().getString(R.string.create_resource_info);
        // Colours the text from the first "No" up to one character before the first "can". For
        // example, "No video can" gives indexOf 0 and 9, so the span is [0, 8) and covers "No
        // video", leaving out the space. Both words must occur in the string, in that order and
        // with matching case, for the range to be valid.
        int start = string.indexOf("No");
        int end = string.indexOf("can");
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_orange_color)), start, end-1, 33);
        createResourceInfoTextView.setText(str);
    }

    /**
     * Constructs the UI elements for this screen.
     */
    private void setupViews() {
        resourcePrivateSwitch = findViewById(R.id.create_resource_switch_private);
        videoButton = findViewById(R.id.create_resource_button_video);
        pdfButton = findViewById(R.id.create_resource_button_pdf);
        linkButton = findViewById(R.id.create_resource_button_link);
        resourceCreateButton = findViewById(R.id.create_resource_button_create);
        chooseContentLayout = findViewById(R.id.create_resource_layout_choose_content);
        mediaLayout = findViewById(R.id.create_resource_layout_media);
        createResourceVideoInstructionsLayout = findViewById(R.id.create_resource_layout_video_instructions);
        resourceVideoInstructionsEditText =  findViewById(R.id.create_resource_edittext_resource_video_instructions);
        mediaImageButton = findViewById(R.id.create_resource_button_media);
        mediaDeleteButton = findViewById(R.id.create_resource_button_media_delete);
        thumbnailImageButton = findViewById(R.id.create_resource_button_thumbnail);
        resourceMediaLabel = findViewById(R.id.create_resource_media_label);
        resourcePrivateSwitchLabel = findViewById(R.id.create_resource_private_switch_label);
        createResourceInfoTextView = findViewById(R.id.create_resource_info);
        createResourceChooseContentTextview = findViewById(R.id.create_resource_choose_content_textview);
        createResourceLabelName = findViewById(R.id.create_resource_label_name);
        createResourceLabelDescription = findViewById(R.id.create_resource_label_description);
        resourceNameEditText = findViewById(R.id.create_resource_edittext_resource_name);
        resourceDescriptionEditText = findViewById(R.id.create_resource_edittext_resource_description);
        // The watchers copy each edit onto the shared material and re-evaluate the create button
        // on every change, including changes made by setText.
        resourceNameEditText.addTextChangedListener(nameTextwatcher);
        resourceDescriptionEditText.addTextChangedListener(descriptionTextwatcher);
        // Every clickable view routes through this activity's onClick, which switches on the view
        // id.
        resourcePrivateSwitch.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        pdfButton.setOnClickListener(this);
        linkButton.setOnClickListener(this);
        thumbnailImageButton.setOnClickListener(this);
        mediaDeleteButton.setOnClickListener(this);
        mediaImageButton.setOnClickListener(this);
        resourceCreateButton.setOnClickListener(this);
        // Clicking the instructions field opens a separate instructions editor. That editor's
        // result is written both into this field and into the material's video text.
        resourceVideoInstructionsEditText.setOnClickListener(this);
        relativeLayoutBase = findViewById(R.id.create_resource_base_layout);
        // A tap on the background layout only hides the soft keyboard.
        relativeLayoutBase.setOnClickListener(this);
    }

    /**
     * Takes an action based on which menu item is selected
     * @param item item selected from the menu
     * @return result of the superclass handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow mirrors onBackPressed. An edited resource that is still unchanged closes
        // directly, and every other case asks for confirmation first.
        if (item.getItemId() == android.R.id.home) {
            if(inEditMode){
                if(ResourceManager.getSharedInstance().isResourceModified()){
                    showBackPressedAlert();
                }else {
                    finish();
                }
            }else{
                showBackPressedAlert();
            }
        }
        // The superclass is still called for the home item, after the dialog is shown or finish is
        // requested, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a UI element is clicked in this screen.
     * @param v element's view
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.create_resource_button_create:
                createButtonClicked();
                break;
            case R.id.create_resource_button_video:
                // Recording is blocked while a video call room is ongoing. The alert offers to end
                // the call and then continues on to the recorder.
                if(VideoChatManager.getSharedInstance().getOnGoingRoom() == null){
                    videoButtonClicked();
                }else{
                    showVirtualVisitOngoingAlert(true, "");
                }
                break;
            case R.id.create_resource_button_pdf:
                pdfButtonClicked();
                break;
            case R.id.create_resource_button_link:
                linkButtonClicked();
                break;
            case R.id.create_resource_switch_private:
                makePrivateSwitchClicked();
                break;
            case R.id.create_resource_button_thumbnail:
                thumbnailButtonClicked();
                break;
            case R.id.create_resource_button_media_delete:
                mediaDeleteButtonClicked();
                break;
            case R.id.create_resource_button_media:
                mediaImageButtonClicked();
                break;

            case R.id.create_resource_edittext_resource_video_instructions:
                resourceVideoInstructionsClicked();
                break;
            case R.id.create_resource_base_layout:
                Common.hideKeyboard(this);
                break;
        }
    }

    /*******************************************************************************************************************
     * Video Button Methods                                                                                            *
     *******************************************************************************************************************/

    /**
     * Alert box when user is already in video call to confirm cancelling the call while user clicking thumbnail capture button or video call button.
     */
    private void showVirtualVisitOngoingAlert(Boolean videoButtonClick,String mediaUrl) {
        // videoButtonClick chooses what happens once the call has ended. true re-enters
        // videoButtonClicked, which runs the permission check again. false opens the thumbnail
        // screen for mediaUrl.
        Common.customAlertDialog(this, null, getString(R.string.virtual_visit_call_cancel_alert_message), "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The room may have ended while the dialog was open, so it is checked
                        // again here. If no room remains, the dialog simply closes and nothing
                        // launches.
                        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                            VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                            // The user's cancel is recorded and the room disconnected before the
                            // remote room is deleted.
                            VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);
                            dialog.dismiss();
                            progressDialog = CustomProgressDialog.init(CreateResourceActivity.this);
                            progressDialog.show();
                            // The remote room is deleted only when both the room and the episode
                            // id are known. Otherwise the spinner closes and no follow-up screen
                            // opens, so the user must tap again.
                            if (VideoChatManager.getSharedInstance().getRTCRoom() != null && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                    @Override
                                    public void onComplete(AppError error) {
                                        // The error is not examined, so the spinner closes, the
                                        // room is disconnected and the follow-up action runs
                                        // whatever deletion reported.
                                        progressDialog.dismiss();
                                        VideoChatManager.getSharedInstance().roomDisconnect();
                                        if(videoButtonClick){
                                            videoButtonClicked();
                                        }else {
                                            Intent thumbnailCaptureIntent = new Intent(CreateResourceActivity.this, ResourceThumbnailCaptureActivity.class);
                                            thumbnailCaptureIntent.putExtra("video_path",mediaUrl);
                                            thumbnailCaptureActivityResultLauncher.launch(thumbnailCaptureIntent);
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null,false).
                show();
    }

        /*******************************************************************************************************************
         * OnClick Methods                                                                                                 *
         *******************************************************************************************************************/

    /**
     * On click create action
     */
    private void createButtonClicked() {
        // When offline, only an alert is shown, nothing is launched and no fields are written.
        if(!Common.isConnectedToInternet(this)){
            Common.createAlertDialog(this, "No internet connection", "Internet is required to create resource", getResources().getString(R.string.label_ok), null, null, null, null, null).show();
        }else {
            // Writes the untrimmed field text, replacing the trimmed values the watchers stored,
            // just before processing starts.
            setTitleAndDescriptionDataToResourceObject();
            Intent resourceIntent = new Intent(this, ResourceProcessingActivity.class);
            resourceIntent.putExtra("in_edit_mode", inEditMode);
            // Only the edit mode and the private switch state travel as extras. Whatever code the
            // processing screen returns finishes this screen through
            // resourceProcessingActivityResultLauncher.
            resourceIntent.putExtra("shouldStartPrivateResource", resourcePrivateSwitch.isChecked());
            resourceProcessingActivityResultLauncher.launch(resourceIntent);
        }
    }

    /**
     * Set Resource name and description data into resource object.
     */
    private void setTitleAndDescriptionDataToResourceObject(){
        ResourceManager.getSharedInstance().getResourceMaterial().setName(resourceNameEditText.getText().toString());
        ResourceManager.getSharedInstance().getResourceMaterial().setTitle(resourceDescriptionEditText.getText().toString());
    }

    private void resourceVideoInstructionsClicked(){
        // The current field text is passed, so the editor opens with it. The result is handled by
        // codeInstructionsActivityResultLauncher.
        Intent instructionsIntent = new Intent(this, ExerciseInstructionsActivity.class);
        instructionsIntent.putExtra("isInstructions",true);
        instructionsIntent.putExtra("resourceVideoInstructionsText",true);
        instructionsIntent.putExtra("instructionsText",resourceVideoInstructionsEditText.getText().toString());
        codeInstructionsActivityResultLauncher.launch(instructionsIntent);
    }

    private void mediaImageButtonClicked() {
        // Opens the attached content for preview. The local path wins over the remote URL, so a
        // freshly recorded or copied file plays before its upload finishes. When both are empty,
        // or the type is EMPTY, nothing happens.
        ResourceMaterial resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterial();
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
        switch(mediaType) {
            case VIDEO:
                if (resourceMaterial.getMediaLocalPath() != null && !resourceMaterial.getMediaLocalPath().isEmpty()) {
                    playVideo(resourceMaterial.getMediaName(), resourceMaterial.getMediaLocalPath());
                } else if (resourceMaterial.getMediaUrl() != null && !resourceMaterial.getMediaUrl().isEmpty()) {
                    playVideo(resourceMaterial.getMediaName(), resourceMaterial.getMediaUrl());
                }
                break;
            case PDF:
                if (resourceMaterial.getMediaLocalPath() != null && !resourceMaterial.getMediaLocalPath().isEmpty()) {
                    openPDFFile(resourceMaterial.getMediaLocalPath(), Common.extractStillName(resourceMaterial.getMediaLocalPath()));
                } else if (resourceMaterial.getMediaUrl() != null && !resourceMaterial.getMediaUrl().isEmpty()) {
                    // A remote PDF's stored URL is rewritten by ThumbnailUrlGenerator and prefixed
                    // with "https:". It is then downloaded by openPDFFile before it can be viewed.
                    openPDFFile("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getMediaUrl()), Common.extractStillNameFromUrl(resourceMaterial.getMediaUrl()));
                }
                break;
            case WEBPAGE:
                if(resourceMaterial.getUrl()!= null && !resourceMaterial.getUrl().isEmpty()){
                    Intent intent = new Intent(this, ResourceWebViewActivity.class);
                    intent.putExtra("resource_url",resourceMaterial.getUrl());
                    intent.putExtra("viewWebLink",true);
                    startActivity(intent);
                }
                break;
        }
    }

    private void openPDFFile(String pdfFilepath,String fileName) {
        // A non-local path is downloaded first. The name handed to the download is the part before
        // the first ".pdf", so "guide.pdf" gives "guide" and a name without ".pdf" is used whole.
        // The listener receives the local file name and opens it.
        if (!Common.checkIfLocalFile(pdfFilepath)) {
            ResourceManager.getSharedInstance().fetchPdfFileUrl(pdfFilepath, fileName.split("\\.pdf")[0], new ResourceManager.ResourceManagerFileDownloadListener() {
                @Override
                public void onCompletion(String localPdfFileName) {
                    loadPDFInExternalApp(localPdfFileName,false);
                }
            });
        } else {
            loadPDFInExternalApp(pdfFilepath,false);
        }
    }

    /**
     * If a shared document is clicked, this method loads it in an app that can handle it, if that app is present.
     *
     * @param filePath download file path.
     * @param isPdfSelection true in case of pdf selection activity to allow user to confirm PDF file selection.
     */
    private void loadPDFInExternalApp(String filePath, boolean isPdfSelection) {
        Uri path;
        if (filePath.startsWith("content://")) {
            path = Uri.parse(filePath);
        } else {
            File file = new File(filePath);
            path = FileProvider.getUriForFile(getApplicationContext(), "com.talsadex.alignessentials.provider", file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack. The read grant lets the viewer open
        // the URI without holding storage permission of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent i = Intent.createChooser(intent, "Open File");
        try {
            // In the selection flow the chooser is launched for a result, so returning from the
            // viewer leads to the save confirmation. When only viewing, it is started plainly.
            if(isPdfSelection){
                chooseViewPdfActivityResultLauncher.launch(i);
            }else {
                startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No PDF Viewer Application Found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On click action for thumbnail
     */
    private void thumbnailButtonClicked() {
        ResourceMaterial resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterial();
        // WEBPAGE, PDF and EMPTY resources take a photo with the camera. VIDEO resources pick a
        // frame from the video, using the local file first and the remote URL otherwise.
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
        switch(mediaType) {
            case WEBPAGE:
            case PDF:
            case EMPTY:
                captureThumbnail();
                break;
            case VIDEO:
                if (resourceMaterial.getMediaLocalPath() != null && !resourceMaterial.getMediaLocalPath().isEmpty()) {
                    showThumbnailCaptureScreen(resourceMaterial.getMediaLocalPath());
                } else if (resourceMaterial.getMediaUrl() != null && !resourceMaterial.getMediaUrl().isEmpty()) {
                    // For a remote video, "https:" is prefixed to the stored URL, and the result
                    // is passed through Common.getRedirectQueryParamUrl before the frame picker
                    // receives it.
                    showThumbnailCaptureScreen(Common.getRedirectQueryParamUrl("https:" + resourceMaterial.getMediaUrl()));
                }
                break;
        }
    }

    /**
     * Start activity to capture thumbnail for video
     */
    private void showThumbnailCaptureScreen(String videoPath) {
        // Same call guard as for recording. When a room is ongoing, the alert opens this screen
        // after the call ends.
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null) {
            Intent thumbnailCaptureIntent = new Intent(this, ResourceThumbnailCaptureActivity.class);
            thumbnailCaptureIntent.putExtra("video_path", videoPath);
            thumbnailCaptureActivityResultLauncher.launch(thumbnailCaptureIntent);
        } else {
            showVirtualVisitOngoingAlert(false, videoPath);
        }
    }

    /**
     * Start activity to capture image
     */
    private void captureThumbnail() {
        RuntimePermissionManager runtimePermissionManager = RuntimePermissionManager.getInstance();
        // If the camera permissions are already held, the camera opens now. Otherwise
        // onRequestPermissionsResult opens it once the request with this code is granted in full.
        runtimePermissionManager.checkPermissions(this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        if(runtimePermissionManager.hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS)){
            showImageCaptureScreen();
        }
    }

    /**
     * On click action for picking video
     */
    private void videoButtonClicked() {
        RuntimePermissionManager runtimePermissionManager = RuntimePermissionManager.getInstance();
        // Same pattern as captureThumbnail, with the video permissions and
        // VIDEO_PERMISSION_REQUEST_CODE. It resumes in showVideoCaptureScreen.
        runtimePermissionManager.checkPermissions(this, Constants.VIDEO_PERMISSIONS, Constants.VIDEO_PERMISSION_NAMES, VIDEO_PERMISSION_REQUEST_CODE);
        if(runtimePermissionManager.hasGrantedPermissions(this, Constants.VIDEO_PERMISSIONS)){
            showVideoCaptureScreen();
        }
    }

    /**
     * On click action for picking pdf file
     */
    private void pdfButtonClicked() {
        // The picker is filtered by the PDF MIME type and wrapped in a chooser. Its result is
        // handled by choosePdfActivityResultLauncher, which checks the reported name again.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        choosePdfActivityResultLauncher.launch(Intent.createChooser(intent, getResources().getString(R.string.label_choose_pdf)));
    }

    /**
     * On click action for entering web link
     */
    private void linkButtonClicked() {
        // The result callback reads no extras. On RESULT_OK it only redraws the form from the
        // shared material.
        Intent intent = new Intent(CreateResourceActivity.this, EnterWebLinkActivity.class);
        webLinkActivityResultLauncher.launch(intent);
    }

    /**
     * On click action of private to assign resource material to patient
     */
    private void makePrivateSwitchClicked() {
        // A CompoundButton toggles before its click listener runs, so isChecked is already the new
        // state. Turning the switch on defers patient, episode, texts and flag to the patient-list
        // result. Turning it off clears patient and episode and restores the Create label, but
        // keeps any name or description filled in earlier.
        if (resourcePrivateSwitch.isChecked()) {
            showPrivateResourcePatientListActivity();
        } else {
            ResourceManager.getSharedInstance().getResourceMaterial().setPatientId(null);
            ResourceManager.getSharedInstance().setEpisodeId(null);
            resourceCreateButton.setText(R.string.label_create);
            updatePrivateResourceFlag(false);
        }
    }

    /**
     * Update private flag of resource
     */
    private void updatePrivateResourceFlag(boolean privateFlag) {
        ResourceManager.getSharedInstance().getResourceMaterial().setPrivateFlag(privateFlag);
    }

    /**
     * Call patient list activity for assigning resource
     */
    private void showPrivateResourcePatientListActivity() {
        Intent patientListIntent = new Intent(CreateResourceActivity.this, PrivatePatientListActivity.class);
        patientListIntent.putExtra("resource", true);
        privateResourceActivityResultLauncher.launch(patientListIntent);
    }

    /**
     * Generate uuid for video tag
     * @return uuid string
     */
    private String generateUUID() {
        // Returns a random UUID as a 36-character string with hyphens, so each recording gets a
        // distinct tag and media name.
        return UUID.randomUUID().toString();
    }

    /**
     * Shows progress spinner if the cropping of any video captured has not been completed.
     */
    private void showProgressSpinner() {
        if (!isCroppingCompleted) {
            showProgressDialog();
        }
    }

    /**
     * Show progress dialog fragment for cropping progress.
     */
    private void showProgressDialog() {
        // The field always points at the latest fragment, so older dialogs no longer receive
        // progress or dismissal.
        videoProcessingProgressDialogFragment = new VideoProcessingProgressDialogFragment();
        videoProcessingProgressDialogFragment.setVideoProcessingProgressListener(new VideoProcessingProgressDialogFragment.VideoProcessingProgressListener() {
            @Override
            public void onDialogCancelled() {
                // Marks cropping as cancelled, so that if onCompletion later reports failure the
                // retake alert is skipped while the captured file is still cleaned up.
                isCroppingCompleted = false;
                isCroppingCancelled = true;
                // Stop video cropping if cancel button is pressed.
                VideoProcessingHelper.stopCropping();
            }

        });
        // Shown through the support fragment manager under TAG.
        videoProcessingProgressDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Set the progress percentage on progress dialog fragment.
     * @param progress
     */
    private void setProcessingProgress(int progress){
        // Progress can arrive before any spinner exists, for example when no dialog has been shown
        // yet, so a null fragment is simply skipped.
        if(videoProcessingProgressDialogFragment!=null) {
            videoProcessingProgressDialogFragment.setProgress(progress);
        }
    }

    /**
     * Hide the progress dialog fragment.
     */
    private void hideProgressDialog(){
        // The fragment is dismissed but the field is not cleared, so a later progress update
        // reaches that same fragment.
        if(videoProcessingProgressDialogFragment != null){
            videoProcessingProgressDialogFragment.dismiss();
        }
    }

    // Dialog asking the user to select a PDF file.
    private void showSelectPDFAlert() {
        // Shown when the picker returns no URI, or a name that is null or lacks ".pdf". Nothing is
        // stored on the material.
        Common.createAlertDialog(this, "", getString(R.string.select_pdf), null, null, null, null,"Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // Dialog to allow user to confirm PDF file selection.
    private void showConfirmationAlert() {
        // Yes copies the picked file into internal storage and uploads it. No leaves it
        // unattached, although the picked name and path stay in their fields until the next pick.
        Common.createAlertDialog(this, "", getResources().getString(R.string.save_pdf_confirmation), "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePDFLocally();
                        dialog.dismiss();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null).show();
    }

    /**
     * Save selected PDF file to internal storage.
     */
    private void savePDFLocally() {
        // The destination folder under the internal files directory is created on demand. The
        // result of mkdirs is not read, so a failure surfaces as an IOException when the output
        // stream opens, and the catch below handles it.
        File folder = new File(this.getFilesDir().toString() + "/IHH/Therapist/Media/Resource/PDF");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The copy keeps the provider-reported name, so picking a file with the same name again
        // overwrites the earlier copy.
        String destPath = getFilesDir().toString() + "/IHH/Therapist/Media/Resource/PDF/" + resourceMediaPdfFileName;
        InputStream inputStream = null;
        try {
            File destFile = new File(destPath);
            String folderCanonicalPath = folder.getCanonicalPath();
            // The PDF name comes from the content provider, not from this app. Comparing canonical
            // paths keeps a name containing ".." or separators from resolving outside the PDF
            // folder. Such a name throws, the catch below reports it to the user, and nothing is
            // attached or uploaded.
            if (!destFile.getCanonicalPath().startsWith(folderCanonicalPath + File.separator)) {
                throw new IOException("Invalid PDF file name: " + resourceMediaPdfFileName);
            }
            // The source is either the picker's content URI string or a plain file path.
            if (resourceMediaPdfFilePath.startsWith("content://")) {
                inputStream = getContentResolver().openInputStream(Uri.parse(resourceMediaPdfFilePath));
            } else {
                inputStream = new FileInputStream(new File(resourceMediaPdfFilePath));
            }
            OutputStream outputStream = new FileOutputStream(destFile);
            // The material is updated and the upload started only after Common.copy returns. An
            // IOException from any earlier step skips all three and shows the toast.
            Common.copy(inputStream, outputStream);

            // Records the PDF type, the file name and the internal path, and passes false for
            // aspect fill, which the PDF case does not store.
            updateResourceMaterialMediaType(ResourceManager.MediaType.PDF, resourceMediaPdfFileName, destPath, false);
            refreshViews();
            // The internal copy is uploaded, not the source URI.
            uploadMedia("resourceMedia", destPath, false, "application/pdf");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to save the selected PDF file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload Resource media and thumbnail
     * @param mediaKey media key i.e; resourceMedia or resourceThumbnail
     * @param mediaPath media path
     * @param isThumbnail is thumbnail upload or resource media upload
     * @param mediaType media type for resource media
     */
    private void uploadMedia(String mediaKey, String mediaPath, boolean isThumbnail, String mediaType) {
        // Guards against duplicate uploads per key. A COMPLETED or IN_PROGRESS status posts
        // nothing, and any other status posts. For example, a new video can upload after a delete
        // because mediaDeleteButtonClicked resets "resourceMedia" to NOT_STARTED first.
        if (ResourceManager.getSharedInstance().getMediaStatus(mediaKey) != MediaTracker.MediaUploadStatus.COMPLETED &&
                ResourceManager.getSharedInstance().getMediaStatus(mediaKey) != MediaTracker.MediaUploadStatus.IN_PROGRESS) {
            // Marked IN_PROGRESS before posting, so a second call made while the request runs is
            // ignored. It is stored with code -1 and no command.
            ResourceManager.getSharedInstance().trackMediaStatus(mediaKey, -1, MediaTracker.MediaUploadStatus.IN_PROGRESS,null);
            if (isThumbnail){
                postResourceThumbnail(mediaPath);
            } else {
                postResourceMedia(mediaPath, mediaType);
            }
        }
    }

    /**
     * Set resource data for allowing user to assign created resource to patient.
     * @param firstName patient first name
     * @param lastName patient last name
     */
    private void setPrivateResourceData(String firstName,String lastName){
        // The name becomes first + " " + last + " - (" + today in PRIVATE_EXERCISE_DATE_FORMAT +
        // ")". The description becomes the private_resource_for string + " " + first + " " + last.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.PRIVATE_EXERCISE_DATE_FORMAT, Locale.getDefault());
        // setChecked from code does not fire the OnClickListener, so makePrivateSwitchClicked is
        // not entered again.
        resourcePrivateSwitch.setChecked(true);
        resourceCreateButton.setText(R.string.resource_create_and_assign);
        // Overwrites whatever the user typed. The text watchers then copy the trimmed values onto
        // the material.
        resourceNameEditText.setText(firstName+" "+lastName+" - ("+format.format(calendar.getTime())+")");
        resourceDescriptionEditText.setText(getResources().getString(R.string.private_resource_for)+" "+firstName+" "+lastName);
        // The private flag is set only after a patient has been chosen. The patient and episode
        // are already on the material from the result callback.
        updatePrivateResourceFlag(true);
        checkResourceCreateButtonState();
    }

    /*******************************************************************************************************************
     * Activity Result Launchers                                                                                       *
     *******************************************************************************************************************/

    ActivityResultLauncher<Intent> resourceVideoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    showProgressSpinner();
                    // On RESULT_OK, the spinner opens unless cropping has already finished. The
                    // returned URI becomes the local media path and the UUID from
                    // showVideoCaptureScreen becomes the media name. Aspect fill is the negation
                    // of the "isAspectFit" extra, so a missing extra means true. The upload starts
                    // right away, while cropping may still be running. Any other result code
                    // changes nothing.
                    videoUri = result.getData().getData();
                    boolean isAspectFill = !result.getData().getBooleanExtra("isAspectFit", false);
                    boolean isCaptured = result.getData().getBooleanExtra("isCaptured", false);
                    ResourceManager.getSharedInstance().setVideoCaptured(isCaptured);
                    updateResourceMaterialMediaType(ResourceManager.MediaType.VIDEO, resourceMediaFileName, videoUri.toString(), isAspectFill);
                    refreshViews();
                    Log.d("Video Uri", videoUri.toString());

                    uploadMedia("resourceMedia", videoUri.toString(), false, "video/mp4");
                }
            });

    /**
     * Every launcher is registered in a field initializer, so registration happens while the
     * activity is constructed, before onCreate, as the Activity Result API requires. This one only
     * redraws on RESULT_OK.
     */
    ActivityResultLauncher<Intent> webLinkActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    refreshViews();
                }
            });

    ActivityResultLauncher<Intent> choosePdfActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                   // Needs RESULT_OK and a non-null intent. A null intent does nothing at all,
                   // while a missing URI or a name without ".pdf" shows the select alert. The
                   // check is case-sensitive and matches anywhere in the name, so "Report.PDF" is
                   // rejected. A name that passes is first opened in a viewer so the user can
                   // check it.
                   if (result.getData() != null){
                        // Handle Data
                       if (result.getData().getData() != null) {
                           resourceMediaPdfFilePath = result.getData().getData().toString();
                           resourceMediaPdfFileName = Common.getFileNameFromUri(getApplicationContext(), result.getData().getData());
                           if (resourceMediaPdfFileName != null && resourceMediaPdfFileName.contains(".pdf")) {
                               loadPDFInExternalApp(resourceMediaPdfFilePath, true);
                           } else {
                               showSelectPDFAlert();
                           }
                       } else {
                           showSelectPDFAlert();
                       }
                   }
                }
            });

    ActivityResultLauncher<Intent> chooseViewPdfActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Whatever code the viewer returns, including cancel, the save confirmation
                // follows.
                showConfirmationAlert();
            });

    ActivityResultLauncher<Intent> codeInstructionsActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Any result code is accepted when data is present. The "instructions" extra is
                // written both to the field and to the material's video text.
                if (result.getData() != null){
                    resourceVideoInstructionsEditText.setText(result.getData().getStringExtra("instructions"));
                    ResourceManager.getSharedInstance().getResourceMaterial().setVideoText(result.getData().getStringExtra("instructions"));
                }
            });

    ActivityResultLauncher<Intent> resourceProcessingActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Passes ResourceProcessingActivity's result code on to this screen's caller and
                // closes this screen for every outcome, including cancel. onDestroy then resets
                // the shared material.
                setResult(result.getResultCode());
                finish();
            });

    ActivityResultLauncher<Intent> privateResourceActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The patient id comes from the locally stored episode for the returned
                        // id, not from an extra. The first and last name extras only feed the
                        // auto-filled texts.
                        String episodeId = result.getData().getStringExtra("episode_id");
                        String patientId = episodeManager.getEpisodeFromDatabaseById(episodeId).getPatient().getId();
                        ResourceManager.getSharedInstance().getResourceMaterial().setPatientId(patientId);
                        ResourceManager.getSharedInstance().setEpisodeId(episodeId);
                        String patientFirstName = result.getData().getStringExtra("patient_first_name");
                        String patientLastName = result.getData().getStringExtra("patient_last_name");
                        setPrivateResourceData(patientFirstName,patientLastName);
                    } else if (result.getResultCode() == Activity.RESULT_CANCELED){
                        // A cancelled pick turns the switch back off. Patient and episode stay as
                        // they were, which is unset after a fresh toggle.
                        resourcePrivateSwitch.setChecked(false);
                    }
                }
            });

    ActivityResultLauncher<Intent> thumbnailCaptureActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The previous thumbnail's file, status and fields are cleared first, which
                    // resets "resourceThumbnail" to NOT_STARTED so uploadMedia posts the new
                    // image. The URI string is kept as the local path that loadThumbnailProperties
                    // displays. Both the camera screen and the frame picker return here.
                    Uri resultUri = result.getData().getData();
                    thumbnailDeleteButtonClicked();
                    ResourceManager.getSharedInstance().getResourceMaterial().setThumbnail(Common.extractStillName(resultUri.toString()));
                    ResourceManager.getSharedInstance().getResourceMaterial().setThumbnailLocalPath(resultUri.toString());
                    uploadMedia("resourceThumbnail", resultUri.toString(), true, "image/png");
                    refreshViews();
                }
            });

    private void showImageCaptureScreen(){
        // Shares the thumbnail launcher with the video-frame screen, so either screen must return
        // the image URI as result data.
        Intent thumbnailCaptureIntent = new Intent(this, CameraActivity.class);
        thumbnailCaptureIntent.putExtra("exercise_header_thumbnail_flag", true);
        thumbnailCaptureIntent.putExtra("directory", "/IHH/Therapist/Media/Resource/thumbnail");
        thumbnailCaptureIntent.putExtra("is_resource_thumbnail_clicked",true);
        thumbnailCaptureActivityResultLauncher.launch(thumbnailCaptureIntent);
    }

    private void showVideoCaptureScreen(){
        // A new UUID is made and the cropping flag reset before every launch. The UUID is both
        // sent as "video_tag" and kept for naming the media when the result returns.
        resourceMediaFileName = generateUUID();
        isCroppingCompleted = false;
        Intent videoActivityIntent = new Intent(CreateResourceActivity.this, VideoActivity.class);
        videoActivityIntent.putExtra("video_tag", resourceMediaFileName);
        videoActivityIntent.putExtra("vidoe_directory", "/IHH/Therapist/Media/Resource/video");
        resourceVideoActivityResultLauncher.launch(videoActivityIntent);
    }

    /*******************************************************************************************************************
     * TextWatcher                                                                                                     *
     *******************************************************************************************************************/

    /**
     * Text watcher for resource name edit text
     */
    TextWatcher nameTextwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stores trimmed text, so "  Ab " is saved as "Ab". The button check reads the
            // untrimmed field, so a name of only spaces still counts as filled.
            ResourceManager.getSharedInstance().getResourceMaterial().setName(resourceNameEditText.getText().toString().trim());
            checkResourceCreateButtonState();
        }
    };

    /**
     * Text watcher for resource description edit text
     */
    TextWatcher descriptionTextwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The description field is stored as the material's title, trimmed in the same way as
            // the name.
            ResourceManager.getSharedInstance().getResourceMaterial().setTitle(resourceDescriptionEditText.getText().toString().trim());
            checkResourceCreateButtonState();
        }
    };

    /**
     * Refresh UI when resource data changed
     */
    private void refreshViews() {
        // Redraws from the shared material alone. It first hides the instructions layout and shows
        // the media row, and the per-type loader then reveals what applies. EMPTY switches back to
        // the choose-content buttons.
        ResourceMaterial resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterial();
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
        createResourceVideoInstructionsLayout.setVisibility(View.GONE);
        checkResourceCreateButtonState();
        toggleMediaLayout(true);
        // The thumbnail is drawn for every type, including EMPTY.
        loadThumbnailProperties();
        switch (mediaType) {
            case VIDEO:
                loadMediaVideoProperties(resourceMaterial.getVideoText());
                break;
            case PDF:
                loadMediaPDFProperties();
                break;
            case WEBPAGE:
                loadMediaWebPageProperties();
                break;
            case EMPTY:
                toggleMediaLayout(false);
                break;
        }
    }

    /**
     * Update resource media data to resource object
     * @param mediaType media type for resource
     * @param mediaFileName media file name
     * @param mediaPath media path
     * @param isAspectFill is video aspect filled
     */
    private void updateResourceMaterialMediaType(ResourceManager.MediaType mediaType, String mediaFileName, String mediaPath, boolean isAspectFill) {
        // Only VIDEO and PDF are handled, and any other type changes nothing. VIDEO sets the media
        // name and aspect fill. PDF sets both the media name and the file name to the same value.
        switch (mediaType) {
            case VIDEO:
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaType("video/mp4");
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaName(mediaFileName);
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaLocalPath(mediaPath);
                ResourceManager.getSharedInstance().getResourceMaterial().setVideoAspectFill(isAspectFill);
                break;
            case PDF:
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaType("application/pdf");
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaFileName(mediaFileName);
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaLocalPath(mediaPath);
                ResourceManager.getSharedInstance().getResourceMaterial().setMediaName(mediaFileName);
                break;
        }
    }

    /**
     * On media delete button click
     */
    private void mediaDeleteButtonClicked() {
        ResourceMaterial resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterial();
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
        // The status is reset before anything else, so the next attachment passes uploadMedia's
        // duplicate guard.
        ResourceManager.getSharedInstance().trackMediaStatus("resourceMedia", -1, MediaTracker.MediaUploadStatus.NOT_STARTED,null);
        // The local file is deleted before the fields are cleared, because clearing empties the
        // stored path.
        deleteMediaFile(ResourceManager.getSharedInstance().getResourceMaterial().getMediaLocalPath());
        if (mediaType.equals(ResourceManager.MediaType.VIDEO)) {
            createResourceVideoInstructionsLayout.setVisibility(View.GONE);
        }
        // The instructions field is emptied for every type, not only video.
        resourceVideoInstructionsEditText.setText("");
        clearResourceMaterialMediaData();
        refreshViews();
    }

    private void clearResourceMaterialMediaData(){
        // Also blanks the web URL, so a link is removed the same way as a file. Thumbnail fields
        // are left alone. Afterwards isValidResource returns false, because both the URL and the
        // media type are empty.
        ResourceManager.getSharedInstance().getResourceMaterial().setUrl("");
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaType("");
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaName("");
        ResourceManager.getSharedInstance().getResourceMaterial().setVideoText("");
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaUrl("");
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaFileName("");
        ResourceManager.getSharedInstance().getResourceMaterial().setVideoAspectFill(false);
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaLocalPath("");
    }

    /**
     * On thumbnail delete button click
     */
    private void thumbnailDeleteButtonClicked() {
        // Called only from the thumbnail result, before a new image is stored. It resets the
        // status, deletes the old local file and blanks the name, the local path and the remote
        // URL.
        ResourceManager.getSharedInstance().trackMediaStatus("resourceThumbnail", -1, MediaTracker.MediaUploadStatus.NOT_STARTED,null);
        deleteMediaFile(ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailLocalPath());
        ResourceManager.getSharedInstance().getResourceMaterial().setThumbnail("");
        ResourceManager.getSharedInstance().getResourceMaterial().setThumbnailLocalPath("");
        ResourceManager.getSharedInstance().getResourceMaterial().setThumbnailUrl("");
    }

    /**
     * Delete file from path
     * @param mediaPath media path for media file
     */
    private void deleteMediaFile(String mediaPath){
        // A null path is skipped. An empty string is passed on to Common.deleteMediaFile
        // unchanged.
        if(mediaPath != null) {
            Common.deleteMediaFile(this, mediaPath);
        }
    }

    /**
     * Show resource data if creating resource in edit mode
     */
    private void showEditModeData(){
        // setText fires the watchers, which store trimmed copies and re-check the button.
        resourceNameEditText.setText(ResourceManager.getSharedInstance().getResourceMaterial().getName());
        resourceDescriptionEditText.setText(ResourceManager.getSharedInstance().getResourceMaterial().getTitle());
        // Privacy cannot be changed while editing, so the switch is hidden. A static label appears
        // only when the resource is already private.
        resourcePrivateSwitch.setVisibility(View.GONE);
        if(ResourceManager.getSharedInstance().getResourceMaterial().isPrivateFlag()){
            resourcePrivateSwitchLabel.setVisibility(View.VISIBLE);
        }
        resourceCreateButton.setText(R.string.label_save);
        refreshViews();
    }

    /**
     * Show media layout if resource media or webpage added
     * @param show boolean value for showing or hiding media layout
     */
    private void toggleMediaLayout(boolean show) {
        // The choose-content controls and the media row are mutually exclusive: true shows the
        // media row and hides the buttons and their prompt.
        chooseContentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        createResourceChooseContentTextview.setVisibility(show ? View.GONE : View.VISIBLE);
        mediaLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Load webpage properties on UI like image and label
     */
    private void loadMediaWebPageProperties() {
        mediaImageButton.setImageResource(R.drawable.resource_webpage_icon);
        mediaDeleteButton.setVisibility(View.VISIBLE);
        resourceMediaLabel.setText(R.string.label_link);
    }

    /**
     * Load video only properties on UI like image and label
     */
    private void loadMediaVideoProperties(String videoText) {
        // Only video shows the instructions layout. refreshViews hides it again for every other
        // type.
        createResourceVideoInstructionsLayout.setVisibility(View.VISIBLE);
        mediaImageButton.setImageResource(R.drawable.resource_video_icon);
        mediaDeleteButton.setVisibility(View.VISIBLE);
        resourceMediaLabel.setText(R.string.label_video);
        // This field has no text watcher, so setting the text here leaves the material unchanged.
        resourceVideoInstructionsEditText.setText(videoText);
    }

    /**
     * Load pdf only properties on UI like image and label
     */
    private void loadMediaPDFProperties() {
        mediaImageButton.setImageResource(R.drawable.resource_pdf_icon);
        mediaDeleteButton.setVisibility(View.VISIBLE);
        resourceMediaLabel.setText(R.string.label_pdf);
    }

    /**
     * Load thumbnail image on UI
     */
    private void loadThumbnailProperties() {
        // The local path is checked first, then the remote thumbnail URL, which is loaded with a
        // placeholder and fitted to the view, and finally the placeholder alone.
        if (ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailLocalPath() != null && !ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailLocalPath().isEmpty() ) {
            thumbnailImageButton.setImageURI(Uri.parse(ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailLocalPath()));
        } else if (ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailUrl() != null && !ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailUrl().isEmpty()) {
            Common.getImageLoader(this).load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailUrl())).fit().placeholder(R.drawable.resource_thumbnail_placeholder)  .into(thumbnailImageButton);
        } else {
            thumbnailImageButton.setImageResource(R.drawable.resource_thumbnail_placeholder);
        }
    }

    /**
     * Start view video activity for playing video
     */
    private void playVideo(String messageId, String videoPath) {
        // The media name is sent as "messageId". The path may be a local file or a remote URL.
        Intent intent = new Intent(this, ViewVideoActivity.class);
        intent.putExtra("video", videoPath);
        intent.putExtra("messageId", messageId);
        startActivity(intent);
    }

    /**
     * Enable / disable resource create button
     */
    private void checkResourceCreateButtonState() {
        // Runs after every text change, redraw and private-data fill, so the button always
        // reflects isValidResource.
        resourceCreateButton.setEnabled(isValidResource());
    }

    /**
     * Upload resource media (video or pdf) and track its upload status
     * @param mediaPath media path
     * @param mediaType media type for uploading media
     */
    private void postResourceMedia(String mediaPath, String mediaType) {
       // Maps the response for "resourceMedia". Code 0 gives COMPLETED. A cancel gives NOT_STARTED
       // with no command. -101 gives NO_NETWORK and the one-time alert. Any other code gives
       // FAILED and keeps that code. Every status except cancel carries a PostResourceMediaCommand
       // with the same MIME type. error is read without a null check.
       ResourceManager.getSharedInstance().postResourceMedia(mediaPath, mediaType, new WebServiceListener() {
            @Override
            public void onComplete(Object response, AppError error) {
                if (error.getErrorCode() == 0) {
                    ResourceManager.getSharedInstance().trackMediaStatus("resourceMedia", error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceMedia"), false, mediaType));
                } else if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED){
                    ResourceManager.getSharedInstance().trackMediaStatus("resourceMedia", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
                } else if (error.getErrorCode() == -101) {
                    ResourceManager.getSharedInstance().trackMediaStatus("resourceMedia", -1, MediaTracker.MediaUploadStatus.NO_NETWORK, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceMedia"), false, mediaType));
                    showConnectivityAlert();
                } else {
                    ResourceManager.getSharedInstance().trackMediaStatus("resourceMedia", error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceMedia"), false, mediaType));
                }
            }
        });
    }

    /**
     * Upload resource thumbnail
     * @param mediaPath media path
     */
    private void postResourceThumbnail(String mediaPath) {
        // Thumbnails use one shared listener field, because their key, flag and type never change.
        ResourceManager.getSharedInstance().postResourceThumbnail(mediaPath, postResourceThumbnailListener);
    }

    /**
     * Webservice listener to track media upload status
     */
    private final WebServiceListener postResourceThumbnailListener = new WebServiceListener() {

        @Override
        public void onComplete(Object response, AppError error) {
               // Same mapping as postResourceMedia, but for "resourceThumbnail", with the
               // thumbnail flag true and type "image/png".
               if (error.getErrorCode() == 0) {
                ResourceManager.getSharedInstance().trackMediaStatus("resourceThumbnail", error.getErrorCode(), MediaTracker.MediaUploadStatus.COMPLETED, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceThumbnail"), true,"image/png"));
            } else if(error.getErrorCode() == AppError.WEBSERVICE_ERROR_CANCELLED){
                ResourceManager.getSharedInstance().trackMediaStatus("resourceThumbnail", -1, MediaTracker.MediaUploadStatus.NOT_STARTED, null);
            } else if (error.getErrorCode() == -101) {
                ResourceManager.getSharedInstance().trackMediaStatus("resourceThumbnail", -1, MediaTracker.MediaUploadStatus.NO_NETWORK, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceThumbnail"), true,"image/png"));
                showConnectivityAlert();
            } else {
                ResourceManager.getSharedInstance().trackMediaStatus("resourceThumbnail", error.getErrorCode(), MediaTracker.MediaUploadStatus.FAILED, new PostResourceMediaCommand(new ResourceMediaStatusListener("resourceThumbnail"), true,"image/png"));
            }
        }
    };


    /**
     * Show connectivity alert
     */
    private void showConnectivityAlert() {
        // Shown at most once per activity instance, because the flag is never cleared.
        if (!connectivityAlertShown) {
            connectivityAlertShown = true;
            Common.createAlertDialog(this, "No internet connection", "Error occurred due to no internet connectivity", getResources().getString(R.string.label_ok), null, null, null, null, null).show();
        }
    }

    /**
     * Check whether resource is valid or not i.e; it has name, description and media(web page url or video, pdf).
     * @return true or false based on resource is valid or not
     */
    private boolean isValidResource() {
        // A resource is valid when the name and description fields are non-empty and the material
        // has either a non-empty web URL or a non-empty media type. For example, name "A",
        // description "B" and type "application/pdf" gives true, while the same with URL and type
        // both empty gives false.
        boolean isAllFieldFilled = false;
        if ((!resourceNameEditText.getText().toString().isEmpty())
         && (!resourceDescriptionEditText.getText().toString().isEmpty())) {
            isAllFieldFilled = true;
        }

        if((ResourceManager.getSharedInstance().getResourceMaterial().getUrl() != null && !ResourceManager.getSharedInstance().getResourceMaterial().getUrl().isEmpty())
        || (ResourceManager.getSharedInstance().getResourceMaterial().getMediaType() != null && !ResourceManager.getSharedInstance().getResourceMaterial().getMediaType().isEmpty())) {
            return isAllFieldFilled;
        } else {
            return false;
        }
    }

    /**
     * Handles back press; asks for confirmation unless an unmodified resource is being edited.
     */
    @Override
    public void onBackPressed() {
        // In create mode the confirmation appears even when the form is still empty.
        if(inEditMode){
            if(ResourceManager.getSharedInstance().isResourceModified()){
               showBackPressedAlert();
            }else {
                super.onBackPressed();
            }
        }else {
            showBackPressedAlert();
        }
    }

    /**
     * Show back press alert for user to discard changes and deleting local resource added media, if user is creating resource and not added it on server.
     */
    public void showBackPressedAlert(){
        final Dialog dialog = new Dialog(this);
        // Reuses the wizard exit layout with the save button hidden, leaving only Discard and
        // Cancel.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wizard_exit_confirmation);
        // The dialog is 90% of the display width, so 1080 px gives 972.0, cast to 972. Its height
        // wraps the content.
        double width = (getScreenWidth(this) * 0.90);
        dialog.getWindow().setLayout((int) width, WindowManager.LayoutParams.WRAP_CONTENT);
        Button discardChangesButton = dialog.findViewById(R.id.exercise_wizard_leave_discard_changes);
        Button saveChangesButton = dialog.findViewById(R.id.exercise_wizard_leave_save_changes);
        saveChangesButton.setVisibility(View.GONE);
        Button cancelButton = dialog.findViewById(R.id.exercise_wizard_cancel);
        discardChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard deletes local media through ResourceManager and then finishes. The
                // shared material itself is reset later, in onDestroy.
                ResourceManager.getSharedInstance().deleteLocalMedia();
                dialog.dismiss();
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static int getScreenWidth(final Activity activity) {
        final Point point = new Point();
        // Width in pixels, read from the default display's size.
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, after Discard, after the processing result or after an unmodified
        // back exit, so the next instance starts from a reset material.
        ResourceManager.getSharedInstance().resetResourceMaterial();
        super.onDestroy();
    }

    /**
     * Handle permissions granted/denied by the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // The capture opens only when every requested permission is granted. A partial
                // grant or a denial does nothing.
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    // Permissions granted. Show image capture screen.
                    showImageCaptureScreen();
                }
                break;
            case VIDEO_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    // Permissions granted. Show video capture screen.
                    showVideoCaptureScreen();
                }
                break;
            default:
                // Any other request code is left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
