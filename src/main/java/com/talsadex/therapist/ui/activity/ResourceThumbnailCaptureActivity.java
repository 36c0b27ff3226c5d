/*
 * Lets the user pick a thumbnail for a video resource, either by scrubbing through stills taken
 * from the video or by taking a photo. A background task samples 20 evenly spaced frames and shows
 * them as overlapping stills across a strip, then adds a draggable scrub bar. Dragging swaps the
 * large preview to the still under the bar, and releasing decodes a full frame at that position
 * with a second task into selectedBitmap. Videos whose path contains "https:" are downloaded to
 * the device before extraction. The select path and the camera path both open another activity,
 * and the image Uri it returns becomes this activity's own result.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.utility.BackgroundFileDownloader;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ResourceThumbnailCaptureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final int REQUEST_IMAGE = 0;

    /**
     * Request code matched in onRequestPermissionsResult, so the camera opens once the user has
     * answered the permission prompt.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;

    private RelativeLayout thumbnailRelativeLayout;

    private ImageView thumbnailSelected;

    /**
     * Scaled stills in strip order; index i matches the view id i set in addImageView, and onTouch
     * reads the list by that index to update the preview.
     */
    private ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
    /**
     * Kept so a running extraction can be cancelled before a new one replaces it.
     */
    private ExtractAllStillsTask extractAllStillsTask;
    /**
     * Cancelled on touch-down of the scrub bar and replaced on each release.
     */
    private ExtractStillAtTimeIntervalTask extractStillAtTimeIntervalTask;

    private String videoPath;
    /**
     * Shared by both tasks: each assigns a fresh retriever here and releases it in its own finally
     * block.
     */
    private FFmpegMediaMetadataRetriever retriever;

    /**
     * Full-size frame written by the single-frame task on its background thread and handed to
     * UseImageActivity when select is pressed.
     */
    private Bitmap selectedBitmap;

    private Button selectButton;


    private TextView useCameraButton;

    private Button closeButton;

    private ProgressBar progressBar;

    private TextView progressMessageTextView;

    /**
     * Offset between the finger's raw X and the scrub bar's left margin at touch-down, so that
     * moving keeps the bar under the same point of the finger.
     */
    private int xDelta;
    /**
     * Index 0 to 19 of the still under the scrub bar; it starts at 0, so the first preview is the
     * video's first frame.
     */
    private int selectedThumbnailPosition = 0;

    /**
     * Prefix of the downloaded file's name; the rest is taken from the URL.
     */
    private String VIDEO_FILE_NAME = "Video";


    /**
     * An OK result forwards the returned image Uri as this activity's own result and closes it;
     * any other result leaves the screen open for another choice.
     */
    ActivityResultLauncher<Intent> requestImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Uri resultUri = result.getData().getData();
                    Log.d("Image Uri", resultUri.toString());
                    Intent intent = new Intent();
                    intent.setData(resultUri);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Log.d("Retake Uri","###############");
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_thumbnail_capture);

        getSupportActionBar().hide();
        // Without extras videoPath stays null, and the no-video branch below runs.
        if (getIntent().getExtras() != null) {
            videoPath = getIntent().getStringExtra("video_path");
        }

        setupViews();
        setupFonts();

        if (videoPath != null && !videoPath.isEmpty()) {
            // A path containing "https:" is downloaded first, and the listener starts extraction
            // on the local file path it receives.
            if (videoPath.contains("https:")) {
                downloadFileOnDevice(new DownloadFileListener() {
                    @Override
                    public void onVideoDownloadComplete(String path) {
                        // Cancels and clears an earlier extraction before starting a new one, so
                        // stills from two runs never mix in the strip.
                        if (extractAllStillsTask != null) {
                            extractAllStillsTask.cancel(true);
                            clearStills();
                        }
                        extractAllStillsTask = new ExtractAllStillsTask();
                        extractAllStillsTask.execute(path);
                    }
                });
            } else {
                extractAllStillsTask = new ExtractAllStillsTask();
                extractAllStillsTask.execute(videoPath);
            }
        } else {
            //no video path, so enableButtons keeps the select button disabled
            enableButtons(true);
        }

    }

    private void setupViews() {

        useCameraButton = (TextView) findViewById(R.id.resource_thumbnail_text_use_camera);
        useCameraButton.setOnClickListener(this);
        thumbnailRelativeLayout = (RelativeLayout) findViewById(R.id.resource_thumbnail_relative_layout);
        thumbnailSelected = (ImageView) findViewById(R.id.resource_thumbnail_selected_still);
        selectButton = (Button) findViewById(R.id.resource_thumbnail_button_select);
        selectButton.setOnClickListener(this);
        progressBar = findViewById(R.id.resource_thumbnail_progress_bar);
        progressMessageTextView = findViewById(R.id.resource_thumbnail_progress_message);


        closeButton = findViewById(R.id.resource_thumbnail_close_button);
        closeButton.setOnClickListener(this);
    }

    private void setupFonts() {
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, selectButton, 2);

        // Underlines the whole camera label; the span runs from index 0 to the text's length.
        SpannableString spanString = new SpannableString(useCameraButton.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        useCameraButton.setText(spanString);

    }

    /**
     * Runs on ExtractAllStillsTask's background thread. It takes 20 frames at equal steps through
     * the duration, posts each still to the UI as soon as it is ready, and posts the scrub bar
     * after the last one. It returns the list, or null when the task is cancelled partway through.
     */
    private ArrayList<Bitmap> extractAllStills(String filePath) {
        thumbnails = new ArrayList<Bitmap>();

        retriever = new FFmpegMediaMetadataRetriever();
        try {

            retriever.setDataSource(filePath);

            // Duration metadata is a string in milliseconds; a missing or non-numeric value throws
            // and lands in the catch below, which leaves the strip empty.
            String time = retriever.extractMetadata("duration");
            int duration = Integer.parseInt(time);

            // Number of stills in the strip; addImageView and onTouch also assume 20 stills with
            // ids 0 to 19.
            int screenWidth = 20;
            for (int i = 0; i < screenWidth; i++) {
                // Step in microseconds: a 10000 ms video gives 500 ms, or 500000 µs, so still 3
                // comes from 1500000 µs and still 19 from 9500000 µs, short of the very end.
                double timeInMilliSeconds = duration / (double) screenWidth;
                timeInMilliSeconds = timeInMilliSeconds * 1000;
                long timeInMicroSeconds = (long) timeInMilliSeconds;
                Bitmap bitmap = retriever.getFrameAtTime(timeInMicroSeconds * i, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);

                final Bitmap finalImage = Common.scaleImageToSize(80, 80, bitmap);

                thumbnails.add(finalImage);

                // After the first frame, the preview task starts for selectedThumbnailPosition, so
                // the large preview can appear before the whole strip is built.
                if (i == 0) {
                    extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                    extractStillAtTimeIntervalTask.execute(selectedThumbnailPosition, filePath);
                }

                // Checked after each frame so a cancel stops the loop; returning null here also
                // skips the scrub bar.
                if (extractAllStillsTask.isCancelled()) {
                    return null;
                }

                // Copied into a final local because the Runnable below captures it.
                final int index = i;


                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addImageView(finalImage, index);
                    }
                });

            }

            // Posted after every addImageView runnable, so the scrub bar is added last and sits
            // above all stills in the layout.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    addScrubBar();
                }
            });

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException rex) {
            rex.printStackTrace();
        } finally {
            // Runs on success, failure and cancel alike.
            try {
                retriever.release();
            } catch (RuntimeException ex) {
        /* Ignore failures while cleaning up. */
            }
        }

        return thumbnails;
    }

    /**
     * Places still number index in the strip. The id set here is what onTouch passes to
     * findViewById to read each still's left edge.
     */
    private void addImageView(final Bitmap bitmap, int index) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundResource(R.drawable.border);
        imageView.setId(index);

        // Convert dp to pixels
        final int VIEW_SIZE_DP = 60;
        final float scale = getResources().getDisplayMetrics().density;
        final int VIEW_SIZE_PIXELS = (int) (VIEW_SIZE_DP * scale + 0.5f);

        // Overlap the 20 stills so that together they span the layout width
        float width = thumbnailRelativeLayout.getWidth() / 20;
        float widthDiff = VIEW_SIZE_PIXELS - width;
        // The step is chosen so that 19 steps plus one full view fill the layout. For example, a
        // width of 1080 px at density 3 gives 180 px views and 1080/20 = 54, so the diff is 126
        // and the step is 180 - (126 + 6.63) = 47.37, cast to 47; still 19 then starts at 893 and
        // ends at 1073.
        width = VIEW_SIZE_PIXELS - (widthDiff + widthDiff / 19);
        int leftMargin = index * (int) width;

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(VIEW_SIZE_PIXELS, VIEW_SIZE_PIXELS);
        relParams.setMargins(leftMargin, 0, 0, 0);

        imageView.setLayoutParams(relParams);
        thumbnailRelativeLayout.addView(imageView);

    }

    /**
     * Builds the 15 by 75 dp scrub bar; its top margin of -20 and horizontal padding of 8 are raw
     * pixels, not dp. Touches on the bar go to onTouch.
     */
    private void addScrubBar() {
        final ImageView scrubBar = new ImageView(this);
        scrubBar.setImageResource(R.drawable.scrub_bar);
        scrubBar.setScaleType(ImageView.ScaleType.FIT_XY);

        // Convert dp to pixels
        final float scale = getResources().getDisplayMetrics().density;
        final int WIDTH = (int) (15 * scale + 0.5f);
        final int HEIGHT = (int) (75 * scale + 0.5f);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
        relParams.setMargins(0, -20, 0, 0);

        scrubBar.setLayoutParams(relParams);
        scrubBar.setPadding(8, 0, 8, 0);
        scrubBar.setOnTouchListener(this);
        thumbnailRelativeLayout.addView(scrubBar);
    }

    /**
     * Toggles only the select button; the camera label stays usable throughout.
     */
    private void enableButtons(boolean b) {
        //thumbnail selection stays disabled when there is no video path
        if (videoPath != null && !videoPath.isEmpty()) {
            selectButton.setEnabled(b);
        } else {
            selectButton.setEnabled(false);
        }

    }

    /**
     * Removes the stills and the scrub bar from the strip and empties the list, so a rerun starts
     * at index 0 with fresh view ids.
     */
    private void clearStills() {
        thumbnailSelected.setImageBitmap(null);

        thumbnailRelativeLayout.removeAllViews();
        if (thumbnails != null) {
            thumbnails.clear();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background extraction; select
     * stays off during extraction and is turned on afterwards only if at least one still was
     * collected.
     */
    private class ExtractAllStillsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clearStills();
            enableButtons(false);
        }

        @Override
        protected Void doInBackground(String... params) {

            thumbnails.addAll(extractAllStills(params[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            enableButtons(!thumbnails.isEmpty());
        }
    }

    /**
     * Takes the still index (Integer) and the file path (String), in that order. It decodes one
     * full frame on the same time grid as the strip, index times duration/20, and shows it as the
     * large preview.
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {

            retriever = new FFmpegMediaMetadataRetriever();
            try {

                retriever.setDataSource((String) params[1]);

                String time = retriever.extractMetadata("duration");
                int duration = Integer.parseInt(time);
                double timeInMilliSeconds = duration / (double) 20;
                timeInMilliSeconds = timeInMilliSeconds * 1000;
                long timeInMicroSeconds = (long) timeInMilliSeconds;
                Bitmap bitmap = retriever.getFrameAtTime(timeInMicroSeconds * (Integer) params[0], FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                // Stored before the cancel check, so selectedBitmap can hold the new frame even
                // when the preview itself was not updated.
                selectedBitmap = bitmap;

                if (isCancelled()) {
                    return null;
                }

                // Views may only be changed on the UI thread, so the preview update is posted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailSelected.setImageBitmap(selectedBitmap);
                    }
                });


            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException rex) {
                rex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException ex) {
                /* Ignore failures while cleaning up. */
                }
            }

            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resource_thumbnail_close_button:
                finish();
                break;
            case R.id.resource_thumbnail_button_select:
                selectButtonClicked();
                break;
            case R.id.resource_thumbnail_text_use_camera:
                useCameraClicked();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw X is in screen coordinates, so the layout's left edge is subtracted below before
        // comparing it with still positions.
        final int X = (int) event.getRawX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:

                int relativeLeftPadding = thumbnailRelativeLayout.getLeft();

                // The bar moves only while the finger stays inside these limits, which come from
                // the layout's left and right edges; outside them the bar and the preview stay as
                // they were.
                if (X < thumbnailRelativeLayout.getRight() - relativeLeftPadding && X > 2 * relativeLeftPadding) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // The new margin keeps the grip offset recorded at touch-down.
                    lParams.leftMargin = X - xDelta;
                    v.setLayoutParams(lParams);

                    // Finds the still whose span, from its own left edge up to the next still's
                    // left edge, contains the finger's position in layout coordinates; still 19
                    // has no right bound. During the drag the preview shows the small cached
                    // still, and the full frame is decoded on release.
                    for (int i = 0; i < 20; i++) {
                        if (i != 19) {
                            ImageView currentImage = (ImageView) findViewById(i);
                            ImageView nextImage = (ImageView) findViewById(i + 1);

                            int currentBoundLeft = currentImage.getLeft();
                            int nextBoundRight = nextImage.getLeft();

                            Log.d("leftBound", i + " onTouch: " + currentBoundLeft + "X value : " + X);
                            Log.d("rightBound", " onTouch: " + nextBoundRight);
                            if (X - relativeLeftPadding >= currentBoundLeft && X - relativeLeftPadding < nextBoundRight) {
                                Log.d("Which Image to load", "Image : " + i);
                                selectedThumbnailPosition = i;
                                thumbnailSelected.setImageBitmap(thumbnails.get(i));
                            }
                        } else {
                            ImageView currentImage = (ImageView) findViewById(i);
                            int imageLeft = currentImage.getLeft();
                            if (X - relativeLeftPadding >= imageLeft) {
                                Log.d("Which Image to load", "Image : " + i);
                                selectedThumbnailPosition = i;
                                thumbnailSelected.setImageBitmap(thumbnails.get(i));
                            }
                        }

                    }

                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Stops a running full-frame decode so it cannot overwrite the preview during the
                // drag.
                extractStillAtTimeIntervalTask.cancel(true);

                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                xDelta = X - lParams.leftMargin;
                break;
            case MotionEvent.ACTION_UP:

                // On release, decodes the full frame for the chosen index; a remote video is
                // fetched through downloadFileOnDevice again, and decoding runs on the local path
                // it returns.
                if (videoPath.contains("https:")) {
                    downloadFileOnDevice(new DownloadFileListener() {
                        @Override
                        public void onVideoDownloadComplete(String path) {
                            extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                            extractStillAtTimeIntervalTask.execute(selectedThumbnailPosition, path);
                        }
                    });
                } else {
                    extractStillAtTimeIntervalTask = new ExtractStillAtTimeIntervalTask();
                    extractStillAtTimeIntervalTask.execute(selectedThumbnailPosition, videoPath);
                }


                break;
        }
        // Returning true consumes the event, so this view keeps getting the move and up events of
        // the same gesture.
        thumbnailRelativeLayout.invalidate();
        return true;
    }

    public interface DownloadFileListener {
        void onVideoDownloadComplete(String path);
    }

    /**
     * Shows the progress views and disables select while videoPath downloads with the session's
     * authorization headers. On completion it restores both and passes the local path to listener
     * when one is given.
     */
    private void downloadFileOnDevice(DownloadFileListener listener) {
        showProgressBar();
        enableButtons(false);
        BackgroundFileDownloader backgroundFileDownloader = new BackgroundFileDownloader(ResourceThumbnailCaptureActivity.this,
                UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(),
                videoPath,
                VIDEO_FILE_NAME + Common.extractStillNameFromUrl(videoPath),
                Constants.MEDIA_TYPE_VIDEO);
        backgroundFileDownloader.downFileFromServer(new BackgroundFileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String filePath) {
                hideProgressBar();
                enableButtons(true);
                if (listener != null) {
                    listener.onVideoDownloadComplete(filePath);
                }
            }
        });
    }

    /**
     * Asks for the camera permissions and opens the camera at once only if they are already
     * granted; otherwise onRequestPermissionsResult opens it when all of them are granted.
     */
    private void useCameraClicked() {
        RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS)) {
            showImageCaptureScreen();
        }
    }

    private void showImageCaptureScreen() {
        final Intent cameraIntent = new Intent(ResourceThumbnailCaptureActivity.this, CameraActivity.class);
        cameraIntent.putExtra("exercise_header_thumbnail_flag", true);
        // The folder goes under the key "directory" here, but under "targetDirectory" on the
        // select path.
        cameraIntent.putExtra("directory", "/IHH/Therapist/Media/Resource/thumbnail");
        requestImageActivityResultLauncher.launch(cameraIntent);
    }

    private void selectButtonClicked() {

        // The bitmap is handed over through a static field on UseImageActivity, not the intent, so
        // it must be set before launch; it is null if no full frame has been decoded yet.
        UseImageActivity.bitmap = selectedBitmap;

        Intent selectThumbnailIntent = new Intent(ResourceThumbnailCaptureActivity.this, UseImageActivity.class);
        selectThumbnailIntent.putExtra("exercise_header_thumbnail_flag", true);
        selectThumbnailIntent.putExtra("targetDirectory", "/IHH/Therapist/Media/Resource/thumbnail");
        requestImageActivityResultLauncher.launch(selectThumbnailIntent);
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
     * Only the camera request code is handled here; all other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showImageCaptureScreen();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
