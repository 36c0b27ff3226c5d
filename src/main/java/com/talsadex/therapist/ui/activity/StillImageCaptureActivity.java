/*
 * Lets the user pick a still image from an overview or exercise video, or take a photo instead,
 * and hands the chosen image's URI back to the caller. Video locations arrive as intent extras; a
 * location containing "https:" is downloaded first and then decoded from the local copy.
 * ExtractAllStillsTask decodes 20 evenly spaced 80x80 thumbnails into a strip, while
 * ExtractStillAtTimeIntervalTask decodes the full-size frame at the chosen strip position.
 * Dragging the scrub bar over the strip picks a position, and releasing it reloads that full
 * frame. A complete thumbnail set is cached per video, so switching back to a video rebuilds the
 * strip without decoding again. Both Select and the camera option launch through one result
 * launcher, which returns the URI and finishes.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.desmond.squarecamera.CameraActivity;
import com.desmond.squarecamera.UseImageActivity;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.utility.BackgroundFileDownloader;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Listens for its own button clicks and for touches on the scrub bar; the two background tasks and
 * the UI thread share the fields below.
 */
public class StillImageCaptureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Extras read in onCreate; either video path may be a local file path or a URL containing
     * "https:".
     */
    public static final String INTENT_EXTRA_OVERVIEW_VIDEO_FILE_PATH = "overview_video_file_path";
    public static final String INTENT_EXTRA_EXERCISE_VIDEO_FILE_PATH = "exercise_video_file_path";
    /**
     * Also forwarded to UseImageActivity and CameraActivity, and it picks the header_thumbnail
     * directory over the image directory.
     */
    public static final String INTENT_EXTRA_HEADER_THUMBNAIL_FLAG = "exercise_header_thumbnail_flag";
    /**
     * Prefix for the downloaded file's name; the rest comes from Common.extractStillNameFromUrl on
     * the remote location.
     */
    private String VIDEO_FILE_NAME = "Video";

    private static final int REQUEST_IMAGE = 0;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;

    //relative layout containing still images
    private RelativeLayout stillImageRelativeLayout;
    //image view selected still
    private ImageView stillImageSelected;
    //overview button
    private Button overviewButton;
    //exercise button
    private Button exerciseButton;
    //text view use camera
    private TextView useCameraText;
    //select button
    private Button selectButton;
    private TextView progressMessageTextView;
    private ProgressBar progressBar;
    private TextView noVideoTextView;

    private Button closeButton;


    private boolean headerThumbnailFlag = false;
    /**
     * Shared by both task types; each doInBackground replaces it with a new instance and releases
     * it in its finally block.
     */
    private FFmpegMediaMetadataRetriever retriever;
    /**
     * The list extractAllStills is filling for the current run; clearStills empties it.
     */
    private ArrayList<Bitmap> images;
    private ExtractAllStillsTask extractAllStillsTask;
    private ExtractStillAtTimeIntervalTask extractStillAtTimeIntervalTask;

    //holds comparative x value
    private int xDelta;
    /**
     * The location of the video whose stills are shown, either overviewVideoLocation or
     * exerciseVideoLocation; Select is enabled only while it is non-empty.
     */
    private String selectedVideoLocation = "";
    /**
     * True while the overview video is chosen; it decides which cache a finished extraction is
     * appended to and which cache the scrub bar reads from.
     */
    private boolean overviewSelectedFlag;

    /**
     * Per-video thumbnail caches, filled only from a complete set of 20 stills; a non-empty cache
     * lets a video switch skip decoding.
     */
    private ArrayList<Bitmap> overviewImages = new ArrayList<>();
    private ArrayList<Bitmap> exerciseImages = new ArrayList<>();
    /**
     * Index 0 to 19 of the strip still under the scrub bar; it is used by the full-size frame
     * task.
     */
    private int selectedStillPosition = 0;
    /**
     * Full-size frame last decoded by ExtractStillAtTimeIntervalTask; Select passes it to
     * UseImageActivity.
     */
    private Bitmap selectedBitmap;

    /**
     * When set, it is told about every completed download before the listener passed to
     * downloadFileOnDevice.
     */
    public static DownloadFileListener downloadVideoFileListener;

    String overviewVideoLocation;
    String exerciseVideoLocation;

    /**
     * Callback for a finished download; videoLocation is the local path of the downloaded file.
     */
    public interface DownloadFileListener {
        public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation);
    }

    /**
     * onCreate method to perform initializations
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_still_image_capture);
        // The stills tip is shown only until UsageDataManager records it as shown.
        if (!UsageDataManager.getSharedInstance().isWizardSelectStillsTipShown()) {
            showTipsScreen();
        }
        getSupportActionBar().hide();

        // Each extra is optional; a missing video path stays null and is treated like an empty
        // one.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_OVERVIEW_VIDEO_FILE_PATH)) {
                overviewVideoLocation = getIntent().getStringExtra(INTENT_EXTRA_OVERVIEW_VIDEO_FILE_PATH);
            }
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_EXERCISE_VIDEO_FILE_PATH)) {
                exerciseVideoLocation = getIntent().getStringExtra(INTENT_EXTRA_EXERCISE_VIDEO_FILE_PATH);
            }
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG)) {
                headerThumbnailFlag = getIntent().getBooleanExtra(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG, false);
            }
        }
        // Views must be found before setupVideoLocation, which sets button colours and may start a
        // task that touches the strip.
        setupViews();
        setupVideoLocation();
        setupFonts();

    }

    /**
     * The overview video takes priority: the exercise video is chosen only when the overview
     * location is null or empty.
     */
    private void setupVideoLocation() {
        if (overviewVideoLocation != null && !overviewVideoLocation.isEmpty()) {
            selectedVideoLocation = overviewVideoLocation;
            overviewSelectedFlag = true;
            toggleButtonState();
        } else {
            selectedVideoLocation = exerciseVideoLocation;
            overviewSelectedFlag = false;
            toggleButtonState();
        }
        // With no location at all, enableButtons(true) re-enables the two video buttons but leaves
        // Select off, and the no-video text is shown.
        if (selectedVideoLocation != null && !selectedVideoLocation.isEmpty()) {
            hideNoVideoText();
            // A remote video is downloaded before extraction, because the extraction tasks read
            // from the local path the download returns.
            if (selectedVideoLocation.contains("https:")) {
                downloadFileOnDevice(new DownloadFileListener() {
                    @Override
                    public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation) {
                        // A run already under way is cancelled and its stills cleared, so two runs
                        // don't add views to the strip at once.
                        if (extractAllStillsTask != null) {
                            extractAllStillsTask.cancel(true);
                            clearStills();
                        }
                        extractAllStillsTask = new ExtractAllStillsTask();
                        extractAllStillsTask.execute(videoLocation);

                    }
                });
            } else {
                extractAllStillsTask = new ExtractAllStillsTask();
                extractAllStillsTask.execute(selectedVideoLocation);
            }

        } else {
            enableButtons(true);
            showNoVideoText();
        }
    }

    /**
     * The flag is set right after the tip activity is started, so the tip appears once even if it
     * is closed at once.
     */
    private void showTipsScreen() {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", 8);
        startActivity(intent);

        UsageDataManager.getSharedInstance().setWizardSelectStillsTipShown(true);

    }

    /**
     * Method to set up views
     */
    private void setupViews() {
        stillImageRelativeLayout = findViewById(R.id.still_image_relative_layout);
        stillImageSelected = findViewById(R.id.still_image_selected_still);

        overviewButton = findViewById(R.id.still_image_button_overview);
        overviewButton.setOnClickListener(this);

        exerciseButton = findViewById(R.id.still_image_button_exercise);
        exerciseButton.setOnClickListener(this);

        useCameraText = findViewById(R.id.still_image_text_use_camera);
        useCameraText.setOnClickListener(this);

        selectButton = findViewById(R.id.still_image_button_select);
        selectButton.setOnClickListener(this);

        progressBar = findViewById(R.id.still_image_progress_bar);
        closeButton = findViewById(R.id.still_image_close_button);
        closeButton.setOnClickListener(this);
        progressMessageTextView = findViewById(R.id.stillProgressMessage);
        noVideoTextView = findViewById(R.id.still_image_text_no_video);
    }

    /**
     * Method to set fonts
     */
    private void setupFonts() {
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, selectButton, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, overviewButton, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, exerciseButton, 2);

        // Underlines the whole "use camera" text so it reads as a link; it is clickable through
        // setupViews.
        SpannableString content = new SpannableString(useCameraText.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        useCameraText.setText(content);

    }

    /**
     * Method to extract all stills from video
     *
     * @return ArrayList<Bitmap>
     */
    private ArrayList<Bitmap> extractAllStills(String videoLocation) {
        // Runs on the ExtractAllStillsTask background thread and returns the thumbnails, an empty
        // list when the video can't be read, or null when that task is cancelled.
        int numOfStills = 20;
        images = new ArrayList<>();
        // The task running this extraction. The field may later point to a newer task.
        final ExtractAllStillsTask currentTask = extractAllStillsTask;

        retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(videoLocation);
            String time = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration throws NumberFormatException, a kind of IllegalArgumentException,
            // so it ends up in the first catch with an empty list.
            int timeInMilliSeconds = Integer.parseInt(time);

            final int STILL_WIDTH = 80;
            final int STILL_HEIGHT = 80;

            for (int i = 0; i < numOfStills; i++) {
                // Duration in milliseconds divided into 20 steps and converted to microseconds for
                // getFrameAtTime; for a 10,000 ms video each step is 500 ms, so still 3 is taken
                // at 1,500,000 µs.
                double timeIntervalForStill = (timeInMilliSeconds / (double) numOfStills) * 1000;

                // The cast binds to timeIntervalForStill alone, so the fraction is dropped before
                // multiplying by i.
                final Bitmap frame = retriever.getFrameAtTime((long) timeIntervalForStill * i, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                final Bitmap finalImage = Common.scaleImageToSize(STILL_WIDTH, STILL_HEIGHT, frame);
                images.add(finalImage);
                final int position = i;

                // Once the first thumbnail is decoded, the full-size frame at the current position
                // is started in parallel so the large preview does not wait for all 20.
                if (i == 0) {
                    extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                    extractStillAtTimeIntervalTask.execute(selectedStillPosition, videoLocation);
                }

                // Checked after each decode, so a cancelled run stops within one frame and adds no
                // more views.
                if (currentTask.isCancelled()) {
                    return null;
                }

                // Views can only be added on the UI thread; position is copied into a final local
                // for the Runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addImageView(finalImage, position);
                    }
                });
            }

            // Posted after every thumbnail, so the scrub bar is the last child and draws over the
            // strip.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addScrubBar();
                }
            });


        } catch (IllegalArgumentException illegalArgumentException) {
            // Decoding errors are only logged, so the stills decoded so far are still returned.
            illegalArgumentException.printStackTrace();
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        } finally {
            try {
                // Release failures are swallowed so they don't replace the result or an earlier
                // exception.
                retriever.release();
            } catch (RuntimeException runtimeException) {
                // Ignore failures while cleaning up.
            }
        }
        // Returns the field itself; ExtractAllStillsTask copies its items into a cache with
        // addAll, so a later clearStills leaves that cache intact.
        return images;
    }

    /**
     * Method which adds Image View
     *
     * @param img      - image to be displayed
     * @param position - image view id
     */
    private void addImageView(Bitmap img, int position) {

        // Places one thumbnail on the strip; its view id equals its position, and onTouch finds
        // the thumbnails by ids 0 to 19.
        ImageView imageView = new ImageView(StillImageCaptureActivity.this);
        imageView.setImageBitmap(img);

        imageView.setBackgroundResource(R.drawable.border);
        imageView.setId(position);
        final float scale = getResources().getDisplayMetrics().density;
        // convert the DP into pixel

        int dpSize = 60;
        // 60 dp in pixels, rounded; at density 2 this is 120 px.
        int pix = (int) (dpSize * scale + 0.5f);
        // Integer division before the float assignment; a 1000 px strip gives 50.
        float res = stillImageRelativeLayout.getWidth() / 20;
        float calc = pix - res;

        float imageSpacing = calc / 19.0f;


        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(pix, pix);

        // Step between thumbnail left edges: with 120 px and res 50, calc is 70, spacing about
        // 3.68 and margin (int)46.3 = 46, so the overlapping 120 px thumbnails start at 0, 46, 92
        // and so on, and the last ends at 874 + 120 = 994 px.
        int margin = (int) (pix - (calc + imageSpacing));
        relativeParams.setMargins(margin * position, 0, 0, 0);
        imageView.setLayoutParams(relativeParams);

        stillImageRelativeLayout.addView(imageView);
    }

    /**
     * The scrub bar starts at the strip's left edge with no left margin; onTouch moves it by
     * changing leftMargin.
     */
    private void addScrubBar() {

        ImageView imageView = new ImageView(StillImageCaptureActivity.this);
        imageView.setImageResource(R.drawable.scrub_bar);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        final float scale = getResources().getDisplayMetrics().density;
        int widthInDp = 15;
        int heightInDp = 75;
        int width = (int) (widthInDp * scale + 0.5f);
        int height = (int) (heightInDp * scale + 0.5f);
        
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height);

        // A negative top margin lets the 75 dp bar stick 20 px above the thumbnails.
        int margin = -20;
        relativeParams.setMargins(0, margin, 0, 0);
        imageView.setLayoutParams(relativeParams);

        imageView.setPadding(8, 0, 8, 0);

        // Only the scrub bar gets the touch listener, so drags on the thumbnails themselves are
        // ignored.
        imageView.setOnTouchListener(this);

        stillImageRelativeLayout.addView(imageView);
    }

    @Override
    public void onClick(View view) {
        // Both video buttons run the same steps, differing only in which location, flag and cache
        // they use.
        switch (view.getId()) {
            //closes still image capture screen
            case R.id.still_image_close_button:
                finish();
                break;
            //shows still images from overview video
            case R.id.still_image_button_overview:
                // The strip is cleared before checking the cache, so a cached set is redrawn from
                // scratch by populateStills.
                selectedVideoLocation = overviewVideoLocation;
                overviewSelectedFlag = true;
                clearStills();
                toggleButtonState();
                if (overviewSelectedFlag && !overviewImages.isEmpty()) {
                    populateStills(overviewImages);
                } else {
                    if (selectedVideoLocation != null && !selectedVideoLocation.isEmpty()) {
                        hideNoVideoText();
                        // Same download-then-extract path as setupVideoLocation; the new
                        // ExtractAllStillsTask appends to the overview cache because the flag was
                        // set above.
                        if (selectedVideoLocation.contains("https:")) {
                            downloadFileOnDevice(new DownloadFileListener() {
                                @Override
                                public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation) {

                                    if (extractAllStillsTask != null) {
                                        extractAllStillsTask.cancel(true);
                                        clearStills();
                                    }
                                    extractAllStillsTask = new ExtractAllStillsTask();
                                    extractAllStillsTask.execute(videoLocation);

                                }
                            });
                        } else {
                            extractAllStillsTask = new ExtractAllStillsTask();
                            extractAllStillsTask.execute(selectedVideoLocation);
                        }

                    } else {
                        enableButtons(true);
                        showNoVideoText();
                    }

                }
                break;
            //shows still images from exercise video
            case R.id.still_image_button_exercise:
                selectedVideoLocation = exerciseVideoLocation;
                overviewSelectedFlag = false;
                clearStills();
                toggleButtonState();
                if (!overviewSelectedFlag && !exerciseImages.isEmpty()) {
                    populateStills(exerciseImages);
                } else {
                    if (selectedVideoLocation != null && !selectedVideoLocation.isEmpty()) {
                        hideNoVideoText();
                        if (selectedVideoLocation.contains("https:")) {
                            downloadFileOnDevice(new DownloadFileListener() {
                                @Override
                                public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation) {

                                    if (extractAllStillsTask != null) {
                                        extractAllStillsTask.cancel(true);
                                        clearStills();
                                    }
                                    extractAllStillsTask = new ExtractAllStillsTask();
                                    extractAllStillsTask.execute(videoLocation);

                                }
                            });
                        } else {
                            extractAllStillsTask = new ExtractAllStillsTask();
                            extractAllStillsTask.execute(selectedVideoLocation);
                        }

                    } else {
                        enableButtons(true);
                        showNoVideoText();
                    }

                }
                break;
            //select current still
            case R.id.still_image_button_select:
                // The bitmap goes through a static field of UseImageActivity rather than the
                // intent.
                UseImageActivity.bitmap = selectedBitmap;
                Intent intent = new Intent(StillImageCaptureActivity.this, UseImageActivity.class);
                intent.putExtra(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG,
                        headerThumbnailFlag);


                // The path picked here is passed under the key "targetDirectory";
                // showImageCaptureScreen passes the same paths under "directory".
                String directory = headerThumbnailFlag ? "/IHH/Therapist/Media/wizard_files/header_thumbnail" :
                        "/IHH/Therapist/Media/wizard_files/image";

                intent.putExtra("targetDirectory", directory);

                // A RESULT_OK from UseImageActivity finishes this activity with the image URI.
                imageActivityResultLauncher.launch(intent);
                break;
            //intent to image capture activity
            case R.id.still_image_text_use_camera:
                useCameraClicked();
                break;
        }
    }

    /**
     * Asks for the camera permissions and opens the camera at once only if they are already
     * granted.
     */
    private void useCameraClicked() {

        RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS,
                Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        // When the permissions are not yet granted, the camera opens from
        // onRequestPermissionsResult once every one of them is granted.
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS))
            showImageCaptureScreen();

    }

    /**
     * Opens the camera instead of a video still; its result goes through the same launcher as
     * Select.
     */
    private void showImageCaptureScreen() {
        Intent intent = new Intent(StillImageCaptureActivity.this, CameraActivity.class);
        intent.putExtra(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG,
                headerThumbnailFlag);

        String directory = headerThumbnailFlag ? "/IHH/Therapist/Media/wizard_files/header_thumbnail" :
                "/IHH/Therapist/Media/wizard_files/image";

        intent.putExtra("directory", directory);

        imageActivityResultLauncher.launch(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:

                // Any denied permission leaves the screen as it is.
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults))
                    showImageCaptureScreen();

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * onTouch method behaviour
     * 1- Touch down on the scrub bar cancels loading and captures the x offset
     * 2- drag moves the scrub bar and shows the still under it
     * 3- release loads the full-size still for the selected position
     * */

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw screen x, so the layout's own position on screen must be subtracted before comparing
        // with thumbnail bounds.
        int x = (int) motionEvent.getRawX();
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Stops any pending full-size decode so it can't overwrite the preview while the
                // user drags.
                extractStillAtTimeIntervalTask.cancel(true);
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Distance from the finger to the bar's left margin, kept during the drag so the
                // bar doesn't jump under the finger.
                xDelta = x - lParams.leftMargin;
                break;

            case MotionEvent.ACTION_UP:
                // The full frame is decoded from a local file, so a remote video goes through
                // downloadFileOnDevice again before the decode.
                if (selectedVideoLocation.contains("https:")) {
                    downloadFileOnDevice(new DownloadFileListener() {
                        @Override
                        public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation) {
                            extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                            extractStillAtTimeIntervalTask.execute(selectedStillPosition, videoLocation);
                        }
                    });
                } else {
                    extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                    extractStillAtTimeIntervalTask.execute(selectedStillPosition, selectedVideoLocation);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // previousPosition and prevXStart are both the layout's left edge, so the test
                // below accepts x between twice that edge and the layout's width.
                int relativeX = (int) motionEvent.getRawX();
                int prevXStart = stillImageRelativeLayout.getLeft();
                int prevXEnd = stillImageRelativeLayout.getRight();
                int previousPosition = stillImageRelativeLayout.getLeft();

                if ((relativeX < (prevXEnd - prevXStart)) && (relativeX > (previousPosition + prevXStart))) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                            .getLayoutParams();
                    // Keeps the grab offset from ACTION_DOWN.
                    layoutParams.leftMargin = x - xDelta;
                    view.setLayoutParams(layoutParams);


                    // Maps the touch to a thumbnail: thumbnail i matches when its left edge is at
                    // or left of the touch and the next one's left edge is beyond it; with a 46 px
                    // step a touch 100 px into the strip gives 92 <= 100 < 138, so i is 2.
                    for (int i = 0; i < 20; i++) {
                        if (i == 20 - 1) {
                            ImageView tempView = findViewById(i);

                            // the last still has no right neighbour, so only its left edge is checked
                            int relativeLeftBound = tempView.getLeft();
                            if (relativeX - prevXStart >= relativeLeftBound) {
                                Log.d("Which Image to load", "Image : " + i);
                                selectedStillPosition = i;
                                if (overviewSelectedFlag)
                                    stillImageSelected.setImageBitmap(overviewImages.get(i));
                                else
                                    stillImageSelected.setImageBitmap(exerciseImages.get(i));
                            }
                        } else {
                            ImageView v1 = findViewById(i);
                            ImageView v2 = findViewById(i + 1);
                            int leftBound = v1.getLeft();
                            int rightBound = v2.getLeft();
                            Log.d("leftBound", i + " onTouch: " + leftBound + "X value : " + x);
                            Log.d("rightBound", " onTouch: " + rightBound);
                            // While dragging, the preview shows the 80x80 cached thumbnail; the
                            // full-size frame is only decoded on release.
                            if (relativeX - prevXStart >= leftBound && relativeX - prevXStart < rightBound) {
                                Log.d("Which Image to load", "Image : " + i);
                                selectedStillPosition = i;
                                if (overviewSelectedFlag)
                                    stillImageSelected.setImageBitmap(overviewImages.get(i));
                                else
                                    stillImageSelected.setImageBitmap(exerciseImages.get(i));
                            }
                        }
                    }
                }
                break;
        }
        // Forces the strip to redraw after the margin change.
        stillImageRelativeLayout.invalidate();
        // Consuming every event is what lets the bar receive the MOVE and UP events that follow
        // DOWN.
        return true;
    }

    /**
     * AsyncTask to populate stills in relative layout
     */


    private class ExtractAllStillsTask extends AsyncTask {

        /**
         * Runs on the UI thread before doInBackground, so the strip is empty and the buttons are
         * off before any thumbnail is posted.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clearStills();
            enableButtons(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The flag is read when the background work runs, and a full set of stills is
            // appended to that video's cache. Later switches to this video reuse the cache instead
            // of decoding again.
            ArrayList<Bitmap> stills = extractAllStills((String) params[0]);
            // A partial or cancelled run is not cached, so the next switch to this video decodes
            // it again.
            if (stills == null || stills.size() < 20)
                return stills;
            if (overviewSelectedFlag)
                overviewImages.addAll(stills);
            else
                exerciseImages.addAll(stills);
            return stills;
        }

        @Override
        protected void onPostExecute(Object o) {
            // AsyncTask skips onPostExecute for a cancelled task, and a partial list keeps the
            // buttons off until the full-size frame task re-enables them.
            super.onPostExecute(o);
            // A video that can't be read gives no stills, and no full-size still re-enables the
            // buttons. The video buttons come back with the no-video text; Select stays off.
            if (o != null && ((ArrayList<Bitmap>) o).isEmpty()) {
                enableButtons(true);
                selectButton.setEnabled(false);
                showNoVideoText();
            }
        }
    }

    /**
     * AsyncTask to load the full-size still at the selected position
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the Integer still position and params[1] the local video path.
            retriever = new FFmpegMediaMetadataRetriever();
            try {
                retriever.setDataSource((String) params[1]);
                String time = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                int timeInMilliSeconds = Integer.parseInt(time);

                // Uses the same 20-step spacing as extractAllStills, so position i decodes the
                // frame at the time of thumbnail i.
                double timeIntervalForStill = (timeInMilliSeconds / 20.0) * 1000;

                // Unlike the thumbnails, the frame is not scaled.
                final Bitmap bitmap = retriever.getFrameAtTime(((int) params[0] * (long) timeIntervalForStill), FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                // Assigned before the cancellation check; only the preview update is skipped when
                // the task is cancelled.
                selectedBitmap = bitmap;
                if (isCancelled())
                    return null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stillImageSelected.setImageBitmap(selectedBitmap);
                    }
                });

            } catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            } catch (RuntimeException runtimeException) {
                runtimeException.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException runtimeException) {
                    // Ignore failures while cleaning up.
                }
            }
            return null;
        }

        /**
         * Not reached after cancel(true), so a drag keeps the buttons in whatever state they were
         * in.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // On the normal path this is what turns the buttons back on after ExtractAllStillsTask
            // disabled them.
            enableButtons(true);
        }
    }

    /**
     * Registered as a field initialiser, since registerForActivityResult has to be called before
     * the activity starts.
     */
    ActivityResultLauncher<Intent> imageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {

                // Any other result leaves this screen open so another still can be chosen.
                if (result.getResultCode() == RESULT_OK) {

                    // The picked image's URI is passed back unchanged as the data of this
                    // activity's result.
                    Uri uri = result.getData().getData();
                    Log.d("Image Uri", uri.toString());
                    Intent resultIntent = new Intent();
                    resultIntent.setData(uri);

                    setResult(RESULT_OK, resultIntent);
                    finish();
                }


            });

    /**
     * Method to populate the stills in relative layout
     *
     * @param images - images to be placed on screen
     */
    private void populateStills(ArrayList<Bitmap> images) {
        // Rebuilds the strip from a cache and loads the full-size frame for position 0,
        // downloading first when the location is remote.
        clearStills();
        if (selectedVideoLocation != null && !selectedVideoLocation.isEmpty()) {
            hideNoVideoText();
            if (selectedVideoLocation.contains("https:")) {
                downloadFileOnDevice(new DownloadFileListener() {
                    @Override
                    public void onVideoDownloadComplete(boolean isOverviewVideo, String videoLocation) {
                        extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                        extractStillAtTimeIntervalTask.execute(0, videoLocation);
                    }
                });
            } else {
                extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                extractStillAtTimeIntervalTask.execute(0, selectedVideoLocation);
            }

        } else {
            enableButtons(true);
            showNoVideoText();
        }
        // Uses the same layout math as addImageView, so cached and freshly decoded strips line up
        // the same way.
        for (int i = 0; i < images.size(); i++) {
            ImageView imageView = new ImageView(StillImageCaptureActivity.this);
            imageView.setImageBitmap(images.get(i));
            imageView.setBackgroundResource(R.drawable.border);
            imageView.setId(i);
            final float scale = getResources().getDisplayMetrics().density;
            // convert the DP into pixel

            int dpSize = 60;
            float res = stillImageRelativeLayout.getWidth() / 20;
            int pix = (int) (dpSize * scale + 0.5f);
            float calc = pix - res;

            float imageSpacing = calc / 19.0f;


            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(pix, pix);

            int margin = (int) (pix - (calc + imageSpacing));

            relativeParams.setMargins(margin * i, 0, 0, 0);
            imageView.setLayoutParams(relativeParams);

            // Add this view to the layout
            stillImageRelativeLayout.addView(imageView);
        }
        // Added after the thumbnails so it draws over them.
        addScrubBar();
    }


    /**
     * Buttons stay off and the progress bar shows until the download callback; each call starts a
     * new BackgroundFileDownloader for selectedVideoLocation.
     */
    private void downloadFileOnDevice(DownloadFileListener listener) {
        enableButtons(false);
        showProgressBar();

        new BackgroundFileDownloader(StillImageCaptureActivity.this, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(),
                selectedVideoLocation, VIDEO_FILE_NAME + Common.extractStillNameFromUrl(selectedVideoLocation), Constants.MEDIA_TYPE_VIDEO)
                .downFileFromServer(new BackgroundFileDownloader.FetchedFileDelegate() {
                    @Override
                    public void fetchFileDone(String videoLocation) {
                        hideProgressBar();
                        enableButtons(true);
                        // The current overviewSelectedFlag is reported, not the flag at the time
                        // the download started.
                        if (downloadVideoFileListener != null) {
                            downloadVideoFileListener.onVideoDownloadComplete(overviewSelectedFlag, videoLocation);
                        }
                        // The per-call listener runs last and starts the extraction that needed
                        // the local file.
                        listener.onVideoDownloadComplete(overviewSelectedFlag, videoLocation);
                    }
                });
    }

    /**
     * Removes every child of the strip, the scrub bar included, and clears the preview image.
     */
    private void clearStills() {
        stillImageSelected.setImageBitmap(null);
        stillImageRelativeLayout.removeAllViews();
        if (images != null)
            images.clear();

    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressMessageTextView.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressMessageTextView.setVisibility(View.GONE);
    }

    /**
     * If an overview location exists, a missing video must be the exercise one; otherwise the
     * overview video is the missing one.
     */
    private void showNoVideoText() {
        noVideoTextView.setVisibility(View.VISIBLE);
        noVideoTextView.setText((overviewVideoLocation != null && !overviewVideoLocation.isEmpty()) ? getResources().getString(R.string.no_exercise_video) : getResources().getString(R.string.no_overview_video));
    }

    private void hideNoVideoText() {
        noVideoTextView.setVisibility(View.GONE);
    }

    /**
     * Select is forced off whenever no video location is chosen, whatever enable says.
     */
    private void enableButtons(boolean enable) {
        if (selectedVideoLocation != null && !selectedVideoLocation.isEmpty()) {
            selectButton.setEnabled(enable);
        } else {
            selectButton.setEnabled(false);
        }
        overviewButton.setEnabled(enable);
        exerciseButton.setEnabled(enable);
    }

    /**
     * Fills the chosen video's button green with white text and gives the other button the
     * reverse.
     */
    private void toggleButtonState() {
        if (overviewSelectedFlag) {
            overviewButton.setBackgroundColor(getResources().getColor(R.color.button_green_background));
            overviewButton.setTextColor(getResources().getColor(R.color.white_background_color));

            exerciseButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
            exerciseButton.setTextColor(getResources().getColor(R.color.button_green_background));

        } else {
            exerciseButton.setBackgroundColor(getResources().getColor(R.color.button_green_background));
            exerciseButton.setTextColor(getResources().getColor(R.color.white_background_color));

            overviewButton.setBackgroundColor(getResources().getColor(R.color.white_background_color));
            overviewButton.setTextColor(getResources().getColor(R.color.button_green_background));
        }
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise, with width and height swapped; the source
     * is left as it is.
     */
    private Bitmap rotateBitmap(Bitmap source) {

        Bitmap rotatedBitmap = null;

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // The final true turns on bitmap filtering for the rotated copy.
        rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        return rotatedBitmap;

    }


}
