/*
 * Tests the exercise screens reached from Home's exercises tab. These cover filtering, sorting and
 * searching the library, deleting in archive mode, viewing an exercise's media and texts,
 * publishing a draft, making a new version in the wizard, and prescribing to a chosen episode.
 * Before each test the manager singletons are reset by reflection and the list's filter default is
 * stored anew. Each test then signs in and selects the tab. Some helpers call the stub server
 * directly, deleting an exercise or uploading media, so the server's state differs from what the
 * app holds. Results between screens are handed back by hand through the shadows, using the
 * remembered intent in opened for Home.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.talsadex.retrofitimplementation.RetrofitImplementation;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.ViewGroup;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import android.widget.Button;
import android.view.View;
import android.content.DialogInterface;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Prescription;
import com.talsadex.therapist.manager.PrescriptionManager;

import androidx.test.platform.app.InstrumentationRegistry;
import com.talsadex.therapist.ui.fragment.PublishOptionFragment;
import com.talsadex.therapist.ui.fragment.WizardSummaryDialogFragment;

import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.manager.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import com.talsadex.therapist.manager.UsageDataManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/** The exercise library, archive, view, publish, new version and prescribing. */
public class ExerciseJobsTest extends JobTest {

    /**
     * Each test is a fresh app process: the managers below are singletons that outlive Robolectric's
     * per-test application, database and preferences (a session, list filters, a prescription).
     */
    @Before
    public void freshManagers() throws Exception {
        // Queued main-thread work runs first, so it meets the old managers rather than the fresh
        // ones.
        idle();
        freshApp();
    }

    /**
     * Static and package-visible, so other tests can reuse it.
     */
    static void freshApp() throws Exception {
        // Each named class must have a public static no-argument resetManager; getMethod throws if
        // it is missing, and invoke(null) calls it statically.
        for (String manager : new String[]{"PrescriptionManager", "TherapistManager", "UsageDataManager"}) {
            Class.forName("com.talsadex.therapist.manager." + manager).getMethod("resetManager").invoke(null);
        }
        // The session manager is cleared by nulling its static field instead of by a reset method.
        ReflectionHelpers.setStaticField(UserSessionManager.class, "userSessionManager", null);
        // the list's stored default, which a late answer to the previous test's fetch reads
        UsageDataManager.getSharedInstance().setExerciseFilterOption(RuntimeEnvironment.getApplication().getString(R.string.my_saved));
    }

    private HomeActivity signIn() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        // startedOf skips any start that is not Home, so a stray start does not break sign-in.
        return (HomeActivity) start(startedOf(login, HomeActivity.class));
    }

    /** The next start of that screen, passing any other (a stray start left by the app's start). */
    Intent startedOf(Activity from, Class<? extends Activity> screen) {
        Intent next = nextStarted(from);
        // Loops until an intent for the wanted screen comes up, dropping each other one.
        while (!screen.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted(from);
        }
        return next;
    }

    private HomeActivity exercisesTab() throws Exception {
        HomeActivity home = signIn();
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(2).select();
        idle();
        return home;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Only Exercise items are named; header items in the adapter are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Exercise) {
                names.add(((Exercise) item).getName());
            }
        }
        return names;
    }

    /** Taps row position of the filter/sort dropdown (0 label, 1-3 filters, 4 label, 5.. sorts). */
    private void pickOption(Activity home, int position) {
        click(home, R.id.view_button_sort);
        ListView options = home.findViewById(R.id.sortExercisesListView);
        // performItemClick needs no view; the position is passed as both position and id.
        options.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void libraryFiltersSortsAndSearches() throws Exception {
        HomeActivity home = exercisesTab();
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        // The default filter, stored as My saved in freshApp, shows these two but not another
        // author's exercise.
        waitUntil(() -> names(list).contains("Glute bridge") && names(list).contains("Breathing"));
        assertFalse(names(list).contains("Wall push-up"));

        pickOption(home, 2); // My clinic: published and shared in the clinic, whoever wrote them
        waitUntil(() -> names(list).contains("Wall push-up"));
        assertTrue(names(list).contains("Glute bridge"));
        assertFalse(names(list).contains("Breathing"));

        pickOption(home, 3); // My clinic group
        waitUntil(() -> names(list).contains("Calf raise"));
        assertFalse(names(list).contains("Wall push-up"));

        pickOption(home, 1);
        waitUntil(() -> names(list).contains("Breathing"));
        // Row 6 is a sort option; names come in adapter order, so indexOf compares their places.
        pickOption(home, 6); // name descending
        List<String> shown = names(list);
        assertTrue(shown.indexOf("Glute bridge") < shown.indexOf("Breathing"));

        SearchView search = home.findViewById(R.id.view_search);
        search.setQuery("br", false); // too short: list kept
        idle();
        assertTrue(names(list).contains("Heel slides"));
        search.setQuery("brid", false);
        idle();
        assertTrue(names(list).contains("Glute bridge"));
        // contains is case-sensitive, so each shown name must hold the lowercase query.
        assertTrue(names(list).stream().allMatch(name -> name.contains("bridge")));
    }

    /** Tick the rows (by name) in archive mode. */
    private void tick(ListView list, String... names) {
        for (String name : names) {
            // names counts exercises only, so adding the header count turns the index into the
            // adapter's position.
            int position = names(list).indexOf(name) + list.getHeaderViewsCount();
            // A row built without a recycled view is bound to its item, and clicking its layout
            // runs the row's click handler.
            View row = list.getAdapter().getView(position, null, list);
            row.findViewById(R.id.exercise_relative_layout).performClick();
        }
        idle();
    }

    /** Deletes an exercise on the server behind the app's back, as another device would. */
    private static void deleteOnServer(String exerciseId) throws Exception {
        // A DELETE sent straight to the stub server with the app's session id; 204 means the
        // exercise is gone there.
        HttpsURLConnection c = (HttpsURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/"
                + StubServer.SUFFIX + "/exercises/" + exerciseId).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        assertEquals(204, c.getResponseCode());
    }

    @Test
    public void archiveDeletesTickedExercisesAndKeepsThoseTheServerRefused() throws Exception {
        HomeActivity home = exercisesTab();
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> names(list).contains("Toe curls") && names(list).contains("Ankle circles"));
        // Archive mode is entered from the options menu.
        shadowOf(home).clickMenuItem(R.id.menu_archive);
        Button delete = home.findViewById(R.id.fragment_exercise_delete_button);
        assertFalse(delete.isEnabled()); // nothing ticked yet
        tick(list, "Toe curls", "Ankle circles");
        assertTrue(delete.isEnabled());
        // The server copy is removed before the app's delete, so the server refuses that one item.
        deleteOnServer("ex-13-ankle");
        delete.performClick();
        idle();
        // Confirms the delete in the dialog the delete button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accepted deletion leaves the list; the refused one stays, as the next assertion
        // checks.
        waitUntil(() -> !names(list).contains("Toe curls"));
        // the server refused Ankle circles (already gone there): it stays in the local list
        assertTrue(names(list).contains("Ankle circles"));
    }

    /** A short video made with Debian's ffmpeg, as a camera would have recorded it. */
    static File makeVideo(File file) throws Exception {
        // Two seconds of ffmpeg's lavfi test pattern at 10 frames a second, 320 × 320; ffmpeg must
        // be on the path, and exit code 0 is asserted.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x320:rate=10", "-t", "2", "-pix_fmt", "yuv420p", file.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return file;
    }

    /** Uploads a medium of an exercise the way the wizard did: ask for an upload URL, then PUT the bytes. */
    static void uploadMedium(String exerciseId, String name, String type, byte[] bytes) throws Exception {
        // Uploading takes two steps: a POST asks for an upload URL, then the bytes are PUT to it
        // with their content type.
        String base = LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX;
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "/exercises/" + exerciseId + "/media/" + name
                + "?contentType=" + type).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        c.setDoOutput(true);
        // The POST body is an empty JSON object; the JSON answer carries the upload URL.
        c.getOutputStream().write("{}".getBytes());
        String body = new String(c.getInputStream().readAllBytes());
        String uploadUrl = JsonParser.parseString(body).getAsJsonObject().get("uploadUrl").getAsString();
        HttpsURLConnection put = (HttpsURLConnection) new URL(uploadUrl).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Content-Type", type);
        put.setDoOutput(true);
        put.getOutputStream().write(bytes);
        // The PUT must answer 200, or the medium is not stored.
        assertEquals(200, put.getResponseCode());
    }

    private ExerciseDescriptionActivity openExercise(HomeActivity home, String name) throws Exception {
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> names(list).contains(name));
        // Same header offset as in tick.
        int position = names(list).indexOf(name) + list.getHeaderViewsCount();
        list.getAdapter().getView(position, null, list).findViewById(R.id.exercise_relative_layout).performClick();
        // Remembered so a result can later be handed back to Home for this intent.
        opened = nextStarted(home);
        return (ExerciseDescriptionActivity) start(opened);
    }

    @Test
    public void viewExercisePlaysItsVideosAnnouncementStillsAndShowsItsTexts() throws Exception {
        HomeActivity home = exercisesTab();
        File video = makeVideo(new File(app.getCacheDir(), "bridge.mp4"));
        uploadMedium("ex-13-bridge", "bridge_overview.mp4", "video/mp4", Files.readAllBytes(video.toPath()));
        // The video's bytes are stored under the announcement's name; only the URL and the
        // player's loading state are checked.
        uploadMedium("ex-13-bridge", "bridge_announcement.wav", "audio/x-wav", Files.readAllBytes(video.toPath()));
        ExerciseDescriptionActivity description = openExercise(home, "Glute bridge");
        assertEquals("Lift the hips from the floor",
                ((TextView) description.findViewById(R.id.exercise_description_text_description)).getText().toString());

        click(description, R.id.exercise_description_button_overview_video);
        ViewVideoActivity player = (ViewVideoActivity) start(nextStarted(description));
        VideoView videoView = player.findViewById(R.id.videoPlayerView);
        waitUntil(() -> shadowOf(videoView).getVideoURIString() != null);
        // The player got a file path whose length equals the uploaded video, so the same bytes
        // were downloaded.
        assertEquals(video.length(), new File(shadowOf(videoView).getVideoURIString()).length());

        click(description, R.id.exercise_description_button_announcement);
        Intent audio = nextStarted(description);
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getStringExtra("audio").contains("/exercises/ex-13-bridge/media/bridge_announcement.wav"));
        // Every media source reports a 2000 ms duration with no preparation delay, so the audio
        // player can finish preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity audioPlayer = start(audio);
        // The loading container turns INVISIBLE, not GONE, once preparation ends.
        waitUntil(() -> audioPlayer.findViewById(R.id.msg_audio_loading_indicator_container).getVisibility() == View.INVISIBLE);

        click(description, R.id.exercise_description_image_still_2);
        Intent still = nextStarted(description);
        // Only the still's URL is checked; its screen is not started.
        assertTrue(still.getStringExtra("image").contains("/exercises/ex-13-bridge/media/bridge_still_2.png"));

        click(description, R.id.exercise_description_text_ques_and_tips);
        Activity text = start(nextStarted(description));
        assertTrue(text instanceof ViewTextActivity);
        // Looks for an exact match anywhere in the tree, whether shown or not.
        assertTrue(textShown(text.getWindow().getDecorView(), "Squeeze the glutes at the top."));
    }

    static boolean textShown(View view, String text) {
        // Depth-first; returns at the first TextView whose text equals the given text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textShown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens an exercise from the list, remembering the intent so its result can be handed back. */
    private Intent opened;

    @Test
    public void publishDraftSharesItWithTheClinicAndInvalidDraftIsRefused() throws Exception {
        HomeActivity home = exercisesTab();
        ExerciseDescriptionActivity bare = openExercise(home, "Breathing");
        click(bare, R.id.exercise_description_button_publish_exercise);
        // The alert names the missing part, here activity, which this exercise lacks.
        assertEquals(bare.getString(R.string.alert_message_exercise_not_valid, "activity"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ExerciseDescriptionActivity draft = openExercise(home, "Heel slides");
        // A draft offers no Prescribe button.
        assertEquals(View.GONE, draft.findViewById(R.id.exercise_description_button_prescribe_now).getVisibility());
        click(draft, R.id.exercise_description_button_publish_exercise);
        PublishOptionFragment options = (PublishOptionFragment) draft.getSupportFragmentManager().findFragmentByTag("publishOptionFragment");
        // Choosing My clinic publishes the draft, then the screen finishes with RESULT_OK.
        options.getDialog().findViewById(R.id.my_clinic).performClick();
        waitUntil(draft::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(draft).getResultCode());
        // Delivers the description's result to Home as the system would, so Home can refresh its
        // list.
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null);

        // The published exercise appears under the My clinic filter.
        pickOption(home, 2);
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> names(list).contains("Heel slides"));
    }

    @Test
    public void newVersionOpensACopyInTheWizardAndPostsIt() throws Exception {
        HomeActivity home = exercisesTab();
        ExerciseDescriptionActivity description = openExercise(home, "Glute bridge");
        click(description, R.id.exerciseDescriptionButtonNewVersion);
        Intent wizardIntent = nextStarted(description);
        WizardActivity wizard = (WizardActivity) start(wizardIntent);
        // The copy's name is the original's with (New) appended.
        assertEquals("Glute bridge(New)", ((TextView) wizard.findViewById(R.id.wizard_name_edittext_exerciseName)).getText().toString());
        click(wizard, R.id.page_indicator_instructions);
        // Next on the instructions page opens the summary dialog that submitSummary submits.
        click(wizard, R.id.wizard_instructions_button_next);
        submitSummary(wizard);
        waitUntil(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        String newId = shadowOf(wizard).getResultIntent().getStringExtra("exercise_id");
        // The posted copy gets its own id, different from the original's.
        assertFalse("ex-13-bridge".equals(newId));
        // Hands the wizard's result to the description screen, which then shows the new version.
        shadowOf(description).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        idle();
        assertEquals("Glute bridge(New)", ((TextView) description.findViewById(R.id.exercise_description_text_name)).getText().toString());
        // a draft until published: only Publish is offered
        assertEquals(View.VISIBLE, description.findViewById(R.id.exercise_description_button_publish_exercise).getVisibility());
    }

    static void submitSummary(WizardActivity wizard) {
        // The summary dialog is found by type among the wizard's fragments; get() throws if it is
        // not showing.
        DialogFragment summary = (DialogFragment) wizard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WizardSummaryDialogFragment).findFirst().get();
        summary.getDialog().findViewById(R.id.wizard_summary_button_submit).performClick();
    }

    /**
     * Returns the first view of the type in a depth-first walk that includes the root, or null if
     * there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> episodes(Activity chooser) {
        ListView list = chooser.findViewById(R.id.private_exercise_listView_episode);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item is cast to Episode; each row yields its episode's description.
            shown.add(((Episode) list.getAdapter().getItem(i)).getDescription());
        }
        return shown;
    }

    private PrescriptionSettingsActivity prescribe(String exercise) throws Exception {
        HomeActivity home = exercisesTab();
        ExerciseDescriptionActivity description = openExercise(home, exercise);
        // Prescribe opens the settings screen for this exercise.
        click(description, R.id.exercise_description_button_prescribe_now);
        return (PrescriptionSettingsActivity) start(nextStarted(description));
    }

    private void search(Activity chooser, String text) {
        // The search view sits somewhere inside the search and sort container, so it is looked up
        // by type.
        find(chooser.findViewById(R.id.private_exercise_search_sort), SearchView.class).setQuery(text, false);
    }

    @Test
    public void prescribeWithFrequencyPickedBeforeTheEpisodePostsBoth() throws Exception {
        PrescriptionSettingsActivity settings = prescribe("Glute bridge");
        Button prescribe = settings.findViewById(R.id.prescription_settings_button_prescribe);
        assertFalse(prescribe.isEnabled()); // neither frequency nor episode yet

        click(settings, R.id.prescription_settings_textview_frequency);
        // The frequency dialog is the only fragment at this point, so index 0 is it.
        DialogFragment frequency = (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0);
        ((ListView) frequency.getDialog().findViewById(R.id.choose_frequency_dialog_listview)).performItemClick(null, 1, 1);
        idle();
        assertFalse(prescribe.isEnabled()); // still no episode

        click(settings, R.id.prescription_settings_button_select_episode);
        Activity chooser = start(nextStarted(settings));
        waitUntil(() -> episodes(chooser).contains("Left ankle sprain"));
        waitForBackgroundWork(); // the cloud's answer replaces the local list, a search too
        search(chooser, "Fisk");
        // Searching Fisk leaves exactly this patient's two episodes.
        waitUntil(() -> episodes(chooser).size() == 2 && episodes(chooser).contains("Right wrist fracture"));
        ListView list = chooser.findViewById(R.id.private_exercise_listView_episode);
        int row = episodes(chooser).indexOf("Left ankle sprain");
        // Clicking the row chooses the episode and closes the chooser.
        list.getAdapter().getView(row, null, list).findViewById(R.id.homepatients_relativelayout).performClick();
        assertTrue(chooser.isFinishing());
        // Pauses and resumes the settings screen by hand, as returning from the chooser would, so
        // it shows the chosen episode.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);

        assertTrue(prescribe.isEnabled());
        assertTrue(((TextView) settings.findViewById(R.id.prescription_settings_textview_patient)).getText().toString().startsWith("Dora Fisk - ("));
        type(settings, R.id.prescription_settings_edittext_special_instructions, "Twice daily, slowly.");
        prescribe.performClick();
        Intent prescribingIntent = nextStarted(settings);
        Activity prescribing = start(prescribingIntent);
        // The manager holds the prescription the prescribing screen sends.
        Prescription posted = PrescriptionManager.getInstance().getPrescription();
        assertEquals(settings.getResources().getStringArray(R.array.frequency_values)[1], posted.getFrequencyPerDay());
        assertEquals("Twice daily, slowly.", posted.getInstructions());
        waitUntil(() -> prescribing.findViewById(R.id.prescribing_button_done).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, prescribing.findViewById(R.id.prescribing_loading_success).getVisibility());

        // the screen recreated by the system (e.g. turned) does not post the prescription again
        Robolectric.buildActivity(PrescribingActivity.class, prescribingIntent).setup(new Bundle());
        waitForBackgroundWork();
        // Only one request to the prescriptions endpoint may have been logged, counting both
        // instances.
        assertEquals(1, ShadowLog.getLogsForTag(RetrofitImplementation.DEBUG_TAG).stream()
                .filter(log -> log.msg.endsWith("/prescriptions")).count());
        // Done leads to the exercise list and closes the screen, so back does not return to it
        click(prescribing, R.id.prescribing_button_done);
        // Done asks for Home and finishes itself.
        assertEquals(HomeActivity.class.getName(), nextStarted(prescribing).getComponent().getClassName());
        assertTrue(prescribing.isFinishing());
    }

    @Test
    public void chooserSearchForAPrivateExerciseKeepsToItsPatient() throws Exception {
        // A private exercise of Dora Fisk, so the chooser offers only her episodes.
        PrescriptionSettingsActivity settings = prescribe("Dora Fisk - ankle stretch");
        click(settings, R.id.prescription_settings_button_select_episode);
        Activity chooser = start(nextStarted(settings));
        // Both of her episodes are listed before any search.
        waitUntil(() -> episodes(chooser).size() == 2);
        waitForBackgroundWork(); // the cloud's answer replaces the local list first
        search(chooser, "Cole"); // Ben Cole is another patient: not offered
        waitUntil(() -> chooser.findViewById(R.id.private_exercise_no_content_view_episode).getVisibility() == View.VISIBLE);
        // A search for another patient empties the list and shows the no-content view.
        assertEquals(List.of(), episodes(chooser));
        search(chooser, "Dora");
        // Searching her name brings back both of her episodes.
        waitUntil(() -> episodes(chooser).size() == 2);
    }
}
