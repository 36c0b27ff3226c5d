/*
 * Drives the Patients tab end to end: each test signs in from the launcher through signIn, which
 * keeps the started HomeActivity in the shared home field that later steps read started intents
 * from. The list helpers list, rows, names and row build every adapter row fresh and read its
 * title text, so checks see the adapter's current data. search and choose change the query or the
 * filter/sort option, and the waits then poll until the rows match. Multi-screen flows such as
 * create and crop are chained by hand: each started intent is launched with start and its result
 * is handed back with receiveResult, step by step.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.APIManager;
import com.talsadex.therapist.manager.CreatePatientManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.ui.adapters.FilterSortListViewAdapter;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.utility.Constants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The Patients tab (browse, search, filter, sort), open, convert a lead, create, edit, crop. */
public class PatientsJobsTest extends JobTest {

    /**
     * Set by signIn and read by the tests to catch the intents Home starts and to return results
     * to it, so signIn must run before any step that uses it.
     */
    HomeActivity home;

    /** Signs in from the launcher and returns Home's Patients tab. */
    PatientsFragment signIn(String user) throws Exception {
        // a new process starts with it false; creating a patient leaves it set, and its extra refresh
        // (fetched as "not leads") would land after the browse test picks Leads
        Constants.SHOULD_REFRESH_PATIENT_LIST = false;
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, user);
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        // The activity the login starts is launched and cast, so a sign-in that lands anywhere but
        // Home fails here with a ClassCastException.
        home = (HomeActivity) start(nextStarted(login));
        // Right after sign-in the fragment in frame_container is taken to be the Patients tab.
        PatientsFragment patients = (PatientsFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Returns only once rows have loaded, so callers never start from an empty, still-loading
        // list.
        waitLong(() -> !names(patients).isEmpty());
        return patients;
    }

    static ListView list(PatientsFragment f) {
        return f.getView().findViewById(R.id.fragmentPatientListView);
    }

    static ListAdapter rows(PatientsFragment f) {
        ListAdapter a = list(f).getAdapter();
        // With a header present the ListView wraps the real adapter, so positions would count the
        // header; unwrapping makes getItem(0) the first patient, not the header.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The names the rows show, in order. */
    static List<String> names(PatientsFragment f) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows(f).getCount(); i++) {
            // A null convertView builds a new row for each position, so the text comes from the
            // adapter's data and not from whatever rows are on screen.
            names.add(((TextView) rows(f).getView(i, null, list(f)).findViewById(R.id.homepatients_text_title)).getText().toString());
        }
        return names;
    }

    static View row(PatientsFragment f, String name) {
        for (int i = 0; i < rows(f).getCount(); i++) {
            View row = rows(f).getView(i, null, list(f));
            if (((TextView) row.findViewById(R.id.homepatients_text_title)).getText().toString().equals(name)) {
                // The inner layout is returned because the tests click it and send it touch events
                // as a row.
                return row.findViewById(R.id.homepatients_relativelayout);
            }
        }
        // Lists the names actually shown, so a failing lookup shows what the list held.
        throw new AssertionError(name + " not in " + names(f));
    }

    void search(PatientsFragment f, String text) {
        ((SearchView) f.getView().findViewById(R.id.view_search)).setQuery(text, false);
        idle();
    }

    /** Picks a row of the filter/sort drop-down by its label. */
    void choose(PatientsFragment f, int label) {
        // Opens the drop-down; its options list is looked up in the fragment's own view.
        f.getView().findViewById(R.id.view_button_sort).performClick();
        ListView options = f.getView().findViewById(R.id.sortEpisodesListView);
        FilterSortListViewAdapter adapter = (FilterSortListViewAdapter) options.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Options are matched by their localized label, so callers name them by resource id
            // and stay independent of the option order.
            if (adapter.getItem(i).getName().equals(app.getString(label))) {
                // Only the position matters here; the view is null and the id is 0.
                options.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(label));
    }

    @Test
    public void browseSearchFilterAndSort() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        // Dana Evans's episode holds no measure values
        waitLong(() -> names(patients).contains("Dana Evans") && names(patients).contains("Fay Gill"));
        // Eli Ford is a lead and the default listing hides leads; he appears once Leads is chosen
        // below.
        assertFalse(names(patients).contains("Eli Ford"));
        // The one header is the create-patient header.
        assertEquals(1, list(patients).getHeaderViewsCount());

        search(patients, "Fa");
        waitUntil(() -> names(patients).equals(List.of("Fay Gill")));
        // the row read back from the search carries its own episode's local identifier
        Episode found = (Episode) rows(patients).getItem(0);
        // The row's episode must carry the same identifier as the stored ep-12 episode in the
        // local repository.
        assertEquals(new EpisodeRepository(app).getEpisode("ep-12").getIdentifier(), found.getIdentifier());
        search(patients, "Zz");
        waitUntil(() -> names(patients).isEmpty());
        // An empty search result shows the no-search-entries text rather than an empty list.
        assertEquals(app.getString(R.string.text_no_search_entries),
                ((TextView) patients.getView().findViewById(R.id.patients_text_no_content)).getText().toString());
        search(patients, "");
        // the search runs in the background; its answer must not land after the next choice
        waitForBackgroundWork();

        // leads: listed, searchable, no "create patient" header
        choose(patients, R.string.leads);
        waitUntil(() -> names(patients).contains("Eli Ford") && !names(patients).contains("Fay Gill"));
        // The create-patient header goes away while leads are shown.
        assertEquals(0, list(patients).getHeaderViewsCount());
        search(patients, "El");
        waitUntil(() -> names(patients).equals(List.of("Eli Ford")));
        search(patients, "");
        waitForBackgroundWork();

        choose(patients, R.string.both);
        choose(patients, R.string.last_name_descending);
        // Last-name sorting shows rows as "Last, First", so the wait looks for "Gill, Fay" and not
        // "Fay Gill".
        waitUntil(() -> names(patients).contains("Gill, Fay"));
        // Descending by last name puts G before E, so Gill comes before Evans.
        assertTrue(names(patients).indexOf("Gill, Fay") < names(patients).indexOf("Evans, Dana"));
        assertEquals(1, list(patients).getHeaderViewsCount());

        choose(patients, R.string.first_name_ascending);
        choose(patients, R.string.care_Group_all);
        // Switching back to a first-name sort restores the "First Last" form.
        waitUntil(() -> names(patients).contains("Dana Evans"));
    }

    @Test
    public void openAnEpisodeAtTheSectionViewedLast() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        waitUntil(() -> names(patients).contains("Fay Gill"));
        // With no last section recorded, the row opens Statistics for ep-12 and asks it to record
        // the section viewed.
        row(patients, "Fay Gill").performClick();
        Intent first = nextStarted(home);
        assertEquals(StatisticsActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("ep-12", first.getStringExtra("episode_id"));
        assertTrue(first.getBooleanExtra("update_last_view", false));

        UsageDataManager.getSharedInstance().setLastViewForEpisode(UsageData.PatientEpisodeDetailSection.CLINICAL_MESSAGES);
        row(patients, "Fay Gill").performClick();
        Intent messages = nextStarted(home);
        // Once the last view is clinical messages, the same tap opens messages with clinical set.
        assertEquals("ep-12", messages.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        assertTrue(messages.getBooleanExtra("clinical", false));

        // aligner settings need a workflow, which this episode's type lacks: its messages open
        UsageDataManager.getSharedInstance().setLastViewForEpisode(UsageData.PatientEpisodeDetailSection.ALIGNER_SETTINGS);
        row(patients, "Fay Gill").performClick();
        Intent fallback = nextStarted(home);
        assertEquals(MessageViewActivity.class.getName(), fallback.getComponent().getClassName());
        // The default of true means a false result proves the extra was put and set to false.
        assertFalse(fallback.getBooleanExtra("clinical", true));
    }

    @Test
    public void associateSearchesTheirPatientsAndOpensWithReadPermission() throws Exception {
        PatientsFragment patients = signIn("associate12@example.com");
        // An associate's list has no create-patient header.
        assertEquals(0, list(patients).getHeaderViewsCount());
        search(patients, "Da");
        waitUntil(() -> names(patients).equals(List.of("Dana Evans")));
        row(patients, "Dana Evans").performClick();
        Intent stats = nextStarted(home);
        assertEquals(StatisticsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals("ep-10", stats.getStringExtra("episode_id"));
        // the header bar's Messages keeps the associate's rights: without create.therapy-message nothing can be written
        Activity statistics = start(stats);
        click(statistics, R.id.header_bar_patient_messages);
        MessageViewActivity messages = (MessageViewActivity) start(nextStarted(statistics));
        // Read permission alone leaves the message box disabled.
        assertFalse(messages.messageEdittext.isEnabled());
    }

    @Test
    public void swipeALeadToConvertIt() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        choose(patients, R.string.leads);
        waitUntil(() -> names(patients).contains("Gus Hale"));
        View row = row(patients, "Gus Hale");
        long t = SystemClock.uptimeMillis();
        // Down at x=300 and a move to x=100 on the same y make a 200-pixel leftward drag on the
        // row before the click.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        row.performClick();
        AlertDialog convert = ShadowAlertDialog.getLatestAlertDialog();
        // The click after the swipe shows a confirm dialog with this exact message.
        assertEquals("Convert this lead to a patient?", shadowOf(convert).getMessage().toString());
        convert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the conversion the row leaves the leads-only list; under Both it shows up again.
        waitUntil(() -> !names(patients).contains("Gus Hale"));
        choose(patients, R.string.both);
        waitUntil(() -> names(patients).contains("Gus Hale"));
    }

    @Test
    public void createAPatientForAnExistingUser() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        // an edit opened and left (Ivy Jones, born 1990) lends the new patient no date of birth
        waitUntil(() -> names(patients).contains("Ivy Jones"));
        start(new Intent(app, CreatePatientActivity.class).putExtra("episode_id", "ep-14").putExtra("in_edit_mode", true)).finish();
        patients.getView().findViewById(R.id.header_create_new).performClick();
        Intent createIntent = nextStarted(home);
        Activity create = start(createIntent);
        type(create, R.id.create_patient_row_edittext_username, "hal.ito");
        type(create, R.id.create_patient_row_edittext_firstname, "Hal");
        type(create, R.id.create_patient_row_edittext_lastname, "Ito");
        type(create, R.id.create_patient_row_edittext_description, "Wrist fracture");
        // The plain "hal.ito" keeps Create disabled, while the email form of the same name enables
        // it.
        assertFalse(create.findViewById(R.id.create_patient_button).isEnabled());
        type(create, R.id.create_patient_row_edittext_username, "hal.ito@example.com");
        assertTrue(create.findViewById(R.id.create_patient_button).isEnabled());
        click(create, R.id.create_patient_button);

        // Create starts a processing screen that does the server work.
        Intent processingIntent = nextStarted(create);
        Activity processing = start(processingIntent);
        // The username belongs to an existing user, so processing asks through the
        // UserExistsFragment dialog; the wait covers its background lookup.
        waitUntil(() -> ((androidx.fragment.app.FragmentActivity) processing).getSupportFragmentManager().findFragmentByTag("UserExistsFragment") != null);
        DialogFragment exists = (DialogFragment) ((androidx.fragment.app.FragmentActivity) processing).getSupportFragmentManager().findFragmentByTag("UserExistsFragment");
        ((AlertDialog) exists.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> processing.findViewById(R.id.create_patient_close_btn).getVisibility() == View.VISIBLE);
        click(processing, R.id.create_patient_close_btn);
        assertTrue(processing.isFinishing());
        // Results are handed up by hand, from processing to create and then to Home, which is what
        // makes Home reload the list.
        shadowOf(create).receiveResult(processingIntent, shadowOf(processing).getResultCode(), shadowOf(processing).getResultIntent());
        assertTrue(create.isFinishing());
        shadowOf(home).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        waitLong(() -> names(patients).contains("Hal Ito"));
        // the search finds it at once (its episode comes with a measure summary), posted with no date of birth
        search(patients, "Hal");
        waitUntil(() -> names(patients).equals(List.of("Hal Ito")));
        Episode created = (Episode) rows(patients).getItem(0);
        // A stored date of birth of 0 means the new patient was saved with none.
        assertEquals(0, new PatientRepository(app).getPatientById(created.getPatientId()).getDateOfBirth());
    }

    /** The patient's row opens Statistics, whose Edit item opens the edit screen. */
    private Activity editFromStatistics(PatientsFragment patients, String name) throws Exception {
        waitUntil(() -> names(patients).contains(name));
        row(patients, name).performClick();
        Activity stats = start(nextStarted(home));
        // Edit is an options-menu item of Statistics, clicked through its shadow.
        shadowOf(stats).clickMenuItem(R.id.menu_patient_details_edit);
        return start(nextStarted(stats));
    }

    @Test
    public void editAPatientFromTheStatisticsScreen() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        Activity edit = editFromStatistics(patients, "Ivy Jones");
        assertEquals("Ivy", ((TextView) edit.findViewById(R.id.create_patient_row_edittext_firstname)).getText().toString());
        type(edit, R.id.create_patient_row_edittext_firstname, "Ivie");
        type(edit, R.id.create_patient_row_edittext_description, "Knee sprain, left");
        click(edit, R.id.create_patient_button);
        // Save finishes the edit screen once the update has answered, which is why the test waits
        // for it.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Episode saved = new EpisodeRepository(app).getEpisode("ep-14");
        assertEquals("Knee sprain, left", saved.getDescription());
        // The fragment is never paused while the edit runs here, so onResume is called directly to
        // make it reload.
        patients.onResume();
        waitUntil(() -> names(patients).contains("Ivie Jones"));
    }

    @Test
    public void editWhoseUsernameCheckFailsTakesDownItsProgress() throws Exception {
        Activity edit = editFromStatistics(signIn("therapist10@example.com"), "Fay Gill");
        type(edit, R.id.create_patient_row_edittext_username, "fay.gill.new@example.com");
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points later API calls at the dead port, so the username check fails.
        APIManager.getSharedAPIManager().saveBaseAPIUrl("https://127.0.0.1:" + closedPort); // the server can't be reached
        click(edit, R.id.create_patient_button);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the failure alert no progress dialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void cropAPickedPhotoForANewPatient() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        patients.getView().findViewById(R.id.header_create_new).performClick();
        Activity create = start(nextStarted(home));
        // Tapping the picture opens the choose-image dialog.
        click(create, R.id.create_patient_imageview_picture);
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.dialog_choose_image_button_choose_photo).performClick();
        Intent gallery = nextStarted(create);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        // A 640x480 PNG file stands as the gallery's answer; create then starts the crop screen.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(640, 480))));
        Intent cropIntent = nextStarted(create);
        Activity crop = start(cropIntent);
        click(crop, R.id.activity_edit_profile_button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra(EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY);
        Bitmap cropped = BitmapFactory.decodeFile(path);
        assertNotNull(cropped);
        // The crop comes back as a 150x150 square, whatever the source size.
        assertEquals(150, cropped.getWidth());
        assertEquals(150, cropped.getHeight());
        assertTrue(path.endsWith(".jpg"));

        // Handing the crop's result back stores the image in the shared CreatePatientManager.
        shadowOf(create).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertNotNull(CreatePatientManager.getSharedInstance().getProfileImage());
    }

    /** Cropping in landscape: the crop square still lies inside the shown photo, so Done hands back the crop. */
    @Test
    @Config(qualifiers = "land")
    public void cropAPickedPhotoInLandscape() throws Exception {
        PatientsFragment patients = signIn("therapist10@example.com");
        patients.getView().findViewById(R.id.header_create_new).performClick();
        Activity create = start(nextStarted(home));
        click(create, R.id.create_patient_imageview_picture);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_image_button_choose_photo).performClick();
        // The gallery intent and its result are chained in one step, as in the portrait test.
        shadowOf(create).receiveResult(nextStarted(create), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(640, 480))));
        Activity crop = start(nextStarted(create));
        click(crop, R.id.activity_edit_profile_button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }
}
