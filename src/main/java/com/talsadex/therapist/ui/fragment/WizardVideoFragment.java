/*
 * Runs the video step of an exercise wizard, which has two slots (overview and exercise). Each
 * slot holds a captured video and its thumbnail, and the step reports both slots to
 * createExerciseDelegate. Tapping an empty slot checks permissions and opens VideoActivity with a
 * fresh UUID as the slot name. The result launcher and the processing listener then arrive in
 * either order, and the slot is filled only once both a URI and a successful crop exist. The
 * shared flag overviewVideoClicked decides which slot every result, failure or cancel touches.
 * Frames are pulled off the main thread, shown on the UI thread and, for activity or private
 * exercises, saved as JPEGs and handed to the delegate.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.CancelWebServiceManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserAppSettingsManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.TipsActivity;
import com.talsadex.therapist.ui.activity.ViewVideoActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.utility.WizardValidationUtil;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WizardVideoFragment extends BaseExerciseFragment implements View.OnClickListener {

    /**
     * URI from the latest successful capture result. It is reset to null before each launch, so
     * the processing listener can tell whether the launcher has delivered it yet.
     */
    private Uri videoUri;
    /**
     * Local path or URI string of the overview video. An empty string means no local video, and
     * the slot falls back to the server name when it plays.
     */
    private String overviewFilePath = "";
    private String exerciseFilePath = "";
    /**
     * Slot name. It is a UUID before capture, a server name in edit mode, or derived from the
     * local path, and it is emptied when capture is cancelled, the crop fails or the video is
     * deleted.
     */
    private String overviewFileName = "";
    private String exerciseFileName = "";
    private ImageView imageOverview;
    private ImageView imageExercise;
    private ImageView deleteOverview;
    private ImageView deleteExercise;
    private TextView textWizardVideo;
    private TextView processingTimeMsgTextview;
    Button next;
    private TextView exerciseVideoLabel;
    private TextView exerciseVideoDescLabel;
    private TextView overviewVideoLabel;
    private TextView videoDescriptionLabel;
    /**
     * Set by setData and onNavigate. It decides whether names or paths are checked when validating
     * Next and when deciding how to leave the step.
     */
    private boolean inEditMode;
    /**
     * Selects which slot the next capture result, crop outcome or cancel is applied to. The
     * onClick handler and showVideoCaptureScreen set it before the capture screen opens.
     */
    private boolean overviewVideoClicked = false;
    /**
     * Marks a thumbnail that comes from a fresh recording, so the fast private wizard moves on to
     * instructions once and not on later thumbnail refreshes.
     */
    private boolean fromRecordVideoScreen = false;
    private boolean isAspectFill;
    private boolean isCaptured;

    /**
     * Only compared in onActivityResult; captures started through the result launcher don't carry
     * it.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final String NOMEDIA = ".nomedia";
    /**
     * Set by the processing listener when a crop ends. It is reset before each launch, and it
     * stops showProgressSpinner from opening a dialog after the crop has already finished.
     */
    private boolean isCroppingCompleted;
    private boolean isCroppingSucceeded;
    /**
     * Set when the user cancels the progress dialog, so the failure that follows does not show the
     * retake alert.
     */
    private boolean isCroppingCancelled = false;
    private boolean isCaptureOpenedOnStart = false;

    private VideoProcessingProgressDialogFragment videoProcessingProgressDialogFragment;
    private static final String TAG = "Video_Crop_Progress_Dialog";
    /**
     * Video length in whole seconds, written by setVideoDuration. It is static, so every instance
     * of this fragment shares it.
     */
    public static int videoDuration;
    RelativeLayout overviewVideo, exerciseVideo;
    /**
     * Distinct codes so that onRequestPermissionsResult knows which capture screen to open once
     * permissions are granted.
     */
    private static final int OVERVIEW_VIDEO_PERMISSION_REQUEST_CODE = 200,
                             EXERCISE_VIDEO_PERMISSION_REQUEST_CODE = 201,
                             PRIVATE_VIDEO_PERMISSION_REQUEST_CODE = 202;

    /**
     * Result path of the capture screen. On OK it shows the spinner and stores the URI and flags;
     * the slot is filled when the processing listener reports completion, or here if that came
     * first. On cancel it clears the slot picked by overviewVideoClicked, dropping the UUID name
     * given before launch.
     */
    ActivityResultLauncher<Intent> cameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == getActivity().RESULT_OK) {
            showProgressSpinner();
            videoUri = result.getData().getData();
            Log.d("Video Uri", videoUri.toString());
            // A missing isAspectFit extra reads as false, so isAspectFill defaults to true.
            isAspectFill = !result.getData().getBooleanExtra("isAspectFit", false);
            isCaptured = result.getData().getBooleanExtra("isCaptured", false);
            // A crop that already succeeded waited for this URI to fill the slot.
            if (isCroppingSucceeded) {
                setVideoData();
                setVideoDuration();
            }
        } else {
            if (overviewVideoClicked) {
                overviewFileName = "";
                overviewFilePath = "";
            } else {
                exerciseFileName = "";
                exerciseFilePath = "";
            }
        }
    });

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_video, container, false);
        setUpViews(rootView);
        setFonts();

        // Crop completion is reported through this listener, not through the result launcher. A
        // true status fills the slot once the launcher has stored videoUri; before that, the
        // launcher fills it.
        VideoActivity.setVideoProcessingListener(new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean status) {
                System.out.println("cropping completion");
                // Setting this before the launcher result arrives keeps showProgressSpinner from
                // opening a dialog for a crop that has already ended.
                isCroppingCompleted = true;
                hideProgressDialog();
                if (status) {
                    isCroppingSucceeded = true;
                    // When the launcher result has not arrived yet, videoUri is still null because
                    // the capture methods reset it. The launcher fills the slot later, because
                    // isCroppingSucceeded is now true.
                    if (videoUri != null) {
                        setVideoData();
                        setVideoDuration();
                    }
                }
                else {
                    // A failed crop empties the chosen slot, including the UUID name that was
                    // given before launch, so the slot reads as empty again.
                    if (overviewVideoClicked) {
                        overviewFileName = "";
                        overviewFilePath = "";
                    } else {
                        exerciseFileName = "";
                        exerciseFilePath = "";
                    }

                    // The alert is skipped when the failure came from the user cancelling the
                    // dialog. The flag is then cleared, so the next real failure still shows the
                    // alert.
                    if(!isCroppingCancelled) {
                        Common.createAlertDialog(getActivity(), "Alert", "Please retake video", "Ok", null, null, null, null, null).show();
                    }
                    isCroppingCancelled = false;
                }
            }

            @Override
            public void onProgress(double percent) {
                // Truncates to an int, so 42.9 percent becomes 42.
                setProgress(new Double(percent).intValue());
            }
        });
        // The tips screen appears once, because showTipsScreen stores the shown flag right after
        // launching it.
        if (!UsageDataManager.getSharedInstance().isWizardVideoTipShown()) {
            showTipsScreen();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Capture opens by itself only when no slot video is set. For a complete exercise, it
        // opens only if the exercise is private, the fast private wizard is on and the wizard is
        // not editing. A complete exercise that fails those checks opens nothing.
        if (createExerciseDelegate.isVideoActivity()) {
            if (isOverviewVideoSet() || isExerciseVideoSet()) {
                showOverviewAndExerciseData();
            } else {
                openCaptureScreenOnStart();
            }
        } else {
            if (isOverviewVideoSet() || isExerciseVideoSet()) {
                showOverviewAndExerciseData();
            } else if (createExerciseDelegate.isCompleteExercise()) {
                if (createExerciseDelegate.getExerciseObject().isPrivateFlag()
                        && UserAppSettingsManager.getSharedInstance().fastPrivateWizardEnabled()
                        && WizardActivity.isEditing() == false) {
                    openCaptureScreenOnStart();
                }

            } else {
                openCaptureScreenOnStart();
            }
        }
    }

    /**
     * onStart runs again whenever the fragment becomes visible, so the flag limits the automatic
     * capture to one per fragment instance.
     */
    private void openCaptureScreenOnStart() {
        if (!isCaptureOpenedOnStart) {
            isCaptureOpenedOnStart = true;
            showVideoCaptureScreenForPrivateExercises();
        }
    }

    /**
     * In edit mode each slot prefers the local path and falls back to the server name, and
     * whichever value was chosen validates Next. Create mode uses local paths only.
     */
    public void showOverviewAndExerciseData() {
        Exercise exerciseObject = createExerciseDelegate.getExerciseObject();
        if (createExerciseDelegate.isInEditMode()) {
            String overviewVideo = exerciseObject.getOverviewVideoLocalPath();
            if (overviewVideo != null && !overviewVideo.contentEquals("")) {
                showLocalOverviewVideo(exerciseObject.getOverviewVideoLocalPath());
                overviewVideo = exerciseObject.getOverviewVideoLocalPath();
            } else {
                // The server branch sets only the slot name, so an earlier path in the field stays
                // as it was.
                showServerOverviewVideo(exerciseObject.getOverviewVideo());
                overviewVideo = exerciseObject.getOverviewVideo();
            }

            String exerciseVideo = exerciseObject.getExerciseVideoLocalPath();
            if (exerciseVideo != null && !exerciseVideo.contentEquals("")) {
                showLocalExerciseVideo(exerciseObject.getExerciseVideoLocalPath());
                exerciseVideo = exerciseObject.getExerciseVideoLocalPath();
            } else {
                showServerExerciseVideo(exerciseObject.getExerciseVideo());
                exerciseVideo = exerciseObject.getExerciseVideo();
            }

            toggleVideoTextVisibility();
            toggleNextButton(overviewVideo, exerciseVideo);
        } else {
            showCreateModeData(exerciseObject.getOverviewVideoLocalPath(), exerciseObject.getExerciseVideoLocalPath());
        }
    }

    @Override
    public void setData(String[] data) {
        inEditMode = true;
        String serverOverview = data[0];
        String serverExercise = data[1];
        showEditModeData(serverOverview, serverExercise);
    }

    @Override
    public void onNavigate(boolean editMode) {

        Exercise exerciseObject = createExerciseDelegate.getExerciseObject();
        inEditMode = editMode;
        if (editMode) {
            String overviewVideo = exerciseObject.getOverviewVideoLocalPath();
            if (overviewVideo != null && !overviewVideo.contentEquals("")) {
                showLocalOverviewVideo(exerciseObject.getOverviewVideoLocalPath());
                overviewVideo = exerciseObject.getOverviewVideoLocalPath();
            } else {
                showServerOverviewVideo(exerciseObject.getOverviewVideo());
                overviewVideo = exerciseObject.getOverviewVideo();
            }

            String exerciseVideo = exerciseObject.getExerciseVideoLocalPath();
            if (exerciseVideo != null && !exerciseVideo.contentEquals("")) {
                showLocalExerciseVideo(exerciseObject.getExerciseVideoLocalPath());
                exerciseVideo = exerciseObject.getExerciseVideoLocalPath();
            } else {
                showServerExerciseVideo(exerciseObject.getExerciseVideo());
                exerciseVideo = exerciseObject.getExerciseVideo();
            }

            toggleVideoTextVisibility();
            toggleNextButton(overviewVideo, exerciseVideo);
        } else {
            showCreateModeData(exerciseObject.getOverviewVideoLocalPath(), exerciseObject.getExerciseVideoLocalPath());
        }
    }

    @Override
    public void onClick(View view) {
        // An empty slot starts a capture when permissions are already granted. Otherwise
        // onRequestPermissionsResult opens it when the grant arrives. A filled slot plays its
        // video instead.
        switch (view.getId()) {
            case R.id.wizard_video_rl_overviewVideo:
                overviewVideoClicked = true;
                if (overviewFileName.contentEquals("")) {
                    RuntimePermissionManager.getInstance().checkPermissions(getActivity(), this, Constants.VIDEO_PERMISSIONS,
                            Constants.VIDEO_PERMISSION_NAMES, OVERVIEW_VIDEO_PERMISSION_REQUEST_CODE);

                    if (RuntimePermissionManager.getInstance().hasGrantedPermissions(getActivity(), Constants.VIDEO_PERMISSIONS)) {
                        showOverviewVideoCaptureScreen();
                    }
                } else
                    playVideo(overviewFileName, overviewFilePath.isEmpty() ? generateVideoUrl(overviewFileName) : overviewFilePath);
                break;
            case R.id.wizard_video_rl_exerciseVideo:
                overviewVideoClicked = false;
                if (exerciseFileName.isEmpty()) {
                    RuntimePermissionManager.getInstance().checkPermissions(getActivity(), this, Constants.VIDEO_PERMISSIONS,
                            Constants.VIDEO_PERMISSION_NAMES, EXERCISE_VIDEO_PERMISSION_REQUEST_CODE);
                    if (RuntimePermissionManager.getInstance().hasGrantedPermissions(getActivity(), Constants.VIDEO_PERMISSIONS))
                        showExerciseVideoCaptureScreen();
                } else
                    playVideo(exerciseFileName, exerciseFilePath.isEmpty() ? generateVideoUrl(exerciseFileName) : exerciseFilePath);
                break;
            case R.id.wizard_video_button_next:
                goToNextScreen();
                break;
            case R.id.overview_video_delete:
                showConfirmationVideoToDeleteVideo(true);
                break;
            case R.id.exercise_video_delete:
                showConfirmationVideoToDeleteVideo(false);
                break;
        }
    }

    /**
     * Reads the delegate's exercise object, not this fragment's fields, so the result reflects
     * only what the delegate has stored as the server video name.
     */
    private boolean isOverviewVideoSet() {
        String overviewVideo =  createExerciseDelegate.getExerciseObject().getOverviewVideo();
        return overviewVideo != null && !overviewVideo.isEmpty();
    }

    private boolean isExerciseVideoSet() {
        String exerciseVideo =  createExerciseDelegate.getExerciseObject().getExerciseVideo();
        return exerciseVideo != null && !exerciseVideo.isEmpty();
    }

    /**
     * Shares the permission flow with the slot taps, but uses its own request code so that the
     * grant reopens through showVideoCaptureScreen.
     */
    private void showVideoCaptureScreenForPrivateExercises() {
        RuntimePermissionManager.getInstance().checkPermissions(getActivity(), this, Constants.VIDEO_PERMISSIONS,
                Constants.VIDEO_PERMISSION_NAMES, PRIVATE_VIDEO_PERMISSION_REQUEST_CODE);

        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(getActivity(), Constants.VIDEO_PERMISSIONS)) {
            showVideoCaptureScreen();
        }
    }

    /**
     * The exercise slot wins when both slots are set. Metadata milliseconds are divided by 1000
     * with integer division, so 12800 ms gives 12 seconds, which is then reported to the delegate.
     */
    private void setVideoDuration() {
        MediaMetadataRetriever mmRetriever = new MediaMetadataRetriever();

        if (exerciseFilePath.equals("")) {
            // With both paths empty the duration becomes 0, and onSecsSet is not called.
            if (overviewFilePath.equals("")) {
                videoDuration = 0;
                releaseRetriever(mmRetriever);
                return;
            }
            mmRetriever.setDataSource(overviewFilePath);
        } else {
            mmRetriever.setDataSource(exerciseFilePath);
        }

        String time = mmRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(mmRetriever);
        videoDuration =  Integer.parseInt(time) / 1000;
        createExerciseDelegate.onSecsSet(videoDuration);
    }

    /**
     * Exceptions from release are swallowed, so cleanup never throws out of its callers, including
     * a finally block.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the captured URI into the chosen slot and pushes its name, path, aspect fill and
     * capture flags to the delegate. It then extracts the frame at second 0 in the background.
     */
    private void setVideoData() {
        if (overviewVideoClicked) {
            overviewFilePath = videoUri.toString();
            createExerciseDelegate.setOverviewVideoName(overviewFileName, overviewFilePath);
            createExerciseDelegate.setOverviewVideoAspectFill(isAspectFill);
            createExerciseDelegate.setOverviewVideoCaptured(isCaptured);
            // Set before the extraction starts, so the thumbnail callback knows this frame comes
            // from a fresh recording.
            fromRecordVideoScreen = true;
            new ExtractStillAtTimeIntervalTask().execute(0, overviewFilePath, overviewVideoClicked);
        } else {
            fromRecordVideoScreen = true;
            exerciseFilePath = videoUri.toString();
            createExerciseDelegate.setExerciseVideoName(exerciseFileName, exerciseFilePath);
            createExerciseDelegate.setExerciseVideoAspectFill(isAspectFill);
            createExerciseDelegate.setExerciseVideoCaptured(isCaptured);
            new ExtractStillAtTimeIntervalTask().execute(0, exerciseFilePath, overviewVideoClicked);
        }
        toggleVideoTextVisibility();
        // Create-style validation with local paths, whatever the current mode.
        toggleNextButton(overviewFilePath, exerciseFilePath);
    }

    private void showTipsScreen() {
        Intent intent = new Intent(getActivity(), TipsActivity.class);
        intent.putExtra("tipType", 6);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setWizardVideoTipShown(true);
    }

    /**
     * Only server names are used here, so both slots show the exercise thumbnail URL and Next is
     * validated on names.
     */
    private void showEditModeData(String overviewVideo, String exerciseVideo) {
        showServerOverviewVideo(overviewVideo);
        showServerExerciseVideo(exerciseVideo);
        toggleVideoTextVisibility();
        toggleNextButton(overviewVideo, exerciseVideo);
    }

    /**
     * An empty or null name leaves the slot untouched. Both slots load the same exercise thumbnail
     * URL, showing a placeholder until it arrives.
     */
    private void showServerExerciseVideo(String exerciseName) {
        if (stringIsValid(exerciseName)) {
            exerciseFileName = exerciseName;
            String url = ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(createExerciseDelegate.getExerciseObject().getExerciseId(),
                    createExerciseDelegate.getExerciseObject().getThumbnail());
            Picasso imageLoader = Common.getImageLoader(getActivity());
            imageLoader.load(url).fit().placeholder(R.drawable.running_man_gray).into(imageExercise);
            toggleDeleteButtonVisibility(false, true);
        }
    }

    private void showServerOverviewVideo(String overviewName) {
        if (stringIsValid(overviewName)) {
            overviewFileName = overviewName;
            String url = ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(createExerciseDelegate.getExerciseObject().getExerciseId(),
                    createExerciseDelegate.getExerciseObject().getThumbnail());
            Picasso imageLoader = Common.getImageLoader(getActivity());
            imageLoader.load(url).fit().placeholder(R.drawable.running_man_gray).into(imageOverview);
            toggleDeleteButtonVisibility(true, true);
        }
    }

    /**
     * Next is validated with the fields, not the arguments. A slot whose argument is empty keeps
     * whatever path the field held before.
     */
    private void showCreateModeData(String overviewVideo, String exerciseVideo) {
        showLocalOverviewVideo(overviewVideo);
        showLocalExerciseVideo(exerciseVideo);
        toggleVideoTextVisibility();
        toggleNextButton(overviewFilePath, exerciseFilePath);
    }

    private void showLocalExerciseVideo(String exercisePath) {
        if (stringIsValid(exercisePath)) {
            // The slot name comes from Common.extractStillName applied to the path. The false flag
            // sends the frame to the exercise image.
            exerciseFileName = Common.extractStillName(exercisePath);
            exerciseFilePath = exercisePath;
            new ExtractStillAtTimeIntervalTask().execute(0, exerciseFilePath, false);
        }
    }

    private void showLocalOverviewVideo(String overviewPath) {
        if (stringIsValid(overviewPath)) {
            overviewFileName = Common.extractStillName(overviewPath);
            overviewFilePath = overviewPath;
            new ExtractStillAtTimeIntervalTask().execute(0, overviewFilePath, true);
        }
    }

    public boolean stringIsValid(String input) {
        return input != null && input.isEmpty() == false;
    }


    /**
     * Every clickable view routes to onClick, and updateView runs last because it needs the labels
     * looked up first.
     */
    private void setUpViews(View view) {
        overviewVideo = (RelativeLayout) view.findViewById(R.id.wizard_video_rl_overviewVideo);
        overviewVideo.setOnClickListener(this);
        exerciseVideo = (RelativeLayout) view.findViewById(R.id.wizard_video_rl_exerciseVideo);
        exerciseVideo.setOnClickListener(this);
        imageOverview = (ImageView) view.findViewById(R.id.wizard_video_image_overviewvideo);
        imageExercise = (ImageView) view.findViewById(R.id.wizard_video_image_exercisevideo);
        deleteOverview = (ImageView) view.findViewById(R.id.overview_video_delete);
        deleteOverview.setOnClickListener(this);
        deleteExercise = (ImageView) view.findViewById(R.id.exercise_video_delete);
        deleteExercise.setOnClickListener(this);
        textWizardVideo = (TextView) view.findViewById(R.id.wizard_video_text);
        processingTimeMsgTextview = (TextView) view.findViewById(R.id.wizard_video_processing_time_text);
        next = (Button) view.findViewById(R.id.wizard_video_button_next);
        next.setOnClickListener(this);
        exerciseVideoLabel = (TextView) view.findViewById(R.id.exercise_video_label);
        exerciseVideoDescLabel = (TextView) view.findViewById(R.id.exercise_video_description);
        overviewVideoLabel = (TextView) view.findViewById(R.id.exercise_overview_video_label);
        videoDescriptionLabel = (TextView) view.findViewById(R.id.exercise_overview_video_description);

        updateView();
    }

    /**
     * For an activity, only one slot is visible: the exercise slot once an exercise video is set,
     * otherwise the overview slot. In other cases the exercise slot and helper text are shown, and
     * the overview slot keeps its layout visibility.
     */
    private void updateView() {
        if (createExerciseDelegate.isActivity()) {
            if (isExerciseVideoSet()) {
                exerciseVideo.setVisibility(View.VISIBLE);
                overviewVideo.setVisibility(View.GONE);
                exerciseVideoLabel.setText(getResources().getString(R.string.label_video));
                exerciseVideoDescLabel.setText(getResources().getString(R.string.video_activity_description));
            } else {
                exerciseVideo.setVisibility(View.GONE);
                overviewVideo.setVisibility(View.VISIBLE);
                exerciseVideoLabel.setText(getResources().getString(R.string.exercise_video, "Activity"));
                exerciseVideoDescLabel.setText(getResources().getString(R.string.exercise_video_description, "activity"));
            }

            textWizardVideo.setVisibility(View.INVISIBLE);
            overviewVideoLabel.setText(getResources().getString(R.string.label_video));
            videoDescriptionLabel.setText(getResources().getString(R.string.video_activity_description));
        } else {
            exerciseVideo.setVisibility(View.VISIBLE);
            textWizardVideo.setVisibility(View.VISIBLE);
            exerciseVideoLabel.setText(getResources().getString(R.string.exercise_video, "Activity"));
            exerciseVideoDescLabel.setText(getResources().getString(R.string.exercise_video_description, "activity"));
            videoDescriptionLabel.setText(getResources().getString(R.string.video_activity_description));
        }
    }

    private void setFonts() {
        Fonts.getSharedFontsManager().setFont(getActivity(), exerciseVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), overviewVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), textWizardVideo, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), processingTimeMsgTextview, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), next, 1);
    }

    public static WizardVideoFragment newInstance(String title) {
        WizardVideoFragment fragment = new WizardVideoFragment();
        return fragment;
    }

    /**
     * A fresh UUID becomes the slot name before launch and is cleared again if capture is
     * cancelled. Resetting isCroppingCompleted lets showProgressSpinner show the dialog for this
     * capture, and no URI or outcome of an earlier capture is used for it.
     */
    private void showOverviewVideoCaptureScreen() {
        overviewFileName = generateUUID();
        isCroppingCompleted = false;
        isCroppingSucceeded = false;
        videoUri = null;
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("video_tag", overviewFileName);
        intent.putExtra("vidoe_directory", "/IHH/Therapist/Media/wizard_files/video");
        cameraActivityResultLauncher.launch(intent);
    }

    /**
     * Does the same as the overview method for the exercise slot: a fresh UUID name, reset crop
     * flags, a null videoUri and the same directory extra.
     */
    private void showExerciseVideoCaptureScreen() {
        exerciseFileName = generateUUID();
        isCroppingCompleted = false;
        isCroppingSucceeded = false;
        videoUri = null;
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("video_tag", exerciseFileName);
        intent.putExtra("vidoe_directory", "/IHH/Therapist/Media/wizard_files/video");
        cameraActivityResultLauncher.launch(intent);
    }

    /**
     * An activity video always records into the overview slot, and other videos go into the
     * exercise slot. overviewVideoClicked is set first so that every result handler targets that
     * slot.
     */
    private void showVideoCaptureScreen() {
        if (createExerciseDelegate.isVideoActivity()) {
            overviewVideoClicked = true;
            showOverviewVideoCaptureScreen();
        } else {
            overviewVideoClicked = false;
            showExerciseVideoCaptureScreen();
        }
    }

    private String generateVideoUrl(String name) {
        return ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL,
                createExerciseDelegate.getExerciseObject().getExerciseId(), name);
    }

    /**
     * The path goes in the "video" extra and the slot name in "messageId".
     */
    private void playVideo(String name, String path) {
        Intent intent = new Intent(getActivity(), ViewVideoActivity.class);
        intent.putExtra("video", path);
        intent.putExtra("messageId", name);
        startActivity(intent);
    }

    /**
     * The pending web call is cancelled by name before the name is cleared. The delegate is told
     * before toggleVideoTextVisibility, which reads the delegate's exercise object.
     */
    private void deleteOverviewVideo() {
        CancelWebServiceManager.getInstance().cancelWebServiceCall(overviewFileName);
        Common.deleteMediaFile(getActivity(), overviewFilePath);
        overviewFilePath = "";
        overviewFileName = "";
        createExerciseDelegate.overviewVideoRemoved();
        toggleVideoTextVisibility();

        // In edit mode the Picasso load is cancelled, so a late server thumbnail can't replace the
        // plus icon. Next is then checked on names, as goToNextScreen does in that mode.
        if (inEditMode) {
            Picasso imageLoader = Common.getImageLoader(getActivity());
            imageLoader.cancelRequest(imageOverview);
            toggleNextButton(overviewFileName, exerciseFileName);
        } else
            toggleNextButton(overviewFilePath, exerciseFilePath);
        toggleDeleteButtonVisibility(true, false);
        imageOverview.setImageDrawable(getResources().getDrawable(R.drawable.wizard_icon_plus));
        createExerciseDelegate.onVideoDeleted(true);
    }

    /**
     * Same order of steps as deleteOverviewVideo, for the exercise slot.
     */
    private void deleteExerciseVideo() {
        CancelWebServiceManager.getInstance().cancelWebServiceCall(exerciseFileName);
        Common.deleteMediaFile(getActivity(), exerciseFilePath);
        exerciseFilePath = "";
        exerciseFileName = "";
        createExerciseDelegate.exerciseVideoRemoved();
        toggleVideoTextVisibility();
        if (inEditMode) {
            Picasso imageLoader = Common.getImageLoader(getActivity());
            imageLoader.cancelRequest(imageExercise);
            toggleNextButton(overviewFileName, exerciseFileName);
        } else
            toggleNextButton(overviewFilePath, exerciseFilePath);
        toggleDeleteButtonVisibility(false, false);
        imageExercise.setImageDrawable(getResources().getDrawable(R.drawable.wizard_icon_plus));
        createExerciseDelegate.onVideoDeleted(false);
        // For activities, updateView runs again, so the visible slot switches to the overview slot
        // once the exercise video is no longer set.
        if (createExerciseDelegate.isActivity())
            updateView();
    }

    /**
     * Parameters are positional and untyped: an Integer for seconds, a String path and a Boolean
     * for the overview slot. A different order fails at the casts.
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            extractStillAtTimeInterval((int) params[0], (String) params[1], (boolean) params[2]);
            return null;
        }
    }

    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The position is in seconds and is converted to microseconds. Only 0 is passed here, so the
     * int product stays in range.
     */
    private void extractStillAtTimeInterval(int position, final String videoPath, final boolean isOverviewVideo) {
        MediaMetadataRetriever mmRetriever = new MediaMetadataRetriever();
        try {
            final Bitmap finalImage;
            // https sources get the authorization header. Local paths and URI strings are opened
            // directly.
            if (videoPath.contains("https:"))
                mmRetriever.setDataSource(videoPath, HeaderBuilder.buildAuthorizationHeader());
            else
                mmRetriever.setDataSource(videoPath);

            finalImage = mmRetriever.getFrameAtTime(position * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // When no frame can be decoded, nothing changes and the slot keeps its previous image.
            if (finalImage == null)
                return;

            // Views and delegate calls must run on the main thread. The background task only
            // decodes the frame.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An activity video saves a header thumbnail. A private exercise that has no
                    // stills yet also saves a full-size still, then refreshes the save button and
                    // page indicator.
                    if (createExerciseDelegate.isVideoActivity()) {
                        createExerciseDelegate.onVideoCapturedForActivity(saveHeaderThumbnail(finalImage));

                    } else if (createExerciseDelegate.getExerciseObject().isPrivateFlag()
                            && (createExerciseDelegate.getExerciseObject().getStills() == null
                            || createExerciseDelegate.getExerciseObject().getStills().length == 0)) {
                        createExerciseDelegate.onVideoCapturedForPrivateExercise(saveHeaderThumbnail(finalImage), saveStillImage(finalImage));
                        createExerciseDelegate.toggleSaveButtonState();
                        createExerciseDelegate.enablePageIndicator(true, 2, false);
                    }

                    if (isOverviewVideo) {
                        imageOverview.setImageBitmap(finalImage);
                        toggleDeleteButtonVisibility(isOverviewVideo, true);
                    } else {
                        imageExercise.setImageBitmap(finalImage);
                        toggleDeleteButtonVisibility(isOverviewVideo, true);
                    }

                    // The fast private wizard jumps to instructions only after a fresh recording
                    // outside edit mode. The flag is cleared at once, so later thumbnails don't
                    // navigate.
                    if (fromRecordVideoScreen && createExerciseDelegate.getExerciseObject().isPrivateFlag() &&
                            (UserAppSettingsManager.getSharedInstance().fastPrivateWizardEnabled()) && inEditMode == false) {
                        createExerciseDelegate.goToInstructionsScreen();
                        fromRecordVideoScreen = false;
                    }
                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            releaseRetriever(mmRetriever);
        }
    }

    /**
     * GONE removes the delete icon from layout instead of leaving an empty space.
     */
    private void toggleDeleteButtonVisibility(boolean isOverviewVideo, boolean toShow) {
        if (isOverviewVideo) {
            deleteOverview.setVisibility(toShow ? View.VISIBLE : View.GONE);
        } else {
            deleteExercise.setVisibility(toShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the delegate's exercise object. In the video-activity branch, textWizardVideo is only
     * ever hidden, never shown.
     */
    private void toggleVideoTextVisibility() {
        if (createExerciseDelegate.isVideoActivity()) {
            if (isOverviewVideoSet() || isExerciseVideoSet()) {
                textWizardVideo.setVisibility(View.INVISIBLE);
                processingTimeMsgTextview.setVisibility(View.INVISIBLE);
            } else {
                processingTimeMsgTextview.setVisibility(View.VISIBLE);
            }
        } else {
            if (isOverviewVideoSet() || isExerciseVideoSet()) {
                textWizardVideo.setVisibility(View.INVISIBLE);
                processingTimeMsgTextview.setVisibility(View.INVISIBLE);
            } else {
                textWizardVideo.setVisibility(View.VISIBLE);
                processingTimeMsgTextview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The page indicator is notified only when Next goes from disabled to enabled, but on every
     * call that disables it. The save button state is refreshed every time.
     */
    private void toggleNextButton(String overviewFilePath, String exerciseFilePath) {
        if (WizardValidationUtil.isVideoFragmentValid(overviewFilePath, exerciseFilePath)) {
            if (next.isEnabled() == false) {
                next.setEnabled(true);
                createExerciseDelegate.enablePageIndicator(true, 2, false);
            }
        } else {
            next.setEnabled(false);
            createExerciseDelegate.enablePageIndicator(false, 2, false);
        }
        createExerciseDelegate.toggleSaveButtonState();
    }

    /**
     * Activities go to instructions. Otherwise each slot's emptiness is judged by its name in edit
     * mode and by its path in create mode.
     */
    private void goToNextScreen() {
        if (createExerciseDelegate.isActivity()) {
            gotoInstructionsPage();
        } else {
            boolean overviewIsEmpty = false;
            boolean exerciseIsEmpty = false;

            if (inEditMode) {
                if (stringIsValid(overviewFileName) == false) {
                    overviewIsEmpty = true;
                }
                if (stringIsValid(exerciseFileName) == false) {
                    exerciseIsEmpty = true;
                }
            } else {
                if (stringIsValid(overviewFilePath) == false) {
                    overviewIsEmpty = true;
                }
                if(stringIsValid(exerciseFilePath) == false) {
                    exerciseIsEmpty = true;
                }
            }

            // Private exercises skip the confirmation when the fast wizard is on, when both slots
            // are filled or when editing.
            if(createExerciseDelegate.getExerciseObject().isPrivateFlag()) {
                if((UserAppSettingsManager.getSharedInstance().fastPrivateWizardEnabled())
                        || !(overviewIsEmpty || exerciseIsEmpty) || inEditMode) {
                    gotoStillsPage();
                } else {
                    showConfirmationAlert(overviewIsEmpty);
                }
            } else {
                // When a slot is empty, the alert names the overview video if that one is missing.
                // If both are empty, the overview message still wins.
                if (overviewIsEmpty || exerciseIsEmpty) {
                    showConfirmationAlert(overviewIsEmpty);
                } else {
                    gotoStillsPage();
                }
            }
        }
    }

    private void gotoStillsPage() {
        createExerciseDelegate.enablePageIndicator(true, 2, true);
        createExerciseDelegate.onVideosRecorded(overviewFilePath, overviewFileName, exerciseFilePath, exerciseFileName);
    }

    /**
     * Same delegate report as gotoStillsPage, with a different page argument for the indicator.
     */
    private void gotoInstructionsPage() {
        createExerciseDelegate.enablePageIndicator(true, 4, true);
        createExerciseDelegate.onVideosRecorded(overviewFilePath, overviewFileName, exerciseFilePath, exerciseFileName);
    }

    /**
     * Saved under the app's internal files directory, in the header_thumbnail folder.
     */
    private String saveHeaderThumbnail(Bitmap finalBitmap) {
        String path = "/IHH/Therapist/Media/wizard_files/header_thumbnail/";
        String fileFullPath = getActivity().getFilesDir().toString() + path;

        return saveImage(fileFullPath, finalBitmap, 150);
    }

    private String saveStillImage(Bitmap finalBitmap) {
        String path = "/IHH/Therapist/Media/wizard_files/image/";
        String fileFullPath = getActivity().getFilesDir().toString() +  path;


        return saveImage(fileFullPath, finalBitmap, 1080);
    }

    /**
     * Returns null if the directory can't be created. Otherwise the bitmap is written as a
     * quality-100 JPEG with a UUID file name, and the stream is closed even if the write fails.
     */
    private String saveImage(String fileFullPath, Bitmap finalBitmap, int width) {
        File myDir = new File(fileFullPath);

        if (!myDir.exists()) {

            if (!myDir.mkdirs())
                return null;
        }

        // A .nomedia file keeps Android media scanners from indexing the saved images.
        WizardVideoFragment.addNoMediaFile(fileFullPath);
        String fname = generateUUID();
        File file = new File(myDir.getPath() + File.separator + fname + ".jpg");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream fo = new FileOutputStream(file);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        scaleImage(fileFullPath, width);

        return file.getAbsolutePath();
    }

    private void scaleImage(String fileFullPath, int width) {
        File myDir = new File(fileFullPath);
        BitmapTarget target = new BitmapTarget(myDir);

        Picasso.with(getActivity())
                .load(myDir)
                .into(target);
    }

    private class BitmapTarget implements Target {

        private File file;

        public BitmapTarget(File file) {
            this.file = file;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }
    }

    //add NoMedia file
    private static void addNoMediaFile(String path) {
        try {
            File file = new File(path + File.separator + NOMEDIA);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("cropping onactivtyresult");
        if (resultCode == getActivity().RESULT_OK) {

            if (requestCode == REQUEST_CAMERA) {
                showProgressSpinner();
                Uri videoUri = data.getData();
                Log.d("Video Uri", videoUri.toString());
                this.videoUri = videoUri;
                isAspectFill = !data.getBooleanExtra("isAspectFit", false);
                isCaptured = data.getBooleanExtra("isCaptured", false);
            }
        } else {
            if (overviewVideoClicked) {
                overviewFileName = "";
                overviewFilePath = "";
            } else {
                exerciseFileName = "";
                exerciseFilePath = "";
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "Yes" sits on the negative button and continues to stills with whatever is recorded.
     * "Cancel" only closes the dialog.
     */
    private void showConfirmationAlert(boolean isOverviewVideo) {
        String msg = isOverviewVideo ? getResources().getString(R.string.exercise_wizard_continue_without_overview_video) : getResources().getString(R.string.exercise_wizard_continue_without_exercise_video);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createExerciseDelegate.enablePageIndicator(true, 2, true);
                createExerciseDelegate.onVideosRecorded(overviewFilePath, overviewFileName, exerciseFilePath, exerciseFileName);
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Activity videos get one message for either slot.
     */
    private void showConfirmationVideoToDeleteVideo(final boolean isOverviewVideo) {
        String msg;
        if (createExerciseDelegate.isVideoActivity()) {
            msg = getResources().getString(R.string.exercise_wizard_delete_activity_video);
        } else {
            msg = isOverviewVideo ? getResources().getString(R.string.exercise_wizard_delete_overview_video) : getResources().getString(R.string.exercise_wizard_delete_exercise_video);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isOverviewVideo)
                    deleteOverviewVideo();
                else
                    deleteExerciseVideo();
                // The duration is recomputed from the remaining slot. Deleting the exercise video
                // while an overview exists gives the overview's length, and deleting the last
                // video gives 0.
                setVideoDuration();
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Skipped when the crop has already finished before the capture result arrived.
     */
    private void showProgressSpinner() {
        if (isCroppingCompleted == false) {
            showProgressDialog();
        }
    }

    /**
     * A new dialog is created for each capture. Cancelling it stops cropping and sets
     * isCroppingCancelled, so the failure callback that follows shows no retake alert.
     */
    private void showProgressDialog() {
        videoProcessingProgressDialogFragment = new VideoProcessingProgressDialogFragment();
        videoProcessingProgressDialogFragment.setVideoProcessingProgressListener(new VideoProcessingProgressDialogFragment.VideoProcessingProgressListener() {
            @Override
            public void onDialogCancelled() {
                isCroppingCompleted = false;
                isCroppingCancelled = true;
                VideoProcessingHelper.stopCropping();
            }
        });

        videoProcessingProgressDialogFragment.show(getActivity().getSupportFragmentManager(), "Video_Crop_Progress_Dialog");
    }

    /**
     * Progress reported before any dialog exists is dropped.
     */
    private void setProgress(int percent) {
        if (videoProcessingProgressDialogFragment != null) {
            videoProcessingProgressDialogFragment.setProgress(percent);
        }
    }

    private void hideProgressDialog() {
        if (videoProcessingProgressDialogFragment != null)
            videoProcessingProgressDialogFragment.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case OVERVIEW_VIDEO_PERMISSION_REQUEST_CODE: {
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showOverviewVideoCaptureScreen();
                }
                break;
            }
            case EXERCISE_VIDEO_PERMISSION_REQUEST_CODE: {
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showExerciseVideoCaptureScreen();
                }
                break;
            }
            case PRIVATE_VIDEO_PERMISSION_REQUEST_CODE: {
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showVideoCaptureScreen();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
