/*
 * Signs in from the launcher with one seeded username twice: a wrong password must end in an error
 * dialog whose message equals the error store's text for status 401 with that username, then the
 * right password must start Home, whose action bar carries the account's clinic title.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.ErrorMessageStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign in from the launcher with the seeded account; a wrong password is refused. */
public class SignInTest extends JobTest {

    @Test
    public void seededAccountReachesHomeAndWrongPasswordShowsTheError() throws Exception {
        Activity login = launchLauncher();
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "wrong");
        click(login, R.id.activityLoginButtonSignIn);
        // While the request runs, the latest dialog is the progress dialog, so the error is read
        // only once a different dialog has replaced it.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof CustomProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ErrorMessageStore.getInstance().getUserFriendlyMessage(401, "therapist1@example.com"),
                shadowOf(error).getMessage().toString());
        // Dismissed so the second attempt's dialogs become the latest again.
        error.dismiss();

        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        Intent next = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        Activity home = start(next);
        assertEquals("Riverside Physiotherapy", ((HomeActivity) home).getSupportActionBar().getTitle().toString());
    }
}
