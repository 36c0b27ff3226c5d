/*
 * Drives the app's account flows end to end, from the launcher through Login, the clinic picker,
 * Home and Settings, all against the stub server held by LocalServerApplication. Each screen's
 * next step is read from the Robolectric shadow's queue of started intents, and the test starts
 * that intent itself when it needs the screen. Some tests also call the stub server over HTTP as a
 * second client, to open sessions and to list or delete device tokens. Preferences and databases
 * persist between steps, so restart() runs Application.onCreate again over the stored data. Tests
 * that reset the API host point it back at the stub server before going on.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.therapist.BuildConfig;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.APIManager;
import com.talsadex.therapist.manager.PreferenceManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.VideoCompressionHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer;

/** The app's start and the account jobs, from the launcher against stubs/server. */
public class AccountJobsTest extends JobTest {

    /**
     * Seed account on the stub server that signs in as person-1 and lands straight on Home;
     * therapist2 has two clinics and gets the picker instead.
     */
    private static final String USER = "therapist1@example.com";
    private static final String PASSWORD = "Passw0rd!";

    // ---- helpers ----

    /** Launches the launcher, signs in and returns the screen the app asks for next. */
    private Intent signIn(String user, String password) throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, user);
        type(login, R.id.activityLoginPasswordEditText, password);
        click(login, R.id.activityLoginButtonSignIn);
        // Returns the requested intent without starting it; callers either start it or only check
        // which class it names.
        return nextStarted(login);
    }

    /** A new process on the same install: the Application starts again over the stored data. */
    private void restart() {
        // The same Application object runs its start-up again, so anything it reads from
        // preferences or databases sees what earlier steps stored.
        app.onCreate();
        idle();
    }

    /**
     * The next started screen that matches, passing over the others: finished activities stay registered
     * for the logout broadcast under Robolectric, so each of them asks for Login once more.
     */
    private Intent nextStarted(Activity from, Predicate<Intent> wanted) {
        // A one-element array lets the lambda hand its match out, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            // Each poll drains the queue: intents that fail the predicate are consumed and
            // dropped, so a later call cannot see them.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    private Activity openFromMenu(Activity activity, int item) throws Exception {
        // The click goes through the activity's options-menu handling; the intent it starts is
        // then started as the next screen and returned.
        shadowOf(activity).clickMenuItem(item);
        return start(nextStarted(activity));
    }

    private String token() {
        // Reads the token task's result directly, without waiting for it to complete.
        return com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** One call to the stub server as a client of its own; returns the parsed answer (null when empty). */
    private JsonElement call(String method, String path, String session, String body) throws Exception {
        // The path is appended after the stub server's suffix, so it must start with a slash, as
        // every caller's path does.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) {
            // The session id goes into Authorization as it is, with no scheme prefix.
            c.setRequestProperty("Authorization", session);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream, and writing the body sends the
            // request.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or above fails the test, with the method, path and code in the failure
        // message.
        assertTrue(method + " " + path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        // A 204 has no body to parse, so the result is null; callers that read the result only use
        // calls that return content.
        return c.getResponseCode() == 204 ? null : JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Opens a separate session on the server for the direct calls; the id field of the answer is
     * the token that call puts into Authorization.
     */
    private String session(String user, String password) throws Exception {
        return call("POST", "/sessions", null, "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")
                .getAsJsonObject().get("id").getAsString();
    }

    /** The device tokens the backend holds for person-1 and this app. */
    private List<String> devices() throws Exception {
        List<String> ids = new ArrayList<>();
        // Lists every device registered for person-1 under this build's application id, authorised
        // by a fresh session for the seed account.
        for (JsonElement d : call("GET", "/persons/person-1/applications/" + BuildConfig.APPLICATION_ID + "/devices",
                session(USER, PASSWORD), null).getAsJsonArray()) {
            ids.add(d.getAsJsonObject().get("deviceId").getAsString());
        }
        return ids;
    }

    /**
     * Rethrows checked exceptions unchecked, so this works as a plain boolean condition
     * (this::tokenRegistered); any HTTP failure fails the test.
     */
    private boolean tokenRegistered() {
        try {
            return devices().contains(token());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String pref(String key) {
        // Null means the key was never written; after a sign-out wipe the tests expect an empty
        // string instead.
        return app.getSharedPreferences(Constants.SHARED_PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    private void signOut(Activity home) throws Exception {
        // Settings is reached from Home's menu, and its row button signs out.
        Activity settings = openFromMenu(home, R.id.menu_home_item_settings);
        settings.findViewById(R.id.settings_row_button).performClick();
        // Waits until the shared session manager reports the session invalid, so callers can check
        // the wipe straight after.
        waitUntil(() -> !UserSessionManager.getSharedUserSessionManager().isSessionValid());
    }

    private Dialog dialogOf(Activity activity, String tag) {
        DialogFragment[] fragment = new DialogFragment[1];
        // Waits until the fragment is attached under its tag and its dialog exists; a fragment
        // found before it has built its dialog would still return null.
        waitUntil(() -> (fragment[0] = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getDialog() != null);
        return fragment[0].getDialog();
    }

    private AlertDialog nextAlert() {
        // Progress spinners are AlertDialogs too, so the wait skips CustomProgressDialog to reach
        // the alert that holds the message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof CustomProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A second stub server whose seed differs from the shared one in its version entry. */
    private StubServer serverWithVersion(String minimumClientVersion) throws Exception {
        // Builds a temporary seed from the shared one: versions and mediaFiles are dropped, and a
        // single version entry is added only when a minimum is given.
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
        seed.remove("versions");
        seed.remove("mediaFiles");
        // Null adds no version entry, which the unknown-version test uses.
        if (minimumClientVersion != null) {
            seed.add("versions", JsonParser.parseString("[{\"id\":\"android:com.talsadex.alignessentials\",\"minimumClientVersion\":\""
                    + minimumClientVersion + "\"}]"));
        }
        // The temporary file is removed when the JVM exits.
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        file.toFile().deleteOnExit();
        StubServer other = StubServer.start(0, file);
        // Points the app at the new server; the caller stops it in a finally block, as the version
        // tests do.
        APIManager.getSharedAPIManager().saveBaseAPIUrl(other.baseUrl());
        return other;
    }

    private int storedVersionCode() {
        // getInt gives 0 when no version code is stored, which the tests read as no deprecation
        // mark.
        return app.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE).getInt("versionCode", 0);
    }

    // ---- app start ----

    @Test
    public void startShowsTheFormAndASignedInRestartGoesHomeRegisteringTheToken() throws Exception {
        Activity login = launchLauncher();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.activityLoginButtonSignIn).isShown());
        // Start-up work checked before signing in: the compression binary is loaded and the
        // old-database step is recorded as done.
        waitUntil(() -> VideoCompressionHelper.isBinaryLoaded(app));
        assertTrue(PreferenceManager.getInstance().isOldDatabaseDeleted());

        type(login, R.id.activityLoginUsernameEditText, USER);
        type(login, R.id.activityLoginPasswordEditText, PASSWORD);
        click(login, R.id.activityLoginButtonSignIn);
        // Checks only the class of the requested screen; Home is not started here.
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The backend drops the token; the next start, still signed in, registers it again.
        waitUntil(this::tokenRegistered);
        call("DELETE", "/persons/person-1/applications/" + BuildConfig.APPLICATION_ID + "/devices/" + token(), session(USER, PASSWORD), null);

        // The stored session survives the restart, so the launcher goes straight to Home without
        // the form.
        restart();
        assertEquals(HomeActivity.class.getName(), nextStarted(launchLauncher()).getComponent().getClassName());
        waitUntil(this::tokenRegistered);
    }

    @Test
    public void signInWaitsUntilTheUserGrantsStorage() throws Exception {
        // Storage is denied before the launcher opens, so Login asks for it at once.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity login = launchLauncher();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        type(login, R.id.activityLoginUsernameEditText, USER);
        type(login, R.id.activityLoginPasswordEditText, PASSWORD);
        click(login, R.id.activityLoginButtonSignIn);
        // Signing in while storage is denied shows no alert and starts no session; it only asks
        // for the permission again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());

        // Once storage is granted, the same click goes on to sign in and reaches Home.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(login, R.id.activityLoginButtonSignIn);
        // Passes over the permission requests, which Robolectric also records as started activities.
        assertEquals(HomeActivity.class.getName(), nextStarted(login, i -> i.getComponent() != null).getComponent().getClassName());
    }

    /** Sign in after a denial: with the rationale flag on, Sign in explains why and OK asks for storage again. */
    @Test
    public void signInAfterADenialAsksForStorageAgainOnOk() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag on, Login explains first; that explanation is an androidx
        // AlertDialog, which is why the next line goes through ShadowDialog rather than
        // ShadowAlertDialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity login = launchLauncher();
        click(login, R.id.activityLoginButtonSignIn);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button (OK) leads to a fresh request for the same permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void firstStartAfterAnUpgradeSignsOutAndDeletesTheOldDatabaseOnce() throws Exception {
        signIn(USER, PASSWORD);
        // Clearing this file removes the record that the old database was deleted, and the empty
        // database file under the old name is what start-up then finds.
        app.getSharedPreferences("IHH_DB_Preference", Context.MODE_PRIVATE).edit().clear().commit();
        app.openOrCreateDatabase("ihhtherapist.sqlite", Context.MODE_PRIVATE, null).close();
        APIManager.getSharedAPIManager().saveBaseAPIUrl(LocalServerApplication.server.baseUrl());

        // The restart must sign the stored session out and delete the old file in one go; the
        // recorded flag keeps later starts from repeating it.
        restart();
        waitUntil(() -> !UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertFalse(app.getDatabasePath("ihhtherapist.sqlite").exists());
        assertTrue(PreferenceManager.getInstance().isOldDatabaseDeleted());
        // The wipe leaves the person id stored as an empty string rather than removing the key.
        assertEquals("", pref("IHH_Therapist_Credentials_person_id"));
    }

    // ---- forgot password ----

    @Test
    public void forgotPasswordSendsTheResetOrShowsWhyNot() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, USER);
        // The dialog opens with the username typed on Login.
        click(login, R.id.activityLoginForgotPasswordTextView);
        Dialog dialog = dialogOf(login, "ForgotPasswordDialogFragment");
        EditText email = dialog.findViewById(R.id.forgotPasswordEmailEditText);
        assertEquals(USER, email.getText().toString());

        email.setText("not-an-email");
        dialog.findViewById(R.id.forgotPasswordResetButton).performClick();
        // A malformed address sets an error on the field itself and raises no alert.
        assertEquals("Enter a valid email", email.getError().toString());

        email.setText("nobody@example.com");
        dialog.findViewById(R.id.forgotPasswordResetButton).performClick();
        // An address the stub server does not know gives an error alert, and the form stays
        // visible for another try.
        AlertDialog alert = nextAlert();
        assertEquals("Could not reset password", shadowOf(alert).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.forgotPasswordContainer).getVisibility());
        alert.dismiss();

        // The padded address still succeeds, so the spaces around it do not reach the server as
        // part of the address.
        email.setText(" " + USER + " ");
        dialog.findViewById(R.id.forgotPasswordResetButton).performClick();
        // Success hides the form and shows the success text in the same dialog.
        waitUntil(() -> dialog.findViewById(R.id.forgotPasswordTextSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.forgotPasswordContainer).getVisibility());
    }

    // ---- terms and privacy ----

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        Activity login = launchLauncher();
        TextView terms = login.findViewById(R.id.activityLoginTermsTextView);
        Spanned text = (Spanned) terms.getText();
        String[][] links = {{"Service Agreement", "terms.html"}, {"Privacy Policy", "privacy.html"}};
        // Exactly two clickable spans are expected, matched to links by index in the order
        // getSpans returns them.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            ClickableSpan span = spans[i];
            assertEquals(links[i][0], text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            // Clicking a span needs the TextView it sits in; the started page is then opened to
            // read its WebView.
            span.onClick(terms);
            Activity page = start(nextStarted(login));
            WebView web = page.findViewById(R.id.termsAndPrivacyWebView);
            assertEquals("file:///android_asset/" + links[i][1], shadowOf(web).getLastLoadedUrl());
            // Also checks that the asset exists and has content, since a missing file would still
            // produce the same URL.
            assertTrue(app.getAssets().open(links[i][1]).available() > 0);
        }

        // An empty fileURL extra makes the page load nothing.
        Intent empty = new Intent(app, TermsAndPrivacyPolicyActivity.class).putExtra("fileURL", "");
        WebView blank = start(empty).findViewById(R.id.termsAndPrivacyWebView);
        assertNull(shadowOf(blank).getLastLoadedUrl());
    }

    // ---- hidden server switch ----

    /** The hidden taps on Login that open the server options. */
    private Dialog serverOptions(Activity login) {
        // Index 0 is unused, so the sequence can name the three buttons as 1, 2 and 3.
        int[] buttons = {0, R.id.apiSwitchButton1, R.id.apiSwitchButton2, R.id.apiSwitchButton3};
        // These ten taps, in this order, open the server options dialog.
        for (int b : new int[]{1, 2, 3, 1, 2, 2, 2, 3, 3, 3}) {
            click(login, buttons[b]);
        }
        return dialogOf(login, "easterEggURLOptionsFragment");
    }

    @Test
    public void hiddenTapsLetTheUserEnterAnotherServer() throws Exception {
        Activity login = launchLauncher();
        Dialog options = serverOptions(login);
        // Others opens an AlertDialog whose view is a single EditText for the address.
        options.findViewById(R.id.easter_egg_othersButton).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("not a url");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An invalid address shows a toast and a new prompt, not the old one again, and Login
        // stays open.
        assertEquals(login.getString(R.string.error_message_invalid_api), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        assertFalse(login.isFinishing());

        ((EditText) shadowOf(again).getView()).setText("https://api.myclinic.com/api/v3");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A valid address is split after its host: the base keeps the trailing slash and the path
        // after it becomes the suffix; Login then finishes.
        assertEquals("https://api.myclinic.com/", pref(Constants.SHARED_PREFERENCE_KEY_API_BASE_URL));
        assertEquals("api/v3", pref(Constants.SHARED_PREFERENCE_KEY_API_URL_SUFFIX));
        assertTrue(login.isFinishing());
    }

    @Test
    public void serverSwitchSplitsAHostWithoutDotComAndLoginStartsAgain() throws Exception {
        // The feature preset sets its own host and keeps StubServer.SUFFIX as the suffix.
        serverOptions(launchLauncher()).findViewById(R.id.easter_egg_featureButton).performClick();
        idle();
        assertEquals("https://api-feature.example", APIManager.getSharedAPIManager().getUserAPIBase());
        assertEquals(StubServer.SUFFIX, APIManager.getSharedAPIManager().getAPISuffix());

        serverOptions(launchLauncher()).findViewById(R.id.easter_egg_othersButton).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LocalServerApplication.server.baseUrl() + "/", pref(Constants.SHARED_PREFERENCE_KEY_API_BASE_URL));
        assertEquals(StubServer.SUFFIX, pref(Constants.SHARED_PREFERENCE_KEY_API_URL_SUFFIX));
        // With the stub server chosen again, a fresh Login stays open.
        assertFalse(launchLauncher().isFinishing());
    }

    // ---- deep link ----

    @Test
    public void signInLinkSignsOutAndSignsInItsAccount() throws Exception {
        // therapist2 is signed in with several clinics and is left at the picker, so the link must
        // sign that account out before signing in as USER.
        assertEquals(ClinicPickerActivity.class.getName(), signIn("therapist2@example.com", PASSWORD).getComponent().getClassName());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ihhtherapist://LoginUser?username=" + USER + "&password=" + PASSWORD));
        link.setPackage(app.getPackageName());
        // Resolving through the package manager checks that the manifest routes this scheme and
        // host to the link activity.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(IHHTherapistLinkActivity.class.getName(), target.activityInfo.name);
        // The resolved class is set on the intent, so start can launch that exact activity.
        link.setClassName(app, target.activityInfo.name);
        Activity linkActivity = start(link);
        // Finished activities ask for Login again on logout, so only the Login intent that carries
        // the username extra is the one from the link.
        Intent loginIntent = nextStarted(linkActivity, i -> i.hasExtra("username"));
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        assertTrue(linkActivity.isFinishing());
        // The logout sent the app back to the default host: point it at the stub server again.
        APIManager.getSharedAPIManager().saveBaseAPIUrl(LocalServerApplication.server.baseUrl());

        // Login started with the link's extras signs in without any typing and goes on to Home as
        // person-1.
        Activity login = start(loginIntent);
        Intent next = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("person-1", UserSessionManager.getSharedUserSessionManager().getPersonId());
        Activity home = start(next);
        assertEquals("Riverside Physiotherapy", ((HomeActivity) home).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void signInLinkWithoutPasswordLeavesTheFormAsking() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ihhtherapist://LoginUser?username=" + USER))
                .setClass(app, IHHTherapistLinkActivity.class);
        // Login opened with only a username fills the field and tries to sign in, so the missing
        // password brings the required-fields alert and no session.
        Activity login = start(nextStarted(start(link), i -> i.hasExtra("username")));
        AlertDialog alert = nextAlert();
        assertEquals("Please enter the required fields", shadowOf(alert).getMessage().toString());
        assertEquals(USER, ((TextView) login.findViewById(R.id.activityLoginUsernameEditText)).getText().toString());
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
    }

    // ---- clinic picker ----

    private Activity pick(Activity picker, String clinic) {
        // Waits for the adapter to fill, clicks the row whose clinic name matches, and fails with
        // that name if none does.
        ListView list = picker.findViewById(R.id.clinicPickerClinicsListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The picker is returned so the caller can read the intent its click started.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Therapist) list.getAdapter().getItem(i)).getClinic().getName().equals(clinic)) {
                shadowOf(list).performItemClick(i);
                idle();
                return picker;
            }
        }
        throw new AssertionError(clinic + " not listed");
    }

    @Test
    public void severalClinicsArePickedAfterSignInAndSwitchedFromHome() throws Exception {
        Intent next = signIn("therapist2@example.com", PASSWORD);
        // The picker opened right after sign-in is marked not dismissible, so back must leave it
        // open.
        assertFalse(next.getBooleanExtra("dismissible", true));
        Activity picker = start(next);
        ListView list = picker.findViewById(R.id.clinicPickerClinicsListView);
        waitUntil(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Therapist) list.getAdapter().getItem(i)).getClinic().getName());
        }
        // Both clinics of therapist2 are listed, in this order.
        assertEquals(List.of("Harbour Sports Clinic", "Riverside Physiotherapy"), names);
        picker.onBackPressed();
        assertFalse(picker.isFinishing());

        Activity home = start(nextStarted(pick(picker, "Harbour Sports Clinic")));
        assertEquals("Harbour Sports Clinic", ((HomeActivity) home).getSupportActionBar().getTitle().toString());
        // Picking a clinic stores that clinic's therapist id as current: th-3 for this one, th-2
        // for the other below.
        assertEquals("th-3", pref("IHH_Therapist_Current_Therapist"));

        // Opening Clinics from Home finishes Home, so the next pick starts a fresh Home with the
        // new title.
        Activity again = openFromMenu(home, R.id.menu_home_item_clinics);
        assertTrue(home.isFinishing());
        home = start(nextStarted(pick(again, "Riverside Physiotherapy")));
        assertEquals("Riverside Physiotherapy", ((HomeActivity) home).getSupportActionBar().getTitle().toString());
        // Switching replaces both the current clinic and the current therapist.
        assertEquals("clinic-1", pref("IHH_Therapist_Current_Clinic"));
        assertEquals("th-2", pref("IHH_Therapist_Current_Therapist"));
    }

    @Test
    public void storedClinicDecidesBetweenPickerAndHome() throws Exception {
        // An empty value as read back from the preferences file after a restart: equal to "", not the same object.
        app.getSharedPreferences(Constants.SHARED_PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE).edit()
                .putString("IHH_Therapist_Current_Clinic", new String("")).putString("IHH_Therapist_Current_Therapist", new String(""))
                .commit();
        // The empty values are distinct objects, so only a comparison by content treats them as no
        // clinic chosen, and sign-in shows the picker.
        assertEquals(ClinicPickerActivity.class.getName(), signIn("therapist2@example.com", PASSWORD).getComponent().getClassName());

        app.getSharedPreferences(Constants.SHARED_PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE).edit()
                .putString("IHH_Therapist_Current_Clinic", "clinic-2").putString("IHH_Therapist_Current_Therapist", "th-3").commit();
        // With a clinic and a therapist stored and the session still valid, the launcher skips the
        // picker and goes to Home.
        assertEquals(HomeActivity.class.getName(), nextStarted(launchLauncher()).getComponent().getClassName());
    }

    @Test
    public void accountWithoutASubscribedClinicIsToldSo() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist4@example.com");
        type(login, R.id.activityLoginPasswordEditText, PASSWORD);
        click(login, R.id.activityLoginButtonSignIn);
        // therapist4 has no subscribed clinic: sign-in ends in this alert, starts no screen and
        // leaves Login open.
        AlertDialog alert = nextAlert();
        assertEquals(login.getString(R.string.clinic_not_active), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    // ---- forced password change ----

    @Test
    public void restrictedSessionMustChangeItsPassword() throws Exception {
        // therapist3 signs in with a temporary password and a restricted session, so Home opens
        // the change password dialog by itself.
        Activity home = start(signIn("therapist3@example.com", "Temp0rary!"));
        // The confirmation differs from the new password by one character, which gives the
        // mismatch alert.
        Dialog change = dialogOf(home, "ChangePasswordFragment");
        ((EditText) change.findViewById(R.id.fragment_change_password_edittext_new_password)).setText("N3wPassw0rd!");
        ((EditText) change.findViewById(R.id.fragment_change_password_edittext_confirm_password)).setText("N3wPassw0rd");
        change.findViewById(R.id.change_password_button).performClick();
        AlertDialog mismatch = nextAlert();
        assertEquals("Confirm password does not match the new password", shadowOf(mismatch).getMessage().toString());
        mismatch.dismiss();

        ((EditText) change.findViewById(R.id.fragment_change_password_edittext_confirm_password)).setText("N3wPassw0rd!");
        change.findViewById(R.id.change_password_button).performClick();
        // Success shows a toast and closes the dialog while Home stays open.
        waitUntil(() -> home.getString(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isShowing());
        assertFalse(home.isFinishing());
        // The stored password becomes the new one, and a fresh server sign-in with it now returns
        // a normal session.
        assertEquals("N3wPassw0rd!", UserSessionManager.getSharedUserSessionManager().getUserPassword());
        assertEquals("normal", call("POST", "/sessions", null, "{\"username\":\"therapist3@example.com\",\"password\":\"N3wPassw0rd!\"}")
                .getAsJsonObject().get("sessionType").getAsString());
    }

    // ---- sign out, push token ----

    @Test
    public void signOutWipesTheAccountAndReturnsToLogin() throws Exception {
        Activity home = start(signIn(USER, PASSWORD));
        // The clinic is cached locally after sign-in; the wipe must remove it.
        assertEquals("Riverside Physiotherapy", new ClinicRepository().getClinicById("clinic-1").getName());
        waitForBackgroundWork(); // Home's loads are in: a late one would store its clinic again after the wipe
        signOut(home);
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // Sign-out leaves session and clinic as empty strings, deletes the cached clinic and
        // resets the API host to the default.
        assertEquals("", pref("IHH_Therapist_Credentials_session_id"));
        assertEquals("", pref("IHH_Therapist_Current_Clinic"));
        assertNull(new ClinicRepository().getClinicById("clinic-1"));
        assertEquals(Constants.getBaseUrlDefault(), APIManager.getSharedAPIManager().getUserAPIBase());

        // Logout sends the app back to the default host: point it at the stub server again.
        APIManager.getSharedAPIManager().saveBaseAPIUrl(LocalServerApplication.server.baseUrl());
        // Drains the Login intents left by finished activities that heard the logout, so the next
        // check sees only what the new launch starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            idle();
        }
        Activity login = launchLauncher();
        // The username survives sign-out and fills the form, and no automatic sign-in follows.
        assertEquals(USER, ((TextView) login.findViewById(R.id.activityLoginUsernameEditText)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pushTokenOfTheInstallIsRegisteredAndRemovedAfterARestart() throws Exception {
        signIn(USER, PASSWORD);
        // The token is read once and compared after the restart.
        String token = token();
        waitUntil(this::tokenRegistered);

        restart();
        // The token belongs to the install, so a new process on the same install keeps it.
        assertEquals(token, token());
        Activity home = start(nextStarted(launchLauncher()));
        signOut(home);
        // Checked once, with no wait: signOut has already waited for the session to end.
        assertFalse(tokenRegistered());
    }

    // ---- API version ----

    @Test
    public void olderAppThanTheServerAllowsOpensTheDeprecationScreen() throws Exception {
        // A server minimum of 3.0.9 lets this build run, while 3.1.0 below does not.
        StubServer current = serverWithVersion("3.0.9");
        try {
            launchLauncher();
            // 40 rounds of idle plus 50 ms, about two seconds, give the version check time to
            // answer before checking that nothing was started.
            for (int i = 0; i < 40; i++) {
                idle();
                Thread.sleep(50);
            }
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            current.stop();
        }

        // The earlier server is stopped, and the app now points at this one.
        StubServer newer = serverWithVersion("3.1.0");
        try {
            Intent next = nextStarted(launchLauncher());
            assertEquals(DeprecationInfoActivity.class.getName(), next.getComponent().getClassName());
            // The first child of the content view is the info layout, and its first TextView holds
            // the message.
            ViewGroup info = (ViewGroup) ((ViewGroup) start(next).findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(((TextView) info.getChildAt(0)).getText().toString().contains("no longer supported"));
            // Deprecation from a server minimum leaves no stored mark, unlike the missing-entry
            // case below.
            assertEquals(0, storedVersionCode());
        } finally {
            newer.stop();
        }
    }

    @Test
    public void unknownClientVersionIsRememberedAsDeprecatedUntilAnUpdate() throws Exception {
        // With no version entry for this app, the client counts as deprecated and its version
        // code, 328 here, is stored.
        StubServer none = serverWithVersion(null);
        try {
            Intent next = nextStarted(launchLauncher());
            assertEquals(DeprecationInfoActivity.class.getName(), next.getComponent().getClassName());
            // 328 is the code this build stores; the check further on relies on 327 being lower.
            assertEquals(328, storedVersionCode());
        } finally {
            none.stop();
        }
        // Remembered: the next screen shows it again without asking the server.
        assertEquals(DeprecationInfoActivity.class.getName(), nextStarted(launchLauncher()).getComponent().getClassName());

        // Marked by an older build: this one is newer and runs.
        app.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE).edit().putInt("versionCode", 327).commit();
        // The stored 327 is lower than this build's 328, so the mark is cleared to 0 and no
        // deprecation screen is started.
        launchLauncher();
        assertEquals(0, storedVersionCode());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
