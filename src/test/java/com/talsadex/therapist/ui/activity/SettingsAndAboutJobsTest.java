/*
 * Drives the app under Robolectric from the launcher's login screen to the settings and about
 * screens opened from Home's options menu, and checks what settings stores and which intents about
 * starts. The sign-in helper builds Home with an ActivityController so the first test can pause
 * Home while settings is open and resume it afterwards. Patient titles come from walking Home's
 * view tree, and settings toggles from asking the list adapter for each row. The settings manager
 * is reset before every test, so toggles start from the preferences of the current run.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UserAppSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Settings toggles and about, from Home's menu. */
public class SettingsAndAboutJobsTest extends JobTest {

    /** The settings are read anew: the manager would keep an earlier test's context and its preferences. */
    @Before
    public void freshSettings() {
        UserAppSettingsManager.resetManager();
    }

    /** Both toggles start on and are stored off; with paper-only patients shown, Otto Page (no person) joins the patients tab. */
    @Test
    public void togglesAreStoredAndHidePaperOnlyPatients() throws Exception {
        ActivityController<HomeActivity> home = signIn();
        // Waits for a title that is always present before checking the absent one; on a list that
        // is still empty, the assertion below would pass without proving anything.
        waitUntil(() -> patientTitles(home.get()).contains("Nora Field"));
        assertFalse(patientTitles(home.get()).contains("Otto Page"));

        shadowOf(home.get()).clickMenuItem(R.id.menu_home_item_settings);
        Intent next = nextStarted(home.get());
        // Home is paused before settings starts and resumed after it finishes, matching the real
        // lifecycle, so the later wait sees Home react to returning from settings.
        home.pause();
        Activity settings = start(next);
        // Each click flips a checkbox that starts checked, so both end unchecked.
        toggle(settings, R.string.settings_text_fast_private_wizard).performClick();
        toggle(settings, R.string.settings_text_hide_paper_only_patients).performClick();
        settings.finish();
        home.resume();
        idle();
        // Polled rather than asserted once, since the list may be rebuilt only after resume and
        // idling.
        waitUntil(() -> patientTitles(home.get()).contains("Otto Page"));
        assertTrue(patientTitles(home.get()).contains("Nora Field"));

        // A new settings screen built from a plain Intent reads the toggles back, so the asserts
        // show that the clicks were persisted and not only drawn.
        Activity again = start(new Intent(app, SettingsActivity.class));
        assertFalse(toggle(again, R.string.settings_text_fast_private_wizard).isChecked());
        assertFalse(toggle(again, R.string.settings_text_hide_paper_only_patients).isChecked());
    }

    /** About: version from the package, mail and call to the buttons' texts, a rating opens the store. */
    @Test
    public void aboutShowsVersionAndStartsMailCallAndStore() throws Exception {
        // Telephony is switched on so the phone button starts a call; the next test turns it off
        // to cover the other branch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity about = openAbout();
        // The expected text joins the version label, the fixed version name, and the build label
        // with the package's versionCode in parentheses; with a versionCode of 12 it ends in
        // "3.0.9 (<build label> 12)".
        assertEquals(app.getString(R.string.about_text_rate_version) + " 3.0.9 (" + app.getString(R.string.about_text_build) + " "
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + ")",
                ((TextView) about.findViewById(R.id.about_text_version)).getText().toString());

        click(about, R.id.about_button_email_id);
        Intent mail = nextStarted(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());

        click(about, R.id.about_button_phone_number);
        Intent call = nextStarted(about);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());

        // Both ratings used here (5 in this test, 4 in the next) lead to the store, so the rating
        // value does not select a branch.
        rateByUser(about, 5);
        Intent store = nextStarted(about);
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    /** About branches: no telephony, no call; no store app, the web page instead. */
    @Test
    public void aboutWithoutTelephonyOrStoreApp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Activity about = openAbout();
        // Registers one browser that handles only https VIEW intents, so the store-scheme intent
        // has no matching activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves instead of recording it; the test then expects the https
        // page to be the intent started.
        shadowOf(app).checkActivities(true);
        click(about, R.id.about_button_phone_number);
        // Without telephony the phone button records no start at all.
        assertNull(shadowOf(about).getNextStartedActivity());

        rateByUser(about, 4);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), nextStarted(about).getDataString());
    }

    // ---- helpers ----

    /** A rating the user sets: the bar reports it with fromUser true. */
    private static void rateByUser(Activity about, float rating) {
        RatingBar bar = about.findViewById(R.id.about_rating_bar);
        bar.setRating(rating);
        // setRating alone may report the change with fromUser false, so the listener is called
        // directly with true; it throws NullPointerException if the bar has no listener.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, rating, true);
    }

    private ActivityController<HomeActivity> signIn() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist15@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        Intent next = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs Home through create, start and resume, and the controller is returned so
        // callers can drive its lifecycle later.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        idle();
        // Only the first start of Home is taken; the queue may hold it more than once.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // Idling between polls lets queued work run, so starts it posts are drained before the
            // caller reads the queue.
            idle();
        }
        return home;
    }

    private Activity openAbout() throws Exception {
        // Each call signs in anew, so every about test starts from the login screen.
        HomeActivity home = signIn().get();
        shadowOf(home).clickMenuItem(R.id.menu_home_item_about);
        Intent next = nextStarted(home);
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    private static List<String> patientTitles(Activity home) {
        List<String> titles = new ArrayList<>();
        View list = home.findViewById(R.id.fragmentPatientListView);
        // Returns an empty list while the patient list is not inflated yet, letting waitUntil keep
        // polling instead of failing on null.
        if (list != null) {
            collectTitles(list, titles);
        }
        return titles;
    }

    private static void collectTitles(View view, List<String> titles) {
        // Depth-first in child order; a matching title view is added without descending into it,
        // and duplicates are kept.
        if (view.getId() == R.id.homepatients_text_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** The checkbox of the settings row titled by the string. */
    private static CheckBox toggle(Activity settings, int title) {
        // The header list wraps an inner ListView; rows come from its adapter.
        ListView list = ((SectionHeaderListView) settings.findViewById(R.id.list_settings)).mListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every index, so rows that
            // are not on screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.settings_toggle_title_textview);
            if (name != null && name.getText().toString().equals(settings.getString(title))) {
                return row.findViewById(R.id.settings_toggle_checkbox);
            }
        }
        // Fails with the missing title when no row's text matches exactly.
        throw new AssertionError("no row " + settings.getString(title));
    }
}
