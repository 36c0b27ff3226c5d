/*
 * Runs the media campaign reached from Home's media menu item for therapist15. The media can be a
 * photo from the camera screen, a voice clip held down on the record screen, or a picked 1280x720
 * video cropped square on the video capture screen, and each path ends on the save screen. There
 * the trimmed name, or the default name when the field is blank, names a copy under the files
 * folder at CAMPAIGN. An optional second copy goes under the public DCIM directory, and a chooser
 * wrapping an ACTION_SEND mail is started. openMedia, takePhoto and useAPickedVideo bring each
 * test to its starting screen, and useAPickedVideo stores the capture intent in videoIntent so
 * callers can deliver the capture result back to the media screen.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MediaManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** The media campaign from Home's menu: a video, a photo or a voice clip, named, copied, mailed. */
public class MediaCampaignJobTest extends JobTest {

    /**
     * Relative folder for campaign copies under the app's files directory. Each copy is checked at
     * getFilesDir()/CAMPAIGN plus the name and extension.
     */
    private static final String CAMPAIGN = "IHH/Therapist/Media/Campaign/";

    /**
     * MediaManager keeps the context it was made with and FileProvider its roots; Robolectric keeps
     * statics from test to test while each test has its own files folder.
     */
    @Before
    public void freshFilesFolder() throws Exception {
        // Setting the private static to null makes the next MediaManager use this test's context.
        // Clearing FileProvider's static cache makes it resolve roots again. If either field is
        // renamed, getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field instance = MediaManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A photo from the camera, renamed, copied to the camera roll folder and attached to a mail to the therapist. */
    @Test
    public void photoIsNamedCopiedAndMailed() throws Exception {
        Activity media = openMedia();
        Activity save = takePhoto(media);
        // The name is typed with spaces around it. The files and the attachment all end in plain
        // knee-demo.jpg, so leading and trailing spaces are trimmed.
        type(save, R.id.save_media_edittext_filename, "  knee-demo ");
        ((CheckBox) save.findViewById(R.id.save_media_checkbox_camera_roll)).setChecked(true);
        click(save, R.id.save_media_button_send);

        Intent chooser = nextStarted(save);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The single recipient is the signed-in user's own address.
        assertArrayEquals(new String[]{"therapist15@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(new File(app.getFilesDir(), CAMPAIGN + "knee-demo.jpg").exists());
        // The camera-roll copy goes to a fixed subfolder of the public DCIM directory and keeps
        // the same name and extension.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IHH/Therapist/In Hand Health/knee-demo.jpg").exists());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.toString().endsWith("knee-demo.jpg"));

        // A RESULT_OK return from the chooser finishes the save screen.
        shadowOf(save).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(save.isFinishing());
    }

    /** A copy under a name already in the camera roll folder is refused, and nothing is mailed. */
    @Test
    public void copyOverAnExistingNameIsRefused() throws Exception {
        // Creates an empty file at the exact camera-roll path this save would write, so the name
        // collides.
        File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IHH/Therapist/In Hand Health/knee-demo.jpg");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        Activity save = takePhoto(openMedia());
        type(save, R.id.save_media_edittext_filename, "knee-demo");
        ((CheckBox) save.findViewById(R.id.save_media_checkbox_camera_roll)).setChecked(true);
        click(save, R.id.save_media_button_send);
        // The refusal shows a toast, and no activity is started, not even the chooser.
        assertEquals("Filename already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(save).getNextStartedActivity());
    }

    /** A voice clip held, released and used; a blank name keeps the default one; no camera roll for voice. */
    @Test
    public void voiceClipWithBlankNameIsMailedUnderItsDefaultName() throws Exception {
        Activity media = openMedia();
        // The media screen starts the record screen with filename and directory extras. The
        // filename is the default name that the save screen later shows.
        buttonTitled(media, "Record voice clip").performClick();
        idle();
        Intent recordIntent = nextStarted(media);
        assertEquals(RecordVoiceClipActivity.class.getName(), recordIntent.getComponent().getClassName());
        String name = recordIntent.getStringExtra("filename");
        Activity record = Robolectric.buildActivity(RecordVoiceClipActivity.class, recordIntent).setup().get();
        // The path as the screen builds it (the directory extra starts with "/").
        String path = app.getFilesDir() + "/" + recordIntent.getStringExtra("directory") + "/" + name + ".wav";
        File clip = new File(path);
        // Registers a 3000 ms duration for the clip's path, so a shadow media player pointed at it
        // finds info instead of failing on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));

        View recordIcon = record.findViewById(R.id.record_voice_imageview_record);
        // Holding the icon down (ACTION_DOWN) starts recording, and lifting it (ACTION_UP) stops
        // it. The 4096 bytes written in between are what the recorder finds in its output file.
        recordIcon.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        // The microphone: what it records lands in the recorder's output file.
        try (OutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[4096]);
        }
        recordIcon.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // After release the Use button is enabled. Its result carries the clip path as audio_path,
        // and that result is handed to the media screen, which opens the save screen.
        assertTrue(record.findViewById(R.id.record_voice_button_use_voice_clip).isEnabled());
        click(record, R.id.record_voice_button_use_voice_clip);
        assertEquals(path, shadowOf(record).getResultIntent().getStringExtra("audio_path"));
        shadowOf(media).receiveResult(recordIntent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());

        Activity save = start(nextStarted(media));
        // For voice the camera-roll checkbox is GONE, and the filename field starts with the
        // default name.
        assertEquals(View.GONE, save.findViewById(R.id.save_media_checkbox_camera_roll).getVisibility());
        assertEquals(name, ((TextView) save.findViewById(R.id.save_media_edittext_filename)).getText().toString());
        // A name made only of spaces trims to empty, so the default name is kept. The attachment
        // ends in that name plus .wav, and the recorded file is still present.
        type(save, R.id.save_media_edittext_filename, "   ");
        click(save, R.id.save_media_button_send);
        Intent mail = nextStarted(save).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(name + ".wav"));
        assertTrue(clip.exists());
    }

    /** A gallery video cropped square through ffmpeg, renamed, copied to the camera roll folder and mailed. */
    @Test
    public void videoIsCroppedSquareNamedCopiedAndMailed() throws Exception {
        Activity media = openMedia();
        Activity camera = useAPickedVideo(media);
        // The capture screen's result goes to the media screen. Its data URI is the path of the
        // cropped file.
        shadowOf(media).receiveResult(videoIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        String cropped = shadowOf(camera).getResultIntent().getData().getPath();

        Activity save = start(nextStarted(media)); // once the crop ends
        assertEquals("1080x1080", WizardJobsTest.dimensions(cropped)); // the middle square, scaled to 1080
        type(save, R.id.save_media_edittext_filename, "jaw-glide");
        ((CheckBox) save.findViewById(R.id.save_media_checkbox_camera_roll)).setChecked(true);
        click(save, R.id.save_media_button_send);
        Intent mail = nextStarted(save).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", mail.getType());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("jaw-glide.mp4"));
        assertEquals("1080x1080", WizardJobsTest.dimensions(app.getFilesDir() + "/" + CAMPAIGN + "jaw-glide.mp4"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IHH/Therapist/In Hand Health/jaw-glide.mp4").exists());
    }

    @Test
    public void videoWhoseCropEndsBeforeItsResultArrivesIsSavedFromThatResult() throws Exception {
        Activity media = openMedia();
        Activity camera = useAPickedVideo(media);
        waitForBackgroundWork(); // the crop ends before the capture screen's result reaches the media screen
        // Before the capture result arrives, the finished crop alone starts nothing from the media
        // screen.
        assertTrue(nothingStarted(media));
        shadowOf(media).receiveResult(videoIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Once the result arrives, the save screen is started with that result's data URI as its
        // media_uri extra.
        assertEquals(shadowOf(camera).getResultIntent().getData().toString(), nextStarted(media).getStringExtra("media_uri"));
    }

    // ---- helpers ----

    private Intent videoIntent;

    /** "Record video", a 1280x720 video picked from the device, Fill and Use: the capture screen, closing. */
    private Activity useAPickedVideo(Activity media) throws Exception {
        // Registers the device-media provider under the authority "media" so the picked URI
        // resolves. The 1280x720 source video is written to the cache folder.
        Robolectric.setupContentProvider(MessageJobsTest.DeviceMedia.class, "media");
        File video = WizardJobsTest.makeVideo(new File(app.getCacheDir(), "campaign.mp4"), "1280x720");
        Camera.CameraInfo back = new Camera.CameraInfo(); // the device has a back camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the device's media player reads the picked video's size
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every shadow player reports a 2000 ms duration for any source and a 1280x720 size, set
        // by reflection on the shadow's private fields.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        buttonTitled(media, "Record video").performClick();
        idle();
        videoIntent = nextStarted(media);
        assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
        Activity camera = start(videoIntent);
        // The recent-media button starts a picker. Its result carries the device-media URI for the
        // video, and then Use with Fill crops the middle square.
        click(camera, R.id.video_capture_recent);
        Intent pick = nextStarted(camera);
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MessageJobsTest.DeviceMedia.add("video", video)));
        idle();
        click(camera, R.id.video_aspect_use); // Fill: crop the middle square
        return camera;
    }

    private Activity openMedia() throws Exception {
        // Same credentials flow as Home's tests, but through launchLauncher.
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist15@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        Activity home = start(nextStarted(login));
        // Each call pops one queued started activity. The loop ends when none is left, so the
        // intent read after the menu click is the media screen's.
        while (shadowOf(home).getNextStartedActivity() != null) {
            idle();
        }
        shadowOf(home).clickMenuItem(R.id.menu_home_item_media);
        Intent next = nextStarted(home);
        assertEquals(CreateMediaActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** "Take photo", the camera's picture handed back, and the save screen it opens. */
    private Activity takePhoto(Activity media) throws Exception {
        buttonTitled(media, "Take photo").performClick();
        idle();
        Intent cameraIntent = nextStarted(media);
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The camera screen is only built and set up. Its result code and intent are read right
        // after setup and passed to the media screen, which then starts SaveMediaActivity.
        Activity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        shadowOf(media).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent saveIntent = nextStarted(media);
        assertEquals(SaveMediaActivity.class.getName(), saveIntent.getComponent().getClassName());
        return start(saveIntent);
    }

    /**
     * Searches only under android.R.id.content, the activity's own view tree, so action-bar items
     * aren't matched.
     */
    private static Button buttonTitled(Activity activity, String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    /**
     * Depth-first search in child order for a Button whose text equals the title exactly; the
     * first match wins. Returns null when nothing matches, and a caller's performClick then throws
     * NullPointerException.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
