/*
 * Records video with the legacy Camera and MediaRecorder APIs, or lets the user pick a gallery
 * video, then hands the result to a review or aspect-ratio fragment. View setup opens the camera,
 * sizes the preview from the chosen recording resolution, and in one layout pass sizes a mask over
 * the part of the preview taller than its width. Record taps drive a state machine over
 * isRecording, recordingPaused and recordingInitiated. On API 24 and above a take can pause and
 * resume and Done ends it; below that the second tap ends it. Recording releases the preview
 * camera and reopens it for the recorder; onPause releases both and onResume reopens the preview.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.utility.RecordTimer;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Fragment that owns the camera, the recorder and the record controls, and also receives timer
 * ticks from RecordTimer.
 */
public class VideoFragment extends Fragment implements View.OnClickListener, RecordTimer.TickListener {
    public static final String TAG = VideoFragment.class.getSimpleName();
    public static final String VIDEO_KEY = "video";
    public static final String CAMERA_ID_KEY = "camera_id";
    /**
     * Set in initializeViews from the chosen resolution, so it reflects the camera open when the
     * view was last built.
     */
    public static Size recordingSize;
    /**
     * Absolute path of the latest take's output file, written each time a recorder is prepared.
     */
    public static String videoPath = "";
    private static final int SELECT_VIDEO_ACTIVITY_REQUEST_CODE = 203;
    private final int MAX_HEIGHT = 1080;
    /**
     * Static, so it is shared by every instance and passed on to the review and aspect-ratio
     * fragments.
     */
    private static VideoProcessingListener videoProcessingListener;
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";
    private MediaRecorder mediaRecorder;
    /**
     * Shared result of getCameraInstance; after each open it points at the same object as
     * myCamera.
     */
    static Camera camera = null;
    private TextView timerTextView, clickToStartTextView, closeButton;
    private ImageView record, recentVideo, filterCamera, swapCamera;
    private int displayOrientation;
    private SurfaceHolder surfaceHolder;
    private Camera myCamera;
    private MyCameraSurfaceView myCameraSurfaceView;
    private FrameLayout myCameraPreview;
    private long systemTimeInMillis;
    /**
     * recordingInitiated marks that a take began since the view was built, which decides whether
     * Done reviews or cancels; recordingPaused is used only on API 24 and above.
     */
    private boolean isRecording, isGrayScaleEnabled, recordingInitiated, recordingPaused;
    private Handler handler;
    private RecordTimer recordTimer;
    private MediaMetadataRetriever retriever;
    private File[] files;
    /**
     * Holds a facing constant that is also passed to Camera.open as the camera id.
     */
    private int mCameraID;

    /**
     * The videoName argument is stored under TARGET_DIRECTORY_KEY and is later used as the
     * subfolder of the app files directory for output.
     */
    public static Fragment newInstance(String videoPropertyJson, String videoName) {
        Fragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_KEY, videoPropertyJson);
        bundle.putString(TARGET_DIRECTORY_KEY, videoName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start uses the back camera, and a recreation restores the camera last chosen.
        if (savedInstanceState == null) {
            mCameraID = getBackCameraID();
        } else {
            mCameraID = savedInstanceState.getInt(CAMERA_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        setupViews(view);
        initializeViews(view);
        return view;
    }

    public static void setVideoProcessingListener(VideoProcessingListener videoProcessingListener) {
        VideoFragment.videoProcessingListener = videoProcessingListener;
    }

    /**
     * Resets the three recording flags, so a rebuilt view always starts idle.
     */
    private void setupViews(View view) {
        isRecording = false;
        recordingPaused = false;
        recordingInitiated = false;

        record = (ImageView) view.findViewById(R.id.video_capture_record);
        record.setOnClickListener(this);

        swapCamera = (ImageView) view.findViewById(R.id.video_capture_flip);
        swapCamera.setOnClickListener(this);
        filterCamera = (ImageView) view.findViewById(R.id.video_capture_filter);
        filterCamera.setOnClickListener(this);
        closeButton = (TextView) view.findViewById(R.id.video_capture_close);
        closeButton.setOnClickListener(this);

        recentVideo = (ImageView) view.findViewById(R.id.video_capture_recent);
        recentVideo.setOnClickListener(this);
        timerTextView = (TextView) view.findViewById(R.id.videoCaptureTimer);
        clickToStartTextView = (TextView) view.findViewById(R.id.video_text_click_to_start);

        // On API 24 and above a take can pause, so the close control becomes Done and can finish a
        // take.
        if(shouldSupportPause()) {
            closeButton.setText(R.string.text_done);
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Timer and handler are created on each start; onTick needs the handler to exist first.
        recordTimer = new RecordTimer(this);
        handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                // The message object is always the formatted time string that onTick puts there.
                String data = (String) inputMessage.obj;
                timerTextView.setText(data);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // myCamera is null after onPause releases it, so the preview is reopened only then.
        if(myCamera == null) {
            restartPreview();
        }
    }

    /**
     * Posts through the main-looper handler, so the timer text is set on the UI thread whatever
     * thread the tick arrives on.
     */
    @Override public void onTick(String time) {
        Message msg = handler.obtainMessage();
        msg.obj = time;
        handler.sendMessage(msg);
    }

    private void restartPreview() {
        // The old camera is stopped and released first, because a camera that is still open can't
        // be opened again.
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
        myCamera = getCameraInstance(mCameraID);
        if (myCamera == null) {
            Toast.makeText(getActivity(), "Failed to get Camera", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        startCameraPreview();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CAMERA_ID_KEY, mCameraID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Falls back to the back camera when the device reports no front camera feature.
     */
    private int getFrontCameraID() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : getBackCameraID();
    }

    private int getBackCameraID() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private void initializeViews(View view) {
        myCamera = getCameraInstance(mCameraID);
        // Without a camera the screen closes, as it does when a recording can't be prepared.
        if (myCamera == null) {
            Toast.makeText(getActivity(), "Failed to get Camera", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        // Rotation is set before the surface view starts the preview.
        determineDisplayOrientation();

        myCameraSurfaceView = new MyCameraSurfaceView(getActivity(), myCamera);
        myCameraPreview = (FrameLayout) view.findViewById(R.id.video_capture_videoview);
        myCameraPreview.addView(myCameraSurfaceView);

        // Example: a screen 1080 wide with a 1920x1080 recording size gives a multiplier of
        // 1920/1080 and a surface 1920 high. Width and height of the size are swapped for the
        // portrait view.
        Size videoSize = getDesiredResolution(getSupportedVideoSizes(myCamera));
        recordingSize = videoSize;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float multiplier = ((float) videoSize.width / videoSize.height);
        int height = (int) (width * multiplier);
        myCameraSurfaceView.getHolder().setFixedSize(width, height);

        myCameraSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int width = myCameraSurfaceView.getWidth();
                int height = myCameraSurfaceView.getHeight();
                // Example: a 1080x1920 surface gives diff 420, and the mask height becomes 840,
                // the part below a 1080x1080 area.
                int diff = (height - width) / 2;
                final View bottomMask = view.findViewById(R.id.video_capture_bottomMask);
                if (bottomMask.getHeight() != diff) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomMask.getLayoutParams();
                    params.height = diff * 2;
                    bottomMask.setLayoutParams(params);
                    bottomMask.bringToFront();
                }
                // The listener removes itself, so the mask is sized on the first layout only.
                myCameraSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Order matters: the recorder is reset and released, and then the camera is locked again,
     * because prepareMediaRecorder unlocked it for the recorder.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            myCamera.lock();
        }
    }

    /**
     * Only the instance field is cleared; the static camera field keeps its reference.
     */
    private void releaseCamera() {
        if (myCamera != null) {
            myCamera.release();
            myCamera = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the recorder drops the take, so its timer stops and the next tap starts a new
        // take rather than pausing or resuming a released recorder; Done then closes as before
        // any take.
        if (isRecording) {
            recordTimer.stopTimer();
        }
        isRecording = false;
        recordingPaused = false;
        recordingInitiated = false;
        releaseMediaRecorder();
        releaseCamera();
    }

    /**
     * Picks the size whose height is nearest to 1080; the first entry wins unless a later one is
     * strictly closer. Example: heights 480, 720 and 1088 give diffs 600, 360 and 8, so 1088 is
     * chosen. An empty list throws on get(0).
     */
    private Size getDesiredResolution(List<Size> list) {
        Size desiredSize = list.get(0);
        int nearestHeight = MAX_HEIGHT;
        for (Size size : list) {
            int diff = Math.abs(MAX_HEIGHT - size.height);
            if (diff < nearestHeight) {
                desiredSize = size;
                nearestHeight = diff;
            }
        }
        return desiredSize;
    }

    /**
     * Falls back to preview sizes when the camera reports no separate video sizes.
     */
    private List<Size> getSupportedVideoSizes(Camera camera) {
        if (camera.getParameters().getSupportedVideoSizes() != null) {
            return camera.getParameters().getSupportedVideoSizes();
        } else {
            return camera.getParameters().getSupportedPreviewSizes();
        }
    }

    private Camera getCameraInstance(int cameraID) {
        // The result is stored in the static field. If open throws, the exception is only printed
        // and null is returned, not a camera opened before and since released.
        try {
            camera = Camera.open(cameraID);
        } catch (Exception e) {
            camera = null;
            System.out.println(e);
        }
        return camera;
    }

    /**
     * Opens the camera anew, so startRecording releases the preview camera before calling this.
     */
    private boolean prepareMediaRecorder() {

        checkIfFolderPresent(getArguments().getString(TARGET_DIRECTORY_KEY));
        myCamera = getCameraInstance(mCameraID);
        if (isGrayScaleEnabled) {
            applyGrayScaleEffect();
        }
        determineDisplayOrientation();
        getDesiredResolution(getSupportedVideoSizes(myCamera));

        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before the recorder can take it; releaseMediaRecorder locks
        // it again.
        myCamera.unlock();
        mediaRecorder.setCamera(myCamera);
        CamcorderProfile camcorderProfile;
        // Front takes get a 270 degree hint and that camera's high profile, or its low profile if
        // high is missing; back takes get 90 degrees and the default camera's high profile.
        if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            //is front
            int frontOrientation= 270;
            mediaRecorder.setOrientationHint(frontOrientation);
            camcorderProfile = CamcorderProfile.hasProfile(mCameraID, CamcorderProfile.QUALITY_HIGH) ?
                            CamcorderProfile.get(mCameraID, CamcorderProfile.QUALITY_HIGH) :
                            CamcorderProfile.get(mCameraID, CamcorderProfile.QUALITY_LOW);

        }else { //is back
           int backOrientation= 90;
           mediaRecorder.setOrientationHint(backOrientation);
           camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        }
        // Sources are set before setProfile, which needs them, and the output file is set before
        // prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(camcorderProfile);
        // Keeps only the last three digits of the clock, so the name is 0 to 999; a clock ending
        // in 4567 gives 567.mp4. The same number names the file for the review and cancel paths.
        systemTimeInMillis = System.currentTimeMillis() % 1000;
        mediaRecorder.setOutputFile(getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");
        videoPath = getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4";
        mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            // Failure releases the recorder and relocks the camera before returning false.
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * If the camera rejects the mono effect, the flag is turned off so later opens don't retry it,
     * and a toast is shown.
     */
    private void applyGrayScaleEffect() {
        try {
            Camera.Parameters cameraParameters = myCamera.getParameters();
            cameraParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
            myCamera.setParameters(cameraParameters);
        }catch (Exception e){
            isGrayScaleEnabled = false;
            Toast.makeText(getActivity(), "Effect not supported.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // The ids are checked one by one; each view has one id, so one branch runs per tap.
        int id = view.getId();

        if (id == R.id.video_capture_flip) {
            onFlipCameraClicked();
        }
        if (id == R.id.video_capture_filter) {
            onFilterCameraClicked();
        }
        if (id == R.id.video_capture_record) {
            onRecordClicked();
        }
        if( id == R.id.video_capture_recent){
            onRecentVideoClicked();
        }

        // Done with a started take stops the timer only while recording, as a paused take has a
        // stopped timer, then stops the recorder and opens review.
        if (id == R.id.video_capture_close) {
            if(shouldSupportPause()) {
                if(recordingInitiated) {
                    if (isRecording) {
                        recordTimer.stopTimer();
                    }
                    stopRecording();
                    showVideoReviewFragment();
                } else {
                    popFragment();
                }
            } else {
                popFragment();
            }
        }
    }

    /**
     * Before any take systemTimeInMillis is still 0, so the path ends in 0.mp4. The activity then
     * finishes with RESULT_CANCELED.
     */
    private void popFragment() {
        VideoProcessingHelper.deleteVideo(
                getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Toggling restarts the preview on a fresh camera, whose default parameters clear a mono
     * effect and whose start reapplies it when enabled.
     */
    private void onFilterCameraClicked() {
        if (isGrayScaleEnabled) {
            isGrayScaleEnabled = false;
            filterCamera.setImageResource(R.drawable.camera_filter_color);
        } else {
            isGrayScaleEnabled = true;
            filterCamera.setImageResource(R.drawable.camera_filter_grayscale);
        }
        restartPreview();
    }

    private void onFlipCameraClicked() {
        if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraID = getBackCameraID();
        } else {
            mCameraID = getFrontCameraID();
        }
        restartPreview();
    }

    /**
     * Stops the timer when a take is running, then opens the gallery picker.
     */
    private void onRecentVideoClicked() {
        if (isRecording) {
            recordTimer.stopTimer();
        }
        showGalleryPicker();
    }

    /**
     * Registered as a field initializer, because AndroidX requires registerForActivityResult
     * before the fragment is created. A cancelled pick or one without data does nothing.
     */
    ActivityResultLauncher<Intent> showGalleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri mImageUri = result.getData().getData();
                        String realPath = getRealPathFromURI(getActivity(), mImageUri);

                        // The picked file's path replaces this fragment on the back stack, so Back
                        // returns to the camera.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, VideoAspectRatioFragment
                                        .newInstance(realPath,
                                                getArguments().getString(VIDEO_KEY), videoProcessingListener
                                                , getArguments().getString(TARGET_DIRECTORY_KEY)), VideoAspectRatioFragment.TAG)
                                .addToBackStack(null).commit();
                    }
                }
            });

    public void showGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        showGalleryActivityResultLauncher.launch(intent);
    }

    /**
     * Reads the DATA column of the first row for the picked uri; the cursor is closed on every
     * path, including a throw.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every tap marks a take as started, so Done reviews afterwards. A tap while recording stops
     * the timer and pauses or ends the take; a tap while idle resumes a paused take or starts a
     * new one.
     */
    private void onRecordClicked() {
        recordingInitiated = true;
        if (isRecording) {
            // Buttons are enabled and then, on the pause path, disabled again, so they stay off
            // while a paused take is open.
            enableButtons(true);
            isRecording = false;
            recordTimer.stopTimer();
            try {
                if(shouldSupportPause()) {
                    enableButtons(false);
                    record.setBackgroundResource(R.drawable.exercise_btn_recording_resume);
                    mediaRecorder.pause();
                    recordingPaused = true;
                } else {
                    stopRecording();
                    showVideoReviewFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            enableButtons(false);
            clickToStartTextView.setVisibility(View.INVISIBLE);
            try {
                if(shouldSupportPause()) {
                    if(recordingPaused) {
                        record.setBackgroundResource(R.drawable.exercise_btn_recording_pause);
                        mediaRecorder.resume();
                    } else {
                        startRecording();
                    }
                    // Cleared after either branch, so a later stop tap sees a running take.
                    recordingPaused = false;
                } else {
                    startRecording();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set and started after the try, so the timer runs even when starting threw and only
            // printed its exception.
            isRecording = true;
            recordTimer.startTimer(1000);
        }
    }

    private void startRecording() {
        // Releases the preview camera, which prepareMediaRecorder reopens for the recorder.
        releaseCamera();
        if (!prepareMediaRecorder()) {
            Toast.makeText(getActivity(), "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        // The pause icon shows where the next tap pauses; below API 24 the active icon shows where
        // it stops.
        if(shouldSupportPause()) {
            record.setBackgroundResource(R.drawable.exercise_btn_recording_pause);
        } else {
            record.setBackgroundResource(R.drawable.exercise_btn_recording_active);
        }
        mediaRecorder.start();
    }

    private void stopRecording() {
        // Icon is reset before stopping, and the recorder is released even when stop throws.
        record.setBackgroundResource(R.drawable.exercise_btn_recording_inactive);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when the take holds no data yet, e.g. Done right after the start.
                e.printStackTrace();
            }
        }
        releaseMediaRecorder();
    }

    /**
     * Passes the file number, so review opens the take just written in the same folder.
     */
    private void showVideoReviewFragment() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        VideoReviewFragment.newInstance(systemTimeInMillis,
                                getArguments().getString(VIDEO_KEY), videoProcessingListener, getArguments().getString(TARGET_DIRECTORY_KEY)), VideoReviewFragment.TAG)
                .addToBackStack(null).commit();
    }

    /**
     * Flip, filter and recent controls are locked out while a take is open.
     */
    private void enableButtons(boolean isEnabled) {
        swapCamera.setEnabled(isEnabled);
        filterCamera.setEnabled(isEnabled);
        recentVideo.setEnabled(isEnabled);
    }

    /**
     * Creates the output subfolder under the app files directory when absent; the mkdirs result is
     * not checked.
     */
    public void checkIfFolderPresent(String targetDirectory) {

        File folder = new File(getActivity().getFilesDir().toString(), targetDirectory);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Probes by opening the default camera: a RuntimeException means it is busy, otherwise the
     * probe camera is released and false returned.
     */
    public boolean isCameraInUse(Camera c) {
        Camera openedCamera;
        try {
            openedCamera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        }
        if (openedCamera != null) {
            openedCamera.release();
        }
        return false;
    }

    /**
     * Subtracts the screen rotation from the sensor orientation modulo 360. Example: sensor 90
     * with ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
     */
    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        result = (cameraInfo.orientation - degrees + 360) % 360;
        displayOrientation = result;
        myCamera.setDisplayOrientation(result);
    }


    /**
     * Surface that keeps the outer preview camera bound to its holder as the surface is created
     * and changes.
     */
    public class MyCameraSurfaceView extends SurfaceView implements
            SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public MyCameraSurfaceView(Context context, Camera camera) {
            super(context);
            // Writes the outer myCamera field, which the callbacks below use.
            myCamera = camera;
            mHolder = getHolder();
            mHolder.addCallback(MyCameraSurfaceView.this);
        }

        /**
         * Stopping first may throw when no preview is running, and that is ignored; the preview is
         * then rebound to the holder and restarted.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (mHolder.getSurface() == null) {
                return;
            }
            try {
                myCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                myCamera.setPreviewDisplay(mHolder);
                myCamera.startPreview();
            } catch (Exception e) {
            }
        }

        /**
         * Opens the camera and starts the preview, then keeps the holder for later
         * startCameraPreview calls such as restartPreview.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                myCamera = getCameraInstance(mCameraID);
                startCameraPreview();
                surfaceHolder = holder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceDestroyed(SurfaceHolder arg0) {

        }
    }

    /**
     * Rotation is set and the mono effect applied before the preview starts; failures are only
     * printed.
     */
    private void startCameraPreview() {
        determineDisplayOrientation();
        try {

            if (isGrayScaleEnabled) {
                applyGrayScaleEffect();
            }
            myCamera.setPreviewDisplay(surfaceHolder);
            myCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the sync frame nearest to time 0, scales it to 80x80 without filtering, and shows it
     * on the UI thread since this can run in the background task. The retriever is released in
     * every case.
     */
    private void extractStillAtTimeInterval(String video) {
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video);
            Bitmap originalImage = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            final Bitmap finalImage = Bitmap.createScaledBitmap(originalImage, 80, 80, false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recentVideo.setVisibility(View.VISIBLE);
                    recentVideo.setImageBitmap(finalImage);

                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Number that names the current take's file.
     */
    public long getSystemTimeInMillis() {
        return systemTimeInMillis;
    }

    /**
     * A key press acts like a tap on the record button.
     */
    public void myOnKeyDown() {
        onRecordClicked();
    }

    /**
     * Runs thumbnail extraction off the UI thread; the first argument is the video path.
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask {
        @Override protected Object doInBackground(Object[] objects) {
            extractStillAtTimeInterval((String) objects[0]);
            return null;
        }
    }

    /**
     * MediaRecorder pause and resume exist only from API 24, which is Build.VERSION_CODES.N.
     */
    private boolean shouldSupportPause() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }
}
