/*
 * Runs video visits against the local stub server: sign in, open an episode's messages, start a
 * visit, then end it from its own screen, by leaving Home, or by signing out. Room state is
 * checked from the outside by logging into the server over HTTP and asking for the room, 200 while
 * it exists and 404 once deleted. The visit lives in the VideoChatManager singleton, not in a
 * screen, so screens can be destroyed while it continues; that singleton is reset after each test.
 * The home field is set by the sign-in helper and used afterwards to leave Home.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.APIManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.ui.customview.MovableFloatingActionButton;
import com.talsadex.therapist.utility.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** A video visit from the episode's messages, back to it through the floating button, ended from its screen. */
public class VideoVisitJobTest extends JobTest {

    /**
     * Null until openMessagesOfNora runs; the second test presses Back on it to leave Home.
     */
    private Activity home;

    @Test
    public void visitStartsReturnsThroughTheFloatingButtonAndEndsDeletingTheRoom() throws Exception {
        Activity messages = openMessagesOfNora();
        ActivityController<NewVideoChatActivity> visit = startVisit(messages);
        assertEquals("Nora Field", visit.get().getSupportActionBar().getTitle().toString());
        // Readable here because startVisit waits until the manager holds a connected room.
        String roomId = VideoChatManager.getSharedInstance().getCurrentRoomRTCId();
        assertEquals(200, roomStatus(roomId));

        // Back leaves the call running; the next screen shows the floating button, which returns to it.
        visit.get().onBackPressed();
        // The screen is destroyed after Back; the room stays in the manager, which the floating
        // button then relies on.
        visit.pause().stop().destroy();
        Activity settings = start(new Intent(app, SettingsActivity.class));
        MovableFloatingActionButton fab = find(settings.getWindow().getDecorView(), MovableFloatingActionButton.class);
        assertNotNull(fab);
        // Down and up at the same coordinates 50 ms apart, so there is no movement between them
        // and the button sees a tap, not a drag.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = nextStarted(settings);
        // The returned intent names the visit's episode, so the visit screen can reopen for it.
        assertEquals("ep-15", back.getStringExtra("episode_id"));
        Activity again = start(back);
        assertTrue(button(again, "End").isEnabled());

        button(again, "End").performClick();
        // Ending is asynchronous, so the test polls until the screen is finishing and then polls
        // the server until the room is gone.
        waitUntil(again::isFinishing);
        assertNull(VideoChatManager.getSharedInstance().getOnGoingRoom());
        waitUntil(() -> roomStatus(roomId) == 404);
    }

    /** The visit ends elsewhere: with background calls off, leaving Home and signing out each end the visit and delete its room. */
    @Test
    public void leavingHomeOrSigningOutEndsTheVisitAndDeletesTheRoom() throws Exception {
        Activity messages = openMessagesOfNora();
        // The visit screen is torn down at once; only the manager keeps the visit going.
        startVisit(messages).pause().stop().destroy();
        String first = VideoChatManager.getSharedInstance().getCurrentRoomRTCId();
        // Back on Home is the first of the two ways of ending the visit.
        home.onBackPressed();
        idle();
        assertNull(VideoChatManager.getSharedInstance().getOnGoingRoom());
        waitUntil(() -> roomStatus(first) == 404);

        // A second visit from the same messages screen, this time ended by signing out.
        startVisit(messages).pause().stop().destroy();
        String second = VideoChatManager.getSharedInstance().getCurrentRoomRTCId();
        Activity settings = start(new Intent(app, SettingsActivity.class));
        ListView list = ((SectionHeaderListView) settings.findViewById(R.id.list_settings)).mListView;
        // Every adapter row is built and any row button whose text is the sign-out label is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Button signOut = list.getAdapter().getView(i, null, list).findViewById(R.id.settings_row_button);
            if (signOut != null && signOut.getText().toString().equals(app.getString(R.string.settings_text_sign_out))) {
                signOut.performClick();
            }
        }
        idle();
        assertNull(VideoChatManager.getSharedInstance().getOnGoingRoom());
        waitUntil(() -> roomStatus(second) == 404);
        // the sign-out is over (it sends the app back to the default host) before the next test starts
        waitUntil(() -> Constants.getBaseUrlDefault().equals(APIManager.getSharedAPIManager().getUserAPIBase()));
    }

    /** A room left open by a failed run would show its floating button in later tests. */
    @After
    public void dropRoom() {
        // Runs after every test, failed or not, so no ongoing room carries over.
        VideoChatManager.resetManager();
    }

    // ---- helpers ----

    /** Taps the messages screen's video-visit button and opens the screen it asks for, until the room is connected. */
    private ActivityController<NewVideoChatActivity> startVisit(Activity messages) {
        click(messages, R.id.message_view_button_virtual_visit);
        Intent visitIntent = nextStarted(messages);
        assertEquals(NewVideoChatActivity.class.getName(), visitIntent.getComponent().getClassName());
        ActivityController<NewVideoChatActivity> visit = Robolectric.buildActivity(NewVideoChatActivity.class, visitIntent).setup();
        // Both conditions are needed: a room in the manager and an enabled End button, so callers
        // can read the room id and press End.
        waitUntil(() -> VideoChatManager.getSharedInstance().getOnGoingRoom() != null && button(visit.get(), "End").isEnabled());
        return visit;
    }

    private Activity openMessagesOfNora() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist15@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        // Kept in the field so a test can later leave Home through it.
        home = start(nextStarted(login));
        // Discards other starts queued by Home, such as tips, so the next intent read is the
        // patient row's.
        while (shadowOf(home).getNextStartedActivity() != null) {
            idle();
        }
        View[] row = new View[1];
        // The one-element array carries the found row out of the lambda.
        waitUntil(() -> (row[0] = rowTitled(home.findViewById(R.id.fragmentPatientListView), "Nora Field")) != null);
        row[0].performClick();
        // The episode opens at its last section: statistics the first time, then messages.
        Activity section = start(nextStarted(home));
        if (!(section instanceof MessageViewActivity)) {
            click(section, R.id.header_bar_patient_messages);
            section = start(nextStarted(section));
        }
        Activity messages = section;
        // The visit button is polled until visible; startVisit clicks it next.
        waitUntil(() -> messages.findViewById(R.id.message_view_button_virtual_visit).getVisibility() == View.VISIBLE);
        return messages;
    }

    /**
     * Returns the first view, depth-first, that is the row layout and holds a title view with
     * exactly this text; findViewById searches the view itself and its subtree.
     */
    private static View rowTitled(View view, String title) {
        if (view instanceof ViewGroup) {
            TextView name = view.findViewById(R.id.homepatients_text_title);
            if (view.getId() == R.id.homepatients_relativelayout && name != null && title.equals(name.getText().toString())) {
                return view;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowTitled(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(Activity activity, String text) {
        // First Button in the whole window whose text matches exactly, or null.
        return find(activity.getWindow().getDecorView(), Button.class, text);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /**
     * Checks the view itself before its children, depth-first. When text is given, the type must
     * be a TextView or subclass for the cast to succeed.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The backend's answer for the room: 200 while it exists, 404 once deleted. */
    private static int roomStatus(String roomId) {
        try {
            // Logs in anew on every call and takes the session id from the JSON reply's id field.
            HttpURLConnection login = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + "/sessions?contextType=clinic").openConnection();
            login.setRequestMethod("POST");
            login.setDoOutput(true);
            login.getOutputStream().write("{\"username\":\"therapist15@example.com\",\"password\":\"Passw0rd!\"}".getBytes(StandardCharsets.UTF_8));
            String session = com.google.gson.JsonParser.parseString(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("id").getAsString();
            HttpURLConnection room = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl()
                    + "/" + StubServer.SUFFIX + "/clinics/clinic-1/episodes/ep-15/rtc-rooms/" + roomId).openConnection();
            // The session id goes in the Authorization header; getResponseCode returns 404 as a
            // value rather than throwing.
            room.setRequestProperty("Authorization", session);
            return room.getResponseCode();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so the method can be used inside waitUntil
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
