/*
 * Robolectric tests drive the exercise wizard through its pages by signing in through the
 * launcher, opening either the Exercises tab's create-new or an existing exercise's Edit, then
 * clicking views, handing each started screen's result back with receiveResult and idling the main
 * looper. The ffmpeg and ffprobe command-line tools make real video, frame and audio files. Their
 * measured sizes, durations and first frames are registered with Robolectric's media shadows so
 * the app's decoders and players report matching values. serverGet reads back what the app posted
 * to the local backend under the current session. openWizard and editExercise fill the shared
 * fields home, wizardController, description and wizardIntent, so a test must call one of them
 * before using those fields.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.ui.fragment.WizardVideoFragment;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.ui.fragment.VideoReviewFragment;
import com.talsadex.therapist.manager.SoundEffectsManager;
import com.talsadex.therapist.ui.fragment.WizardInstructionsFragment;
import com.talsadex.therapist.ui.fragment.WizardSummaryDialogFragment;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.manager.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/** The exercise wizard, from the Exercises tab's "create new". */
public class WizardJobsTest extends JobTest {

    /**
     * Set by openWizard. editExercise reads it to reach the Exercises list after it finishes the
     * wizard that openWizard opened.
     */
    private HomeActivity home;

    /**
     * Runs before every test: first drains pending looper work, then resets the app so no test
     * sees another's sessions or managers.
     */
    @Before
    public void freshManagers() throws Exception {
        idle();
        ExerciseJobsTest.freshApp(); // a fresh app process for each test
    }

    /**
     * Signs in, selects the third tab (index 2) of the home tab layout, taps its create-new header
     * and builds the wizard from the intent that tap started.
     */
    private WizardActivity openWizard() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        Intent next = nextStarted(login);
        // Intents are compared by component class name, and each one that does not name
        // HomeActivity is dropped until the home screen's intent comes up.
        while (!HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted(login); // passes a stray start left by the app's start
        }
        home = (HomeActivity) start(next);
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(2).select();
        idle();
        click(home, R.id.header_create_new);
        // The wizard is built with a controller rather than started directly, and the controller
        // is kept in wizardController so tests can later drive its lifecycle with pause, stop,
        // restart and resume.
        wizardController = Robolectric.buildActivity(WizardActivity.class, nextStarted(home)).setup();
        idle();
        return wizardController.get();
    }

    /**
     * Null until openWizard runs, and only tests that opened the wizard through openWizard may use
     * it.
     */
    private ActivityController<WizardActivity> wizardController;

    /** Taps the chooser row of an episode (by its description); the chooser returns it. */
    private Intent chooseEpisode(Activity chooser, String description) {
        ListView list = chooser.findViewById(R.id.private_exercise_listView);
        // The chooser's rows can fill after it starts, so the row index is read only once the
        // description appears.
        waitUntil(() -> rows(list).contains(description));
        // indexOf gives the first row with that description, so a duplicate description would pick
        // the earlier episode.
        int row = rows(list).indexOf(description);
        // getView with a null convertView builds a fresh row for that position, and clicking its
        // inner layout fires whatever click handling the adapter attached there.
        list.getAdapter().getView(row, null, list).findViewById(R.id.homepatients_relativelayout).performClick();
        // The pick has to finish the chooser, because the result intent read next is what the
        // wizard will receive.
        assertTrue(chooser.isFinishing());
        return shadowOf(chooser).getResultIntent();
    }

    /**
     * Maps each adapter position to its Episode's description, in adapter order, so an index in
     * the list is also an adapter position. Every item must be an Episode, or the cast throws.
     */
    static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((Episode) list.getAdapter().getItem(i)).getDescription());
        }
        return shown;
    }

    @Test
    public void nameTypeAndPrivatePatient() throws Exception {
        WizardActivity wizard = openWizard();
        Button videoActivity = wizard.findViewById(R.id.wizard_name_button_activity_video);
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Ab"); // too short
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Hold the aligner chewie");
        // The Next button stays disabled while the name fails the length check, even though a
        // description is present.
        assertFalse(videoActivity.isEnabled());
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Chewie bites");
        assertTrue(videoActivity.isEnabled());

        // Turning on the private switch starts the episode chooser, and its result is passed back
        // to the wizard by hand.
        click(wizard, R.id.wizard_name_switch_private);
        Intent chooserIntent = nextStarted(wizard);
        Activity chooser = start(chooserIntent);
        shadowOf(wizard).receiveResult(chooserIntent, Activity.RESULT_OK, chooseEpisode(chooser, "Right wrist fracture"));
        idle();
        String name = ((TextView) wizard.findViewById(R.id.wizard_name_edittext_exerciseName)).getText().toString();
        // After the chosen episode comes back, both the name and the description are overwritten
        // with text naming that episode's patient.
        assertTrue(name, name.startsWith("Dora Fisk - ("));
        assertEquals("Private activity for Dora Fisk",
                ((TextView) wizard.findViewById(R.id.wizard_name_edittext_exerciseDescription)).getText().toString());

        videoActivity.performClick();
        // The page swap may be posted rather than immediate, so the test waits for the container
        // to hold the video fragment.
        waitUntil(() -> wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container) instanceof WizardVideoFragment);
    }

    /** A short video made with Debian's ffmpeg, as the user's camera roll would hold it. */
    static File makeVideo(File file, String size) throws Exception {
        // Generates a test pattern of the given WxH size (for example "320x320") at 10 fps for 2
        // s, which gives 20 frames, in yuv420p. The -y flag overwrites an existing file, and a
        // nonzero exit fails the test.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=10", "-t", "2", "-pix_fmt", "yuv420p", file.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return file;
    }

    static String dimensions(String path) throws Exception {
        // Prints the first video stream's width and height as one CSV line, with no section name
        // and "x" as the separator, so a 1280x1080 stream gives "1280x1080". The exit code is not
        // checked.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0:s=x", path).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** The device's media decoder on a video: its duration and first frame, as ffprobe and ffmpeg read them from source. */
    void deviceDecodes(String path, File source) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                source.getPath()).start();
        // ffprobe prints the duration in seconds, and it is rounded to whole milliseconds, so
        // "2.000000" becomes 2000.
        long millis = Math.round(Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()) * 1000);
        File frame = new File(app.getCacheDir(), "frame.png");
        // Extracts the first frame of the source as a PNG. -y overwrites the frame left by an
        // earlier call.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", source.getPath(), "-frames:v", "1",
                frame.getPath()).start().waitFor());
        // The metadata is keyed by the path the app will open (path), while the values are
        // measured from source, so the app's copy decodes like the original.
        DataSource dataSource = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(dataSource, 0, BitmapFactory.decodeFile(frame.getPath()));
    }

    /** In the square video module: pick a video from the gallery, keep Fill (crop), Use; the crop may end before the result arrives. */
    private Intent pickVideo(WizardActivity wizard, File video, boolean cropEndsFirst) throws Exception {
        // Camera id 0 is registered as back-facing so the capture screen can open a camera.
        Camera.CameraInfo back = new Camera.CameraInfo(); // the device has a back camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the device's media player reads the picked video's size (as ffprobe reports it)
        String[] size = dimensions(video.getPath()).split("x");
        // Every media player reports a duration of 2000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Each new player's shadow gets the picked video's size by setting its private fields
            // videoWidth and videoHeight, which are parsed from the ffprobe output, for example
            // ["1280", "1080"].
            ReflectionHelpers.setField(shadow, "videoWidth", Integer.parseInt(size[0]));
            ReflectionHelpers.setField(shadow, "videoHeight", Integer.parseInt(size[1]));
        });
        Intent videoIntent = nextStarted(wizard);
        assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
        Activity camera = start(videoIntent);
        // The recent button opens the gallery, and the pick result carries a content Uri from the
        // test media provider.
        click(camera, R.id.video_capture_recent);
        Intent pick = nextStarted(camera);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MessageJobsTest.DeviceMedia.add("video", video)));
        idle();
        // The path is built from the capture intent's directory and tag extras as
        // filesDir/<directory>/<tag>.mp4. The decoder metadata is registered there before Use is
        // tapped, so the module reads the app's copy as a real video.
        String target = app.getFilesDir() + "/" + videoIntent.getStringExtra(VideoActivity.INTENT_EXTRA_DIRECTORY)
                + "/" + videoIntent.getStringExtra(VideoActivity.INTENT_EXTRA_VIDEO_TAG) + ".mp4";
        deviceDecodes(target, video);
        // Use is tapped with Fill still selected. The capture screen then finishes, and the square
        // crop is left to run in the background.
        click(camera, R.id.video_aspect_use);
        assertTrue(camera.isFinishing());
        // With cropEndsFirst, background work is drained before the wizard gets the result.
        // Otherwise the result arrives while the crop may still be running.
        if (cropEndsFirst) {
            waitForBackgroundWork();
        }
        shadowOf(wizard).receiveResult(videoIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        idle();
        // Returns the result the wizard received, and its data path is where the cropped video is
        // written.
        return shadowOf(camera).getResultIntent();
    }

    /** Names the wizard and picks the video activity; the video page opens the capture screen at once. */
    private WizardActivity videoActivity() throws Exception {
        WizardActivity wizard = openWizard();
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Chewie bites");
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Bite down on the chewie");
        click(wizard, R.id.wizard_name_button_activity_video);
        // Clicking the video button swaps in WizardVideoFragment, and that fragment starts the
        // capture screen.
        waitUntil(() -> wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container) instanceof WizardVideoFragment);
        return wizard;
    }

    /** The capture screen the wizard asked for, on a device with a back camera. */
    private ActivityController<VideoActivity> captureScreen(WizardActivity wizard) {
        // Registers the same back camera as pickVideo does, under the same id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Intent videoIntent = nextStarted(wizard);
        assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and the controller is returned
        // so tests can recreate or pause it.
        return Robolectric.buildActivity(VideoActivity.class, videoIntent).setup();
    }

    @Test
    public void anotherVideoCanBeChosenAfterTheCaptureScreenIsRecreated() throws Exception {
        // Registers the test media provider under the "media" authority, so the picked content Uri
        // resolves to the video file.
        Robolectric.setupContentProvider(MessageJobsTest.DeviceMedia.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<VideoActivity> camera = captureScreen(videoActivity());
        click(camera.get(), R.id.video_capture_recent);
        Intent pick = nextStarted(camera.get());
        // A 320x320 video is already square, so the aspect page appears with nothing to crop.
        File video = makeVideo(new File(app.getCacheDir(), "roll.mp4"), "320x320");
        shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MessageJobsTest.DeviceMedia.add("video", video)));
        idle();
        camera.recreate(); // the device is turned while Fill, Fit and Use are shown
        // After recreation, Retake must still be wired up and must start a new gallery pick.
        click(camera.get(), R.id.video_aspect_retake);
        assertEquals(Intent.ACTION_PICK, nextStarted(camera.get()).getAction());
    }

    /** The wizard's capture screen, its record button tapped: a take runs. */
    private ActivityController<VideoActivity> recording() throws Exception {
        // Camera 0 gets a high-quality profile of MPEG-4 with H.264 at 10 Mbit/s, 30 fps and
        // 1920x1080, plus AAC audio at 128 kbit/s, 48 kHz and 2 channels, so a recorder can be set
        // up from it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10000000, 30, 1920, 1080,
                MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2)); // the back camera records full HD
        ActivityController<VideoActivity> camera = captureScreen(videoActivity());
        click(camera.get(), R.id.video_capture_record);
        return camera;
    }

    @Test
    public void reviewOfARecordingTakesAVolumeTapBeforeItPlays() throws Exception {
        ActivityController<VideoActivity> camera = recording();
        click(camera.get(), R.id.video_capture_close); // Done
        assertTrue(camera.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoReviewFragment);
        // The test has no assertion after this tap, so it passes as long as the volume tap, sent
        // before the player has prepared the recording, returns without an exception.
        click(camera.get(), R.id.volumeButton); // before the player has prepared the recording
    }

    /** The camera of a device where another app holds it: opening it fails. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void captureScreenWhoseCameraCanNotBeOpenedClosesWithAMessage() throws Exception {
        // The capture screen must finish itself at once and show this exact toast text.
        assertTrue(captureScreen(videoActivity()).get().isFinishing());
        assertEquals("Failed to get Camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingLeftForTheBackgroundEndsItsTakeAndTimer() throws Exception {
        ActivityController<VideoActivity> camera = recording();
        camera.pause().stop(); // the app goes to the background while recording
        TextView timer = camera.get().findViewById(R.id.videoCaptureTimer);
        String shown = timer.getText().toString();
        // A real 1.5 s wait followed by idle gives a timer that is still running the chance to
        // change the text, so equal text means the take's timer stopped.
        Thread.sleep(1500);
        idle();
        assertEquals(shown, timer.getText().toString());
        // After the screen comes back, recording again must set up a new recorder. The check reads
        // the fragment's private field mediaRecorder by reflection.
        camera.restart().resume();
        click(camera.get(), R.id.video_capture_record); // a new take
        Object fragment = camera.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(ReflectionHelpers.<MediaRecorder>getField(fragment, "mediaRecorder") != null);
    }

    @Test
    public void captureScreenClosedWithoutAVideoIsNotOpenedAgain() throws Exception {
        WizardActivity wizard = videoActivity();
        Intent videoIntent = nextStarted(wizard);
        // Cycling the wizard's lifecycle gives it the stop and restart it would go through while
        // the capture screen covered it, before the cancelled result arrives.
        wizardController.pause().stop().restart().resume(); // the capture screen covers the wizard
        shadowOf(wizard).receiveResult(videoIntent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled capture with no video must not make the wizard start the capture screen
        // again.
        assertTrue(nothingStarted(wizard));
    }

    @Test
    public void videoPickedFromTheGalleryIsCroppedSquareThroughFfmpeg() throws Exception {
        Robolectric.setupContentProvider(MessageJobsTest.DeviceMedia.class, "media");
        WizardActivity wizard = openWizard();
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Chewie bites");
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Bite down on the chewie");
        click(wizard, R.id.wizard_name_button_activity_video);
        waitUntil(() -> wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container) instanceof WizardVideoFragment);

        // A 1280x1080 source crops to its middle 1080x1080 square. The side is min(1280, 1080) =
        // 1080, and the left offset is (1280 - 1080) / 2 = 100.
        File video = makeVideo(new File(app.getCacheDir(), "roll.mp4"), "1280x1080");
        Intent result = pickVideo(wizard, video, false);
        // The cropped file's path comes from the result's Uri.
        String cropped = result.getData().getPath();
        // "Use" returned at once; the crop ends later through the static listener
        waitUntil(() -> wizard.getExerciseObject().getOverviewVideoLocalPath() != null);
        assertEquals(cropped, wizard.getExerciseObject().getOverviewVideoLocalPath());
        assertEquals("1080x1080", dimensions(cropped)); // the middle square of the 1280x1080 video
        // The thumbnail appears after the path does, so it gets its own wait.
        waitUntil(() -> wizard.getExerciseObject().getThumbnail() != null); // a frame of it heads the activity
    }

    @Test
    public void videoWhoseCropEndsBeforeItsResultArrivesFillsTheSlotFromThatResult() throws Exception {
        Robolectric.setupContentProvider(MessageJobsTest.DeviceMedia.class, "media");
        WizardActivity wizard = videoActivity();
        // Passing true drains the background crop before the result is delivered, so the slot has
        // to be filled when the result arrives rather than through the later crop listener.
        Intent result = pickVideo(wizard, makeVideo(new File(app.getCacheDir(), "early.mp4"), "320x320"), true);
        waitUntil(() -> wizard.getExerciseObject().getOverviewVideoLocalPath() != null);
        assertEquals(result.getData().getPath(), wizard.getExerciseObject().getOverviewVideoLocalPath());
    }

    /** Names the wizard and picks the image activity; the stills page opens the camera at once. */
    private WizardActivity imageActivity(String name) throws Exception {
        WizardActivity wizard = openWizard();
        type(wizard, R.id.wizard_name_edittext_exerciseName, name);
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Photos of the aligner fit");
        click(wizard, R.id.wizard_name_button_activity_image);
        // Advances the main looper's clock by 600 ms, so work posted with a delay up to that, such
        // as the stills page starting the camera, runs before the wizard is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return wizard;
    }

    /** The camera (a device; its stand-in hands back a picture) started by the wizard or a screen of it, its picture returned. */
    private void takePicture(Activity from) throws Exception {
        // The next started screen must be the square camera, so a different screen fails here.
        Intent camera = nextStarted(from);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        Activity shot = start(camera);
        // The camera's own result code and intent are forwarded unchanged, so a cancelled shot
        // would reach the caller as a cancel.
        shadowOf(from).receiveResult(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
        idle();
    }

    /**
     * Shared between touch calls so that an ACTION_UP carries the down time of the ACTION_DOWN
     * before it, even when the two land on different cells, as they do in a drag.
     */
    private static long downTime;

    private static void touch(GridView grid, int position, int action) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position. A position that is not on screen has no child view.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the grid has handled it.
        event.recycle();
    }

    @Test
    public void stillsFromTheCameraAreAdded() throws Exception {
        WizardActivity wizard = imageActivity("Aligner fit photos");
        takePicture(wizard);
        GridView grid = wizard.findViewById(R.id.gridView);
        // Two children means one picture plus the trailing add cell, which sits at position 1
        // here.
        waitUntil(() -> grid.getChildCount() == 2); // one picture and the add cell
        touch(grid, 1, MotionEvent.ACTION_DOWN); // tap the add cell
        touch(grid, 1, MotionEvent.ACTION_UP);
        idle();
        takePicture(wizard);
        waitUntil(() -> wizard.getExerciseObject().getStills().length == 2);
        // The array is cloned so later changes made by the wizard cannot alter the list compared
        // after Next.
        String[] taken = wizard.getExerciseObject().getStills().clone();
        for (String still : taken) {
            // Each still is saved under files/IHH/Therapist/Media/wizard_files/image/<name>.jpg,
            // and the file must not be empty.
            assertTrue(new File(app.getFilesDir(), "IHH/Therapist/Media/wizard_files/image/" + still + ".jpg").length() > 0);
        }

        assertTrue(wizard.getExerciseObject().getThumbnail() != null); // the first picture heads the activity
        click(wizard, R.id.wizard_still_button_next);
        // Next must keep the stills in the same order and move on to the instructions page.
        assertEquals(List.of(taken), List.of(wizard.getExerciseObject().getStills()));
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container) instanceof WizardInstructionsFragment);
    }

    private static boolean uploaded(String exerciseId, String still) {
        try {
            // Any status other than 200 returns false. Checked exceptions are wrapped in
            // AssertionError, so the method declares none and can be called from the waitUntil
            // lambdas.
            return serverGet("/exercises/" + exerciseId + "/media/" + still)[0].equals("200");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a screen with room for two rows of stills
    public void stillsReorderedAfterTheFirstNextAreSubmittedInTheNewOrderEachUploaded() throws Exception {
        WizardActivity wizard = imageActivity("Aligner seat photos");
        takePicture(wizard);
        GridView grid = wizard.findViewById(R.id.gridView);
        waitUntil(() -> grid.getChildCount() == 2);
        touch(grid, 1, MotionEvent.ACTION_DOWN);
        touch(grid, 1, MotionEvent.ACTION_UP);
        idle();
        takePicture(wizard);
        click(wizard, R.id.wizard_still_button_next); // the two stills go up
        String id = wizard.getExerciseObject().getExerciseId();
        String[] first = wizard.getExerciseObject().getStills().clone();
        // Both uploads are confirmed on the server before the stills are changed.
        waitUntil(() -> uploaded(id, first[0]) && uploaded(id, first[1]));

        click(wizard, R.id.page_indicator_stills); // back: a third still, dragged to the front
        GridView shown = wizard.findViewById(R.id.gridView);
        // Three children means the two stills plus the add cell at position 2.
        waitUntil(() -> shown.getChildCount() == 3);
        touch(shown, 2, MotionEvent.ACTION_DOWN);
        touch(shown, 2, MotionEvent.ACTION_UP);
        idle();
        takePicture(wizard);
        // The new picture is appended, so it is the third entry, at index 2.
        String third = wizard.getExerciseObject().getStills()[2];
        // With three stills and the add cell shown, position 2 now holds the new still, and it is
        // pressed to start the drag.
        touch(shown, 2, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a long press arms the drag
        // The release lands over position 0 but reuses the press's down time, so it ends the same
        // gesture and drops the still at the front.
        touch(shown, 0, MotionEvent.ACTION_UP);
        click(wizard, R.id.wizard_still_button_next);
        click(wizard, R.id.wizard_instructions_button_next);
        ExerciseJobsTest.submitSummary(wizard);
        waitUntil(wizard::isFinishing);

        List<String> stills = new ArrayList<>();
        JsonParser.parseString(serverGet("/exercises/" + id)[1]).getAsJsonObject().getAsJsonArray("stills")
                .forEach(still -> stills.add(still.getAsString()));
        // The server must hold the new order, with the third still first and the first two after
        // it.
        assertEquals(List.of(third, first[0], first[1]), stills);
        assertTrue(uploaded(id, third));
    }

    /** Signs in, opens an exercise from the Exercises tab and taps Edit: the wizard on it. */
    private WizardActivity editExercise(String name) throws Exception {
        // Opening the wizard signs in and reaches the home screen on its tab, and the wizard
        // itself is not needed, so it is finished.
        openWizard().finish();
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> ExerciseJobsTest.names(list).contains(name));
        // Adds the list's header count to turn the index from names into a position in the list's
        // adapter, which counts headers first. With one header, a name at index 2 becomes row 3.
        int row = ExerciseJobsTest.names(list).indexOf(name) + list.getHeaderViewsCount();
        list.getAdapter().getView(row, null, list).findViewById(R.id.exercise_relative_layout).performClick();
        // Kept in a field so a test can later hand the wizard's result back to this description
        // screen.
        description = (ExerciseDescriptionActivity) start(nextStarted(home));
        shadowOf(description).clickMenuItem(R.id.menu_exercise_description_edit);
        // Kept in a field because receiveResult on the description needs the exact intent that
        // started the wizard.
        wizardIntent = nextStarted(description);
        return (WizardActivity) start(wizardIntent);
    }

    private ExerciseDescriptionActivity description;
    private Intent wizardIntent;

    private static void press(View view, int action) {
        // The event has down time 0 and hits (1, 1), just inside the view's top-left corner. It is
        // dispatched straight to the view, not through its parent.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void announcementIsRecordedPlayedAndReRecorded() throws Exception {
        // Any player reports 1000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device's player
        WizardActivity wizard = editExercise("Tongue press");
        click(wizard, R.id.page_indicator_announcements);
        // The stored exercise already has an announcement, so its play button shows at once.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.announcementPlayButton).getVisibility());
        click(wizard, R.id.announcementTextRerecord);
        // Re-recording clears the announcement, so Next stays disabled until a new one is
        // recorded.
        assertFalse(wizard.findViewById(R.id.announcement_wizard_button_next).isEnabled()); // nothing recorded yet

        press(wizard.findViewById(R.id.announcementImageViewRecord), MotionEvent.ACTION_DOWN); // hold to record
        idle();
        // the microphone (a device) records a second of sound into the recorder's file
        String recording = shadowOf(ReflectionHelpers.<MediaRecorder>getField(
                ReflectionHelpers.getField(wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container), "audioRecorder"),
                "myAudioRecorder")).getOutputPath();
        // Writes one second of a 440 Hz tone as AAC into the recorder's output file, which gives
        // the release step a real file to work with.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-f", "3gp", "-c:a", "aac", recording).start().waitFor());
        press(wizard.findViewById(R.id.announcementImageViewRecord), MotionEvent.ACTION_UP);
        idle();

        SoundPool sounds = ReflectionHelpers.getField(SoundEffectsManager.getSharedManager(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.audio_record_stop));
        String announcement = wizard.getExerciseObject().getAnnouncement();
        // The new recording must not keep the stored announcement's name.
        assertFalse("tongue_announcement.wav".equals(announcement));
        // The recorder's path must equal the announcement folder plus the new name plus ".wav".
        // For example, "/m/" + "abc" + ".wav" gives "/m/abc.wav".
        assertEquals(recording, wizard.getExerciseObject().getAnnouncementLocalPath() + announcement + ".wav");
        assertTrue(wizard.findViewById(R.id.announcement_wizard_button_next).isEnabled());
        // The test passes as long as playing the new recording does not throw.
        click(wizard, R.id.announcementPlayButton);
    }

    @Test
    public void backWithoutAChangeToAnExerciseWithoutAnnouncementLeaves() throws Exception {
        WizardActivity wizard = editExercise("Heel slides"); // no announcement
        // With nothing changed and no announcement, back must finish the wizard without asking to
        // save.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void stillsOfAVideoThatCanNotBeReadLeaveTheVideoButtonsOn() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.mp4");
        // Writes text bytes into an .mp4 file, so frame extraction cannot decode it.
        java.nio.file.Files.write(broken.toPath(), "not a video".getBytes());
        Activity capture = start(new Intent(app, StillImageCaptureActivity.class)
                .putExtra(StillImageCaptureActivity.INTENT_EXTRA_OVERVIEW_VIDEO_FILE_PATH, broken.getPath())
                .putExtra(StillImageCaptureActivity.INTENT_EXTRA_EXERCISE_VIDEO_FILE_PATH, broken.getPath()));
        // The failed attempt to read the videos runs in the background, so it is drained before
        // the buttons are checked.
        waitForBackgroundWork();
        assertTrue(capture.findViewById(R.id.still_image_button_exercise).isEnabled());
        assertFalse(capture.findViewById(R.id.still_image_button_select).isEnabled());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.still_image_text_no_video).getVisibility());
    }

    /** A GET on the replacement backend with this session: status and body. */
    static String[] serverGet(String path) throws Exception {
        // The URL is the backend's base URL, a slash, StubServer.SUFFIX, and then the path.
        HttpsURLConnection c = (HttpsURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + path)
                .openConnection();
        // The raw session id is sent as the Authorization value, with no scheme prefix.
        c.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        int status = c.getResponseCode();
        // The body is read only for a 200, because HttpURLConnection throws from getInputStream on
        // error statuses. Any other status gives {status, ""}, for example {"404", ""}.
        return new String[]{String.valueOf(status), status == 200 ? new String(c.getInputStream().readAllBytes()) : ""};
    }

    @Test
    public void submitPostsTheActivityWithItsUploadedMediaAndShowsIt() throws Exception {
        WizardActivity wizard = imageActivity("Seating chewies");
        takePicture(wizard);
        waitUntil(() -> wizard.getExerciseObject().getStills() != null);
        click(wizard, R.id.wizard_still_button_next);
        click(wizard, R.id.wizard_instructions_button_next);
        ExerciseJobsTest.submitSummary(wizard);
        waitUntil(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The exercise id comes back to the caller in the result's "exercise_id" extra.
        String id = shadowOf(wizard).getResultIntent().getStringExtra("exercise_id");

        JsonObject posted = JsonParser.parseString(serverGet("/exercises/" + id)[1]).getAsJsonObject();
        assertEquals("Seating chewies", posted.get("name").getAsString());
        assertTrue(posted.get("reportOnly").getAsBoolean());
        String still = posted.getAsJsonArray("stills").get(0).getAsString();
        // A 200 here shows the still was uploaded, not only named in the posted activity.
        assertEquals("200", serverGet("/exercises/" + id + "/media/" + still)[0]); // uploaded: URL, PUT
        assertEquals("200", serverGet("/exercises/" + id + "/media/" + posted.get("thumbnail").getAsString())[0]);

        // The next screen the wizard started must show the new exercise's name.
        Activity shown = start(nextStarted(wizard));
        assertEquals("Seating chewies", ((TextView) shown.findViewById(R.id.exercise_description_text_name)).getText().toString());
    }

    @Test
    public void instructionsCuesSetsAndRepsReachTheSummary() throws Exception {
        WizardActivity wizard = editExercise("Tongue press");
        click(wizard, R.id.page_indicator_instructions);
        click(wizard, R.id.wizard_instructions_edittext_instructions);
        Intent editorIntent = nextStarted(wizard);
        Activity editor = start(editorIntent);
        // The editor opens with the stored instructions.
        assertEquals("Press the tongue up for five seconds.", ((TextView) editor.findViewById(R.id.instructions_edittext)).getText().toString());
        type(editor, R.id.instructions_edittext, "Press the tongue up for ten seconds.");
        click(editor, R.id.instructions_done_button);
        shadowOf(wizard).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        type(wizard, R.id.wizard_instructions_sets_edittext, "4");
        type(wizard, R.id.wizard_instructions_reps_edittext, ""); // an emptied field keeps the last number
        // The sets count takes the typed 4 right away.
        assertEquals(4, wizard.getExerciseObject().getSets());
        // Emptying the reps field keeps the previous count, which is 8 for this exercise.
        assertEquals(8, wizard.getExerciseObject().getRepetitions());
        click(wizard, R.id.wizard_instructions_button_next);
        // The summary dialog is found by its type among the fragments, and get throws if none is
        // showing.
        DialogFragment summary = (DialogFragment) wizard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WizardSummaryDialogFragment).findFirst().get();
        summary.getDialog().findViewById(R.id.wizardSummaryInstructionsTextView).performClick();
        Intent text = nextStarted(wizard);
        assertEquals(ViewTextActivity.class.getName(), text.getComponent().getClassName());
        // The instructions text the summary passes to the viewer must be the edited text.
        assertEquals("Press the tongue up for ten seconds.", text.getStringExtra("text"));
    }

    @Test
    public void backAfterAStillIsAddedToAnExerciseWithoutStillsAsksToSaveTheChange() throws Exception {
        WizardActivity wizard = editExercise("Quad sets"); // no stills, no videos
        click(wizard, R.id.page_indicator_stills);
        // Tapping the still image starts the capture screen, which then uses its own camera to
        // take a picture.
        click(wizard, R.id.wizard_still_image_stillimage);
        Intent captureIntent = nextStarted(wizard);
        Activity capture = start(captureIntent);
        click(capture, R.id.still_image_text_use_camera);
        // The picture is taken from the capture screen, so takePicture returns its result there
        // and not to the wizard.
        takePicture(capture);
        shadowOf(wizard).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
        wizard.onBackPressed();
        // Adding a still counts as a change, so back must show the leave dialog with its save
        // option.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.exercise_wizard_leave_save_changes).isShown());
    }

    @Test
    public void editingAnExerciseYouWrotePutsItAndTheDescriptionShowsTheChange() throws Exception {
        WizardActivity wizard = editExercise("Tongue press");
        // The Save button sits in the action bar's custom view, not in the wizard's layout.
        View save = wizard.getSupportActionBar().getCustomView().findViewById(R.id.wizard_action_bar_button_save);
        assertEquals(View.VISIBLE, save.getVisibility());
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Pr"); // too short: Save is hidden
        // The check only requires that Save cannot be used: it passes when the button is either
        // hidden or disabled.
        assertFalse(save.isShown() && save.isEnabled());
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Press and hold the tongue up");
        assertTrue(save.isEnabled());
        save.performClick();
        idle();
        ExerciseJobsTest.submitSummary(wizard);
        waitUntil(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("Press and hold the tongue up",
                JsonParser.parseString(serverGet("/exercises/ex-13-edit")[1]).getAsJsonObject().get("title").getAsString());

        // The wizard's result is passed to the description screen, which must then show the new
        // text.
        shadowOf(description).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        idle();
        assertEquals("Press and hold the tongue up",
                ((TextView) description.findViewById(R.id.exercise_description_text_description)).getText().toString());
    }

    @Test
    public void stillFromAFrameOfTheExerciseVideoIsConfirmedAndAdded() throws Exception {
        WizardActivity wizard = editExercise("Tongue press");
        byte[] video = java.nio.file.Files.readAllBytes(makeVideo(new File(app.getCacheDir(), "tongue.mp4"), "320x320").toPath());
        // The exercise's overview video is uploaded so the capture screen can download it and take
        // frames from it.
        ExerciseJobsTest.uploadMedium("ex-13-edit", "tongue_overview.mp4", "video/mp4", video);
        click(wizard, R.id.page_indicator_stills);
        GridView grid = wizard.findViewById(R.id.gridView);
        // Two children means the stored still and the add cell.
        waitUntil(() -> grid.getChildCount() == 2); // the stored still and the add cell
        touch(grid, 1, MotionEvent.ACTION_DOWN);
        touch(grid, 1, MotionEvent.ACTION_UP);
        idle();
        Intent captureIntent = nextStarted(wizard);
        Activity capture = start(captureIntent);
        View select = capture.findViewById(R.id.still_image_button_select);
        waitUntil(select::isEnabled); // the video is downloaded and its frames taken by ffmpeg
        select.performClick();
        Intent useIntent = nextStarted(capture);
        Activity use = start(useIntent);
        click(use, R.id.use_image_button);
        // The picture-use screen's result goes to the capture screen, which must then finish with
        // the frame as its own result.
        shadowOf(capture).receiveResult(useIntent, shadowOf(use).getResultCode(), shadowOf(use).getResultIntent());
        idle();
        assertTrue(capture.isFinishing());
        shadowOf(wizard).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
        String[] stills = wizard.getExerciseObject().getStills();
        assertEquals(2, stills.length);
        // The stored still keeps the first place, and the new frame comes after it.
        assertEquals("tongue_still_1.png", stills[0]);
        // The frame chosen on the picture-use screen was written to a file that is not empty.
        assertTrue(new File(shadowOf(use).getResultIntent().getData().getPath()).length() > 0);
    }
}
