/*
 * Drives the therapist app's episode screens under Robolectric against the stub server. Each test
 * signs in and taps a patient row on Home. It then follows the chain of started intents through
 * statistics, aligner settings, progress, messages, slideshow, image comparison and time-lapse,
 * asserting on the views each screen builds. Navigation always takes the next started intent of
 * the current activity, and next() checks the intent's target class before it is started. Manager
 * statics are reset before every test. The aligner test reads the saved episode back from the
 * server directly, while the tree walks in byClass and texts look for views by type and by visible
 * text.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.StatisticsManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.ProgressItem;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.customview.RounderBarView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/**
 * The sections of an episode, on seeded episodes: ep-22 (Dora Ellis: aligner workflow, measures
 * dated relative to today, progress photos and a video) and ep-23 (Eli Ford: the same workflow, for saving).
 */
@Config(qualifiers = "h1400dp") // a tall screen shows every progress section without scrolling
public class EpisodeSectionsTest extends JobTest {

    /** The managers keep their state in statics, which outlive a test as they would not outlive a process. */
    @Before
    public void freshManagers() {
        // Two tests assert values this manager records, the last section viewed and the last graph
        // duration, so starting from a reset keeps an earlier test's choice out of those
        // assertions.
        UsageDataManager.resetManager();
        MessageManager.resetManager();
        StatisticsManager.resetManager();
    }

    // The header bar replaces one section by another and the last one is what the patient list opens.
    @Test
    public void headerBarSwitchesSectionsAndThePatientListReopensTheLastOne() throws Exception {
        // Returns the started Home activity, whose Patients tab is what openEpisode searches.
        Activity home = signIn();
        // Only the intent is returned here; the first screen asked for is statistics, as no
        // section has yet been viewed for this episode in this test.
        Intent first = openEpisode(home, "Dora Ellis");
        assertEquals(StatisticsActivity.class.getName(), first.getComponent().getClassName());
        Activity stats = start(first);
        // Tapping the section already shown must not finish the screen, or the header bar would
        // leave the user on nothing.
        click(stats, R.id.header_bar_patient_stats);
        assertFalse(stats.isFinishing());

        // Moving to another section finishes the one left, so the back stack holds only one
        // section at a time.
        click(stats, R.id.header_bar_patient_aligner_settings);
        Activity aligner = start(next(stats, AlignerSettingsActivity.class));
        assertTrue(stats.isFinishing());
        click(aligner, R.id.header_bar_patient_progress);
        Activity progress = start(next(aligner, ProgressActivity.class));
        assertTrue(aligner.isFinishing());
        click(progress, R.id.header_bar_patient_messages);
        // The messages screen is not started; only its extras are checked, the episode id and the
        // patient's last name under a plain string key.
        Intent messages = next(progress, MessageViewActivity.class);
        assertEquals("ep-22", messages.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        assertEquals("Ellis", messages.getStringExtra("lastName"));
        // The remembered section stays PROGRESS after messages were asked for, so messages are not
        // recorded as a last view.
        assertEquals(UsageData.PatientEpisodeDetailSection.PROGRESS, UsageDataManager.getSharedInstance().getLastViewForEpisode());

        // Reopening the same patient from Home now lands on the last recorded section rather than
        // statistics.
        assertEquals(ProgressActivity.class.getName(), openEpisode(home, "Dora Ellis").getComponent().getClassName());
    }

    // Without a workflow there is neither an aligner nor a progress section, nor a next-change row.
    @Test
    public void episodeWithoutWorkflowOffersNeitherAlignerNorProgress() throws Exception {
        Activity stats = start(openEpisode(signIn(), "Ben Cole"));
        // The header items' visibility is checked only after loading ends, since before the
        // episode arrives they would not yet reflect the missing workflow.
        waitUntil(() -> stats.findViewById(R.id.statisticsLoadingIndicatorView).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, stats.findViewById(R.id.header_bar_patient_aligner_settings).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.header_bar_patient_progress).getVisibility());
        assertFalse(texts(stats).contains(stats.getString(R.string.label_next_change)));
    }

    // Graphs from the episode's measures; the range buttons redraw the bars for their days.
    @Test
    public void statisticsDrawTheMeasuresAndTheRangeButtonsRedrawThem() throws Exception {
        Activity stats = start(openEpisode(signIn(), "Dora Ellis"));
        // The graphs fill in asynchronously; the pain label appearing means the measures have been
        // drawn.
        waitUntil(() -> texts(stats).contains("Pain level"));
        List<String> shown = texts(stats);
        // Shown as current aligner over total aligners: 5 of 20 in the seed.
        assertTrue(shown.contains("5/20"));
        assertTrue(shown.contains("Aligner progress"));
        assertTrue(shown.contains("Target completion"));
        // Target completion for current aligner 5 of 20 changed every 14 days, next change in 3
        // days: 3 + 14 × (20 − 6) = 199 days from today, the same formula the aligner test checks.
        assertTrue(shown.contains(inDays(199, "MMMM dd, yyyy")));
        assertTrue(shown.contains("In 3 days"));

        click(stats, R.id.stats_duration_one_week_btn);
        // One week draws 8 bars, today and the 7 days before it, so bar i stands for 7 − i days
        // ago.
        waitUntil(() -> bars(stats).size() == 8);
        List<RounderBarView> week = bars(stats);
        for (int i = 0; i < 8; i++) {
            // seeded points 6, 2 and 0 days ago
            assertEquals("day " + i, i == 1 || i == 5 || i == 7, week.get(i).getLayoutParams().height > 0);
        }
        // The point 6 days ago is seeded higher than today's, so its bar is taller.
        assertTrue(week.get(1).getLayoutParams().height > week.get(7).getLayoutParams().height);
        // The axis carries the date 7 days ago in M/d form, which is the first bar's day.
        assertTrue(texts(stats).contains(inDays(-7, "M/d")));

        click(stats, R.id.stats_duration_one_month_btn);
        // One month draws 31 bars, so bar 10 is 30 − 10 = 20 days ago.
        waitUntil(() -> bars(stats).size() == 31);
        RounderBarView twentyDaysAgo = bars(stats).get(10);
        assertTrue(twentyDaysAgo.getLayoutParams().height > 0);
        // Tapping the range already chosen must keep the same bar views: identity, not equality,
        // is compared.
        click(stats, R.id.stats_duration_one_month_btn);
        assertTrue(bars(stats).get(10) == twentyDaysAgo);
        assertEquals(UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ONE_MONTH, UsageDataManager.getSharedInstance().getLastGraphDurationtype());
    }

    // Progress media in dated sections; an item opens the slideshow of its section at that item.
    @Test
    public void progressShowsDatedSectionsAndOpensTheSlideshow() throws Exception {
        Activity progress = openProgress();
        List<String> shown = texts(progress);
        // Section headers are formatted from fixed timestamps in the default locale, the same way
        // the app formats them, so the test does not depend on the time zone.
        assertTrue(shown.contains(new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new Date(1717300000000L))));
        assertTrue(shown.contains(new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new Date(1716100000000L))));
        assertTrue(shown.contains("Week 3 bite"));

        ImageView photo = itemImage(progress, "Week 3 front and side");
        // Images load in the background; clicking before a drawable exists would open the
        // slideshow for an item not yet shown.
        waitUntil(() -> photo.getDrawable() != null);
        photo.performClick();
        // Cast to AppCompatActivity for getSupportActionBar, whose title carries the current
        // item's label.
        AppCompatActivity slides = (AppCompatActivity) start(next(progress, ViewImageVideoActivity.class));
        assertEquals("Week 3 front and side", slides.getSupportActionBar().getTitle().toString());
        List<View> pictures = new ArrayList<>();
        // The slideshow's picture views carry no id, so the tree is rescanned on each poll until a
        // shown one has a drawable.
        waitUntil(() -> {
            pictures.clear();
            byClass(slides.getWindow().getDecorView(), ImageView.class, pictures);
            return pictures.stream().anyMatch(v -> v.isShown() && v.getId() == View.NO_ID && ((ImageView) v).getDrawable() != null);
        });
        // Prev moves to the earlier item of the same section; at the section's first item prev is
        // hidden and next stays visible.
        click(slides, R.id.button_prev);
        assertEquals("Week 3 bite", slides.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, slides.findViewById(R.id.button_prev).getVisibility());
        assertEquals(View.VISIBLE, slides.findViewById(R.id.button_next).getVisibility());
    }

    // In selection mode two images are chosen (a third is refused) and compared side by side.
    @Test
    public void twoChosenImagesAreCompared() throws Exception {
        AppCompatActivity progress = (AppCompatActivity) openProgress();
        // Selection mode changes taps on items from opening the slideshow to choosing them.
        tapSelect(progress);
        itemImage(progress, "Week 1 smile").performClick();
        idle();
        // With one image chosen the compare action stays hidden; it appears only with exactly two.
        assertEquals(View.GONE, progress.findViewById(R.id.textView_compare).getVisibility());
        itemImage(progress, "Week 3 front and side").performClick();
        idle();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.textView_compare).getVisibility());
        assertEquals(progress.getString(R.string.two_images_selected), progress.getSupportActionBar().getTitle().toString());
        // The label appears on more than one item, so the last occurrence is a third, different
        // item, which must be refused.
        lastItemImage(progress, "Week 3 front and side").performClick();
        idle();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(progress.getString(R.string.only_two_images_can_be_selected), shadowOf(refused).getMessage().toString());
        refused.dismiss();

        click(progress, R.id.textView_compare);
        Intent intent = next(progress, CompareImagesActivity.class);
        // The chosen items travel in the intent in the order they were chosen; the captions below
        // read their dates from it.
        List<ProgressItem> chosen = intent.getParcelableArrayListExtra("compare_progress_list");
        Activity compare = start(intent);
        waitUntil(() -> ((TextView) compare.findViewById(R.id.textView_bottom)).getText().length() > 0
                && ((TextView) compare.findViewById(R.id.textView_top)).getText().length() > 0);
        // Each caption is the item's date, a spaced dash and its label, with the first chosen on
        // top.
        assertEquals(chosen.get(0).getDate() + " - Week 1 smile", ((TextView) compare.findViewById(R.id.textView_top)).getText().toString());
        assertEquals(chosen.get(1).getDate() + " - Week 3 front and side", ((TextView) compare.findViewById(R.id.textView_bottom)).getText().toString());
        assertTrue(((ImageView) compare.findViewById(R.id.photoView_top)).getDrawable() != null);
    }

    // Comparing, error path: an image the server cannot give shows its pane's error text instead of a caption.
    @Test
    public void comparedImageThatCannotBeLoadedShowsTheErrorText() throws Exception {
        Activity progress = openProgress();
        tapSelect(progress);
        itemImage(progress, "Week 1 smile").performClick();
        idle();
        // This item's medium is not served by the stub server, so the bottom pane must take the
        // error path.
        itemImage(progress, "Week 5 upload lost").performClick();
        idle();
        click(progress, R.id.textView_compare);
        Activity compare = start(next(progress, CompareImagesActivity.class));
        // Both conditions are awaited: the bottom pane's error and the top pane's caption load
        // independently.
        waitUntil(() -> compare.findViewById(R.id.textView_error_message_bottom).getVisibility() == View.VISIBLE
                && text(compare, R.id.textView_top).length() > 0);
        assertEquals(View.GONE, compare.findViewById(R.id.photoView_bottom).getVisibility());
        assertEquals("", text(compare, R.id.textView_bottom));
    }

    // The time-lapse downloads the progress images (the lost one is left out) and plays them to the last one.
    @Test
    public void timeLapsePlaysTheProgressImages() throws Exception {
        Activity progress = openProgress();
        // isShown is true only if the button and every ancestor are visible, so a hidden section
        // would fail here.
        assertTrue(progress.findViewById(R.id.show_progress_button).isShown());
        click(progress, R.id.show_progress_button);
        Activity lapse = start(next(progress, TimeLapseImagesActivity.class));
        // The counter reads frame over frames; 3 / 3 means the last image has played.
        waitUntil(() -> texts(lapse).contains("3 / 3"));
        assertEquals(lapse.getString(R.string.time_lapse_replay), ((TextView) lapse.findViewById(R.id.replay_button)).getText().toString());
        // the last frame is the last photo of the newest message with photos (blue in the seed)
        int last = ((BitmapDrawable) ((ImageView) lapse.findViewById(R.id.time_lapse_image)).getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Color.blue(last) > 200 && Color.red(last) < 50 && Color.green(last) < 50);
    }

    // Left while the images download, the time-lapse downloads no further and plays nothing.
    @Test
    public void timeLapseLeftWhileDownloadingStopsThere() throws Exception {
        Activity progress = openProgress();
        click(progress, R.id.show_progress_button);
        // Built through Robolectric directly so back can be pressed right after setup, while the
        // downloads are still running.
        Activity lapse = Robolectric.buildActivity(TimeLapseImagesActivity.class, next(progress, TimeLapseImagesActivity.class)).setup().get();
        lapse.onBackPressed();
        // Lets the background downloads finish, so any frame they would have played has had its
        // chance to appear.
        waitForBackgroundWork();
        assertFalse(texts(lapse).contains("3 / 3"));
    }

    // Time-lapse mistake: an episode without progress images hides the button; opened anyway, it ends at the
    // retry offer instead of spinning.
    @Test
    public void timeLapseWithoutImagesOffersRetryInsteadOfSpinning() throws Exception {
        Activity stats = start(openEpisode(signIn(), "Anna Berg"));
        click(stats, R.id.header_bar_patient_progress);
        Activity progress = start(next(stats, ProgressActivity.class));
        waitUntil(() -> progress.findViewById(R.id.progressLoadingIndicatorView).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, progress.findViewById(R.id.show_progress_button).getVisibility());
        // performClick fires the listener even on a GONE view, which is how the hidden button is
        // opened anyway.
        progress.findViewById(R.id.show_progress_button).performClick();
        Activity lapse = start(next(progress, TimeLapseImagesActivity.class));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The spinner must be gone when the retry dialog appears.
        assertEquals(View.GONE, lapse.findViewById(R.id.timeLapseProgressLoadingIndicatorView).getVisibility());
        // Only the message's start is compared; the rest of the message may vary.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to download media"));
    }

    // Aligner settings: the fields come from the episode, the target date follows the current aligner, Save
    // patches the prescription and puts the episode, reopened the screen shows the saved current aligner;
    // a field left empty stops the save.
    @Test
    public void alignerSettingsComputeTheTargetDateAndSave() throws Exception {
        Activity home = signIn();
        Activity stats = start(openEpisode(home, "Eli Ford"));
        click(stats, R.id.header_bar_patient_aligner_settings);
        AppCompatActivity aligner = (AppCompatActivity) start(next(stats, AlignerSettingsActivity.class));
        // The five fields are read from the seeded episode: 20 aligners, changed every 14 days,
        // current 5, next change in 3 days.
        assertEquals("20", text(aligner, R.id.aligner_settings_text_number));
        assertEquals("14", text(aligner, R.id.aligner_settings_text_frequency));
        assertEquals("5", text(aligner, R.id.aligner_settings_text_current_aligner));
        assertEquals("3", text(aligner, R.id.aligner_settings_text_next_change));
        // Target date = days to next change + frequency × aligners left after the next one: 3 + 14
        // × (20 − 6) = 199 days.
        assertEquals(inDays(3 + 14 * (20 - 6), "MMMM dd, yyyy"), text(aligner, R.id.aligner_settings_text_target_completion));
        assertTrue(texts(aligner).contains("Upper"));

        // Choosing a total of 4, below the current aligner 5, clears the current aligner to the
        // placeholder, so the form is incomplete.
        pick(aligner, R.id.aligner_settings_text_number, 4);
        assertEquals(aligner.getString(R.string.place_holder), text(aligner, R.id.aligner_settings_text_current_aligner));
        click(aligner, R.id.aligner_settings_button_save);
        // Save with an empty field shows an error dialog instead of saving.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(aligner.getString(R.string.aligner_settings_field_error_message), shadowOf(empty).getMessage().toString());
        empty.dismiss();

        // The total is restored before choosing current 7, as 7 would not fit a total of 4.
        pick(aligner, R.id.aligner_settings_text_number, 20);
        pick(aligner, R.id.aligner_settings_text_current_aligner, 7);
        // With current 7: 3 + 14 × (20 − 8) = 171 days from today.
        assertEquals(inDays(3 + 14 * (20 - 8), "MMMM dd, yyyy"), text(aligner, R.id.aligner_settings_text_target_completion));
        click(aligner, R.id.aligner_settings_button_save);
        // The latest dialog must be neither the earlier error nor the progress dialog shown while
        // saving, so only the result dialog ends the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != empty
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof CustomProgressDialog));
        assertEquals(aligner.getString(R.string.aligner_settings_save_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Read from the server itself, so the check covers what was actually sent, not the app's
        // local copy.
        JsonObject stored = serverEpisode("ep-23");
        assertEquals("20", stored.getAsJsonObject("customValues").get("ca-aligners").getAsString());
        JsonObject point = stored.getAsJsonObject("measureValues").getAsJsonObject("m-aligner");
        // The current aligner is stored as a fraction with its scale: 7 / 21 at scale 21, so value
        // × scale gives back 7.
        assertEquals(7 / 21.0, point.get("value").getAsDouble(), 1e-6);
        assertEquals(21, point.get("scale").getAsInt());
        // The days to the next change were not edited and must be saved unchanged.
        assertEquals(3, stored.getAsJsonObject("workflowTrigger").get("nextExerciseDay").getAsInt());

        // OK closes the screen and the patient list refreshes: the summary the server keeps now has aligner 7
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK handler run so the screen can finish.
        idle();
        assertTrue(aligner.isFinishing());
        ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container).onResume();
        // The patients list reloads on resume; this waits until the locally stored summary has
        // value × scale rounding to 7.
        waitUntil(() -> new EpisodeRepository(app).getEpisode("ep-23").getMeasureSummary().getMeasureSummaryValues().stream()
                .anyMatch(v -> v.getMeasureValue() != null && Math.round(v.getMeasureValue() * v.getMeasureScale()) == 7));
        Activity reopened = start(openEpisode(home, "Eli Ford"));
        // The episode reopens on aligner settings, the last section viewed, with the saved current
        // aligner.
        assertEquals("7", text(reopened, R.id.aligner_settings_text_current_aligner));
    }

    // ---- helpers ----

    private Activity signIn() throws Exception {
        // Signs in with the seeded therapist account and starts whatever the login screen asks for
        // next, Home.
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        return start(nextStarted(login));
    }

    /** Taps the patient's row in the Patients tab and returns the screen the app asks for. */
    private Intent openEpisode(Activity home, String name) {
        ListView list = home.findViewById(R.id.fragmentPatientListView);
        // A one-element array lets the lambda below hand the found row out.
        View[] row = new View[1];
        waitUntil(() -> {
            // The adapter is null until the list is filled; rows are built with getView and no
            // recycled view, so rows off screen are found too.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                TextView title = v.findViewById(R.id.homepatients_text_title);
                if (title != null && name.contentEquals(title.getText())) {
                    row[0] = v;
                    return true;
                }
            }
            return false;
        });
        // Clicks the row's layout, where the row's click listener is set.
        row[0].findViewById(R.id.homepatients_relativelayout).performClick();
        Intent intent = nextStarted(home);
        // Skips a stray second start of Home, as next() does.
        return intent.getComponent().getClassName().equals(HomeActivity.class.getName()) ? nextStarted(home) : intent;
    }

    /**
     * The next screen asked for, past a second start of Home: the session manager's static state from an
     * earlier test makes the login screen's onResume sign in again.
     */
    private Intent next(Activity from, Class<?> expected) {
        Intent intent = nextStarted(from);
        if (intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
            intent = nextStarted(from);
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Dora Ellis's progress section, through the header bar of her statistics, once its media are listed. */
    private Activity openProgress() throws Exception {
        Activity stats = start(openEpisode(signIn(), "Dora Ellis"));
        click(stats, R.id.header_bar_patient_progress);
        Activity progress = start(next(stats, ProgressActivity.class));
        // The first item's label appearing means the media have been listed.
        waitUntil(() -> texts(progress).contains("Week 1 smile"));
        return progress;
    }

    /** Taps the action bar's Select item. */
    private void tapSelect(Activity activity) {
        List<View> bar = new ArrayList<>();
        byClass(activity.getWindow().getDecorView(), TextView.class, bar);
        // Finds the Select item by its text among all text views; get() throws if the action bar
        // shows no such item.
        bar.stream().filter(v -> activity.getString(R.string.select).contentEquals(((TextView) v).getText())).findFirst().get().performClick();
        idle();
    }

    /** Opens the number picker of a field, turns it to value and confirms. */
    private void pick(AppCompatActivity activity, int field, int value) {
        click(activity, field);
        // The picker is a dialog fragment found by its tag; its dialog holds the picker and the OK
        // button.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("number_picker_dialog");
        ((NumberPicker) picker.getDialog().findViewById(R.id.number_picker)).setValue(value);
        picker.getDialog().findViewById(R.id.button_ok).performClick();
        idle();
    }

    private JsonObject serverEpisode(String id) throws Exception {
        // A direct GET of the episode from the stub server, sent with the app's current session id
        // as authorization.
        URL url = new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + "/clinics/clinic-1/episodes/" + id);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        // try-with-resources closes the stream once the whole body is read and parsed.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String inDays(int days, String format) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries across month and year ends, and negative days go back, as the week
        // axis check needs.
        c.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat(format, Locale.getDefault()).format(c.getTime());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<RounderBarView> bars(Activity stats) {
        List<View> found = new ArrayList<>();
        // Only the bar graph container is searched; bars come in depth-first order, which is their
        // order on the axis.
        byClass(stats.findViewById(R.id.stats_bar_graph_container), RounderBarView.class, found);
        List<RounderBarView> bars = new ArrayList<>();
        found.forEach(v -> bars.add((RounderBarView) v));
        return bars;
    }

    private static ImageView itemImage(Activity activity, String label) {
        // The first item with this label in list order.
        return itemImages(activity, label).get(0);
    }

    private static ImageView lastItemImage(Activity activity, String label) {
        List<ImageView> all = itemImages(activity, label);
        // The last item with this label; differs from itemImage only when the label repeats.
        return all.get(all.size() - 1);
    }

    /** The pictures of the progress items with this label, in list order. */
    private static List<ImageView> itemImages(Activity activity, String label) {
        List<View> labels = new ArrayList<>();
        byClass(activity.getWindow().getDecorView(), TextView.class, labels);
        List<ImageView> images = new ArrayList<>();
        for (View v : labels) {
            // The label and its picture share a parent, so the image is looked up from the label's
            // parent.
            if (v.getId() == R.id.item_label && label.contentEquals(((TextView) v).getText())) {
                images.add(((View) v.getParent()).findViewById(R.id.item_image));
            }
        }
        // Fails with the label's name rather than an index error when no item carries it.
        assertFalse("no item " + label, images.isEmpty());
        return images;
    }

    /**
     * Depth-first, pre-order walk that includes the root itself; out keeps the order views are
     * met.
     */
    private static void byClass(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                byClass(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    private static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        byClass(activity.getWindow().getDecorView(), TextView.class, views);
        List<String> out = new ArrayList<>();
        // Only shown views count, so text inside hidden or gone parents is left out.
        views.stream().filter(View::isShown).forEach(v -> out.add(((TextView) v).getText().toString()));
        return out;
    }
}
