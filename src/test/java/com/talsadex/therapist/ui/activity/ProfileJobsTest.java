/*
 * Exercises the profile screen against a local stub server, checking results both on screen and on
 * the server itself. Each test signs in through the launcher and reaches the profile from Home's
 * menu or Home's no-picture prompt. call builds raw HTTP requests to the stub server, and person
 * signs in anew and fetches the stored person record, so assertions see what the server kept.
 * Before Save is clicked, waitForProfileManager reads a private flag of ProfileManager by
 * reflection and waits until the profile reload has ended.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ProfileManager;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Name, photo, password: the profile screen from Home's menu, against the replacement backend. */
public class ProfileJobsTest extends JobTest {

    /** The edited first and last name are PUT to the person. */
    @Test
    public void editedNameIsSavedOnTheServer() throws Exception {
        Activity profile = openProfile("therapist15@example.com");
        type(profile, R.id.profile_row_edittext_firstname, "Ivy");
        type(profile, R.id.profile_row_edittext_lastname, "Lund-Berg");
        click(profile, R.id.profile_row_button);
        // Waits until the save has answered before the server is asked for the stored name.
        waitForProfileManager();
        // Each person call opens a new session and reads the record fresh.
        assertEquals("Ivy", person("therapist15@example.com", "Passw0rd!").get("firstName").getAsString());
        assertEquals("Lund-Berg", person("therapist15@example.com", "Passw0rd!").get("lastName").getAsString());
    }

    /** Home's "no profile picture" prompt, gallery pick, square crop, upload on Save. */
    @Test
    public void pickedPhotoIsCroppedAndUploadedOnSave() throws Exception {
        Activity home = signIn("therapist15@example.com");
        // The latest alert after sign-in is Home's no-profile-picture prompt; its positive button
        // opens the profile with set_profile_image.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(home);
        // The intent's text is the failure message, to show what was started instead.
        assertTrue(next.toString(), next.getBooleanExtra("set_profile_image", false));
        Activity profile = start(next);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.dialog_choose_image_button_choose_photo).performClick();
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 400x300 PNG file stands as the gallery's answer, which makes the profile start the
        // crop activity.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(400, 300))));
        Intent crop = nextStarted(profile);
        // The cropper is built and set up directly, and whatever result it sets is passed back to
        // the profile.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        // The crop result can start a profile task, and Save is ignored while one runs, so the
        // wait comes before the click.
        waitForProfileManager();
        click(profile, R.id.profile_row_button);
        waitForProfileManager();
        JsonObject person = person("therapist15@example.com", "Passw0rd!");
        assertTrue(person.get("thumbnail").getAsString().startsWith("profile_image_"));
        // The stored thumbnail URL has no scheme, so "https:" is put in front before the image is
        // fetched.
        Bitmap uploaded = BitmapFactory.decodeStream(get("https:" + person.get("thumbnailUrl").getAsString()).getInputStream());
        // A 400x300 source is uploaded as a 150x150 square.
        assertEquals(150, uploaded.getWidth());
        assertEquals(150, uploaded.getHeight());
    }

    /**
     * The reset-password row; the new password signs in, the old one no longer does. Typed with a
     * trailing space, it is saved trimmed, as the sign-in form sends it.
     */
    @Test
    public void changedPasswordSignsIn() throws Exception {
        Activity profile = openProfile("therapist15pw@example.com");
        AlertDialog dialog = openChangePassword(profile);
        // The fields are filled in the order they appear in the dialog: current, new (with a
        // trailing space), confirmation.
        fill(dialog, "Passw0rd!", "N3wPassw0rd! ", "N3wPassw0rd!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        // Sign-in is checked against the server directly: 200 for the new password, 401 for the
        // old one.
        assertEquals(200, signInStatus("therapist15pw@example.com", "N3wPassw0rd!"));
        assertEquals(401, signInStatus("therapist15pw@example.com", "Passw0rd!"));
    }

    /** Password checks: a confirmation that differs is refused before any call; a wrong current password gets the 401 alert. */
    @Test
    public void mismatchedConfirmationAndWrongCurrentPasswordAreRefused() throws Exception {
        Activity profile = openProfile("therapist15@example.com");
        AlertDialog dialog = openChangePassword(profile);
        fill(dialog, "Passw0rd!", "N3wPassw0rd!", "Other0ne!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Confirm password does not match the new password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The dialog is opened again for the second attempt.
        dialog = openChangePassword(profile);
        fill(dialog, "wrong", "N3wPassw0rd!", "N3wPassw0rd!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.getString(R.string.message_password_incorrct).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused attempt leaves the old password in force.
        assertEquals(200, signInStatus("therapist15@example.com", "Passw0rd!"));
    }

    /** The name on a second profile screen: Save shows its progress on that screen, not on the closed first one. */
    @Test
    public void secondProfileScreenShowsItsOwnSavingProgress() throws Exception {
        Activity home = signIn("therapist15@example.com");
        Activity profile = null;
        // Two rounds, each opening the profile, saving and closing it; profile ends up holding the
        // second screen.
        for (int i = 0; i < 2; i++) {
            shadowOf(home).clickMenuItem(R.id.menu_home_item_profile);
            profile = start(nextStarted(home));
            waitForProfileManager();
            click(profile, R.id.profile_row_button);
            waitForProfileManager();
            profile.finish();
        }
        // The latest dialog's context wraps the second screen, not the first, closed one.
        assertSame(profile, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    // ---- helpers ----

    private Activity signIn(String user) throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, user);
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        return start(nextStarted(login));
    }

    private Activity openProfile(String user) throws Exception {
        Activity home = signIn(user);
        shadowOf(home).clickMenuItem(R.id.menu_home_item_profile);
        Intent next = nextStarted(home);
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        Activity profile = start(next);
        waitForProfileManager();
        return profile;
    }

    /** Until the profile reload that the screen starts has answered (Save is ignored while it runs). */
    private void waitForProfileManager() throws Exception {
        // The private field is read by name, so renaming it makes this throw NoSuchFieldException.
        Field active = ProfileManager.class.getDeclaredField("downloadTaskActive");
        active.setAccessible(true);
        waitUntil(() -> {
            try {
                return !active.getBoolean(ProfileManager.getSharedInstance());
            } catch (IllegalAccessException e) {
                // The checked exception is rethrown unchecked inside the polling lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    private AlertDialog openChangePassword(Activity profile) {
        ListView list = profile.findViewById(R.id.activity_profile_listview_details);
        // Position 2 is the reset-password row; a freshly built row's button is clicked to open
        // the dialog.
        list.getAdapter().getView(2, null, list).findViewById(R.id.profile_row_button).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Texts go to EditTexts in view-tree order; more texts than fields throws
     * IndexOutOfBoundsException.
     */
    private static void fill(AlertDialog dialog, String... texts) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    /**
     * Depth-first, in child order, so the list follows the layout's order of fields.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    // ---- the backend, asked directly ----

    private static HttpURLConnection call(String method, String path, String body, String session) throws Exception {
        // The URL is the stub server's base URL, then the suffix, then a path that begins with
        // "/".
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            // The session id is sent as it is, as the Authorization header.
            c.setRequestProperty("Authorization", session);
        }
        if (body != null) {
            // Output must be enabled before the body is written; the request completes when the
            // caller reads the response.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static int signInStatus(String user, String password) throws Exception {
        // getResponseCode returns error codes such as 401 without throwing, so any status can be
        // asserted.
        return call("POST", "/sessions?contextType=clinic", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null).getResponseCode();
    }

    private static JsonObject person(String user, String password) {
        try {
            HttpURLConnection c = call("POST", "/sessions?contextType=clinic", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null);
            // getInputStream throws on an error status, and any failure becomes the
            // IllegalStateException below.
            JsonObject session = JsonParser.parseString(read(c.getInputStream())).getAsJsonObject();
            // The person id comes from the session's person object, and the session's own id
            // authorizes the GET.
            String personId = session.getAsJsonObject("person").get("id").getAsString();
            return JsonParser.parseString(read(call("GET", "/persons/" + personId, null, session.get("id").getAsString())
                    .getInputStream())).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole stream, so the response is read to its end before it is decoded as
        // UTF-8.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
