/*
 * Lets the user capture a video, photo or voice clip as campaign media and then hands it to
 * SaveMediaActivity with its URI, type and default name. Each capture type checks runtime
 * permissions first. Video and voice also offer to end a virtual call running in the background.
 * Every capture screen is started through its own result launcher. Video needs extra coordination
 * because VideoActivity reports processing completion through a static listener, separately from
 * its activity result. The flags and videoUri let the save screen be opened by whichever of the
 * two arrives later. A progress dialog fragment shows processing progress and lets the user cancel
 * it.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MediaManager;
import com.talsadex.therapist.manager.MediaManager.CampaignMediaType;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.VideoProcessingProgressDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;

public class CreateMediaActivity extends BaseActivity {

    /**
     * Fragment-manager tag under which the processing progress dialog is shown.
     */
    private static final String TAG = "Video_Crop_Progress_Dialog";

    private static final int REQUEST_CODE_MEDIA_VIDEO = 0;
    private static final int REQUEST_CODE_MEDIA_IMAGE = 1;
    private static final int REQUEST_CODE_MEDIA_VOICE = 2;

    /**
     * Request codes passed to the permission manager and matched again in
     * onRequestPermissionsResult to resume the right capture.
     */
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 100;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 102;

    /**
     * URI from VideoActivity's result for the current recording. It is null until that result
     * arrives.
     */
    private Uri videoUri;
    /**
     * Set once processing reports completion. If it is already true when the result arrives, no
     * progress dialog is shown.
     */
    private boolean isCroppingCompleted;
    /**
     * True once processing of the current recording reports success. The result handler reads it
     * to decide whether to open the save screen itself.
     */
    private boolean isCroppingSucceeded;
    /**
     * Set when the user cancels the progress dialog, so the failure that follows stopCropping
     * raises no alert.
     */
    private boolean isCroppingCancelled = false;
    /**
     * Null until the dialog is first shown. Progress updates and dismissal are skipped while it is
     * null.
     */
    private VideoProcessingProgressDialogFragment videoProcessingProgressDialogFragment;
    /**
     * Spinner shown while an ongoing call is being torn down.
     */
    private CustomProgressDialog progressDialog;

    /**
     * Handling Results for Media Activities
     **/
    ActivityResultLauncher<Intent> mediaVideoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    showProgressSpinner();
                    // The URI is stored for the processing listener, which opens the save screen.
                    // If processing already succeeded, the save screen opens here instead. The
                    // progress dialog appears only if processing has not already reported
                    // completion.
                    videoUri = result.getData() != null ? result.getData().getData() : null;
                    if (isCroppingSucceeded) {
                        openSaveMediaScreen(videoUri, CampaignMediaType.VIDEO);
                    }
                }
            });
    /**
     * The camera's result URI is passed on as it is. If the data intent is null,
     * openSaveMediaScreen receives null, and String.valueOf turns that into the text "null".
     */
    ActivityResultLauncher<Intent> customCameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    openSaveMediaScreen((result.getData() != null)
                            ? result.getData().getData() : null, CampaignMediaType.IMAGE);
                }
            });
    ActivityResultLauncher<Intent> voiceCaptureActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The voice recorder returns a file path in the audio_path extra rather than a
                    // data URI, so it is parsed into a Uri here.
                    openSaveMediaScreen(Uri.parse(
                            result.getData().getStringExtra("audio_path")),
                            CampaignMediaType.VOICE);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_create_media);

        //Delete local media files left from previous recordings
        MediaManager.getSharedInstance().deleteLocalMedia();
        // The listener is set statically on VideoActivity. Completion and progress therefore reach
        // this activity independently of the activity result.
        VideoActivity.setVideoProcessingListener(new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean isSucceed) {
                // The completion flag is set first, so a result arriving afterwards does not open
                // a progress dialog that nothing would dismiss.
                isCroppingCompleted = true;
                hideProgressDialog();

                if (isSucceed){
                    // Before the result arrives there is no URI yet, and the result opens the save
                    // screen.
                    isCroppingSucceeded = true;
                    if (videoUri != null) {
                        openSaveMediaScreen(videoUri, CampaignMediaType.VIDEO);
                    }
                }else {
                    // The alert is only for failures the user did not cause. The cancel flag is
                    // cleared so that a later recording's failure alerts again.
                    if (!isCroppingCancelled) {
                        Common.createAlertDialog(CreateMediaActivity.this, "Alert", "Please retake video", "Ok", null, null, null, null, null).show();
                    }
                    isCroppingCancelled = false;
                    // The failed file is deleted by the string form of videoUri. If the result has
                    // not arrived yet, that string is "null".
                    MediaManager.getSharedInstance().deleteMediaFile(String.valueOf(videoUri));
                }
            }

            @Override
            public void onProgress(double progress) {
                // The fractional progress is truncated, so 42.7 becomes 42.
                setProcessingProgress(new Double(progress).intValue());

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code resumes its own capture screen only when every requested permission was
        // granted. Otherwise nothing happens.
        switch (requestCode) {
            case VIDEO_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showVideoCaptureScreen();
                }
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showImageCaptureScreen();
                }
                break;
            case AUDIO_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showVoiceCaptureScreen();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void recordVideoClicked(View view) {
        // Video passes true so that, after any call teardown, recordVideo runs. The voice path
        // passes false and gets recordAudio. Photo capture skips this check.
        checkForOngoingCallActive(true);
    }

    public void recordVideo() {
        // If the permissions are already held, the capture screen opens at once. Otherwise it
        // opens from onRequestPermissionsResult once the request with this code is granted.
        RuntimePermissionManager.getInstance().checkPermissions(
                this, Constants.VIDEO_PERMISSIONS, Constants.VIDEO_PERMISSION_NAMES, VIDEO_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.VIDEO_PERMISSIONS)) {
            showVideoCaptureScreen();
        }
    }

    public void captureImageClicked(View view) {
        RuntimePermissionManager.getInstance().checkPermissions(
                this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS)) {
            showImageCaptureScreen();
        }
    }

    public void recordVoiceClicked(View view) {
        checkForOngoingCallActive(false);
    }

    public void recordAudio() {
        RuntimePermissionManager.getInstance().checkPermissions(
                this, Constants.AUDIO_PERMISSIONS, Constants.AUDIO_PERMISSION_NAMES, AUDIO_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.AUDIO_PERMISSIONS)) {
            showVoiceCaptureScreen();
        }
    }

    private void checkForOngoingCallActive(Boolean isVideoClicked) {
        // The user is asked only when a room exists and background calls are enabled. In every
        // other case recording starts straight away.
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null &&
                VideoChatManager.getSharedInstance().isVirtualCallInBackgroundEnable()) {

            Common.customAlertDialog(
                    this, null, getString(R.string.virtual_visit_call_cancel_alert_message),
                    "Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The room is checked again on Yes, because the call may have ended
                            // while the dialog was open.
                            if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                                VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);

                                dialog.dismiss();
                                progressDialog = CustomProgressDialog.init(CreateMediaActivity.this);
                                progressDialog.show();

                                // Room deletion and the follow-up recording happen only when both
                                // the RTC room and the episode id are known. If either is missing,
                                // the spinner closes and no capture starts.
                                if (VideoChatManager.getSharedInstance().getRTCRoom() != null &&
                                        VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                    VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(
                                            VideoChatManager.getSharedInstance().getRTCRoom().getId(),
                                            VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(),
                                            new VideoChatManager.DeleteRTCRoomListener() {
                                                @Override
                                                public void onComplete(AppError error) {
                                                    // This runs whether or not error is set. It closes
                                                    // the spinner, disconnects the room locally, then
                                                    // continues with the chosen capture.
                                                    progressDialog.dismiss();
                                                    VideoChatManager.getSharedInstance().roomDisconnect();

                                                    if (isVideoClicked) {
                                                        recordVideo();
                                                    } else {
                                                        recordAudio();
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
                    }, null, null, false).show();
        } else {

            if (isVideoClicked) {
                recordVideo();
            } else {
                recordAudio();
            }
        }

    }

    private void showVideoCaptureScreen() {
        // The index is advanced before the default name is built, so each capture gets a fresh
        // file name.
        MediaManager.getSharedInstance().incrementFilenameIndex();
        // Reset so the progress dialog is shown for this new recording, and no URI or outcome of
        // an earlier recording is used for it.
        isCroppingCompleted = false;
        isCroppingSucceeded = false;
        videoUri = null;
        Intent videoIntent = new Intent(CreateMediaActivity.this, VideoActivity.class);
        videoIntent.putExtra("video_tag",
                MediaManager.getSharedInstance().getDefaultMediaName(CampaignMediaType.VIDEO));
        videoIntent.putExtra("vidoe_directory", "/IHH/Therapist/Media/Campaign");
        mediaVideoActivityResultLauncher.launch(videoIntent);
    }

    private void showImageCaptureScreen() {
        MediaManager.getSharedInstance().incrementFilenameIndex();
        Intent intent = new Intent(CreateMediaActivity.this, CameraActivity.class);
        intent.putExtra("filename",
                MediaManager.getSharedInstance().getDefaultMediaName(CampaignMediaType.IMAGE));
        intent.putExtra("directory", "/IHH/Therapist/Media/Campaign");
        intent.putExtra("campaign_media_flag", true);
        customCameraActivityResultLauncher.launch(intent);
    }

    private void showVoiceCaptureScreen() {
        MediaManager.getSharedInstance().incrementFilenameIndex();
        Intent intent = new Intent(CreateMediaActivity.this, RecordVoiceClipActivity.class);
        intent.putExtra("directory", "/IHH/Therapist/Media/Campaign");
        intent.putExtra("filename",
                MediaManager.getSharedInstance().getDefaultMediaName(CampaignMediaType.VOICE));
        voiceCaptureActivityResultLauncher.launch(intent);
    }

    private void showProgressSpinner() {
        // If processing already finished before the result came back, showing the dialog would
        // leave it open, since its dismissal happens on completion.
        if (!isCroppingCompleted) {
            showProgressDialog();
        }
    }

    private void showProgressDialog() {
        videoProcessingProgressDialogFragment = new VideoProcessingProgressDialogFragment();
        videoProcessingProgressDialogFragment.setVideoProcessingProgressListener(new VideoProcessingProgressDialogFragment.VideoProcessingProgressListener() {
            @Override
            public void onDialogCancelled() {
                // Cancelling clears the completion flag and marks the cancel, then stops cropping.
                // The failure completion that follows is then handled without an alert.
                isCroppingCompleted = false;
                isCroppingCancelled = true;
                VideoProcessingHelper.stopCropping();
            }
        });
        videoProcessingProgressDialogFragment.show(getSupportFragmentManager(), TAG);
    }

    private void setProcessingProgress(int progress) {
        if (videoProcessingProgressDialogFragment != null)
            videoProcessingProgressDialogFragment.setProgress(progress);
    }

    private void hideProgressDialog() {
        if (videoProcessingProgressDialogFragment != null)
            videoProcessingProgressDialogFragment.dismiss();
    }

    private void openSaveMediaScreen(Uri uri, CampaignMediaType campaignMediaType) {
        Intent intent = new Intent(this, SaveMediaActivity.class);
        // The URI travels as a string. The default name is recomputed with the same type, so it
        // matches the name given to the capture screen as long as the filename index has not
        // changed since.
        intent.putExtra("media_uri", String.valueOf(uri));
        intent.putExtra("media_type", campaignMediaType);
        intent.putExtra("media_default_name",
                MediaManager.getSharedInstance().getDefaultMediaName(campaignMediaType));
        startActivity(intent);
    }
}
