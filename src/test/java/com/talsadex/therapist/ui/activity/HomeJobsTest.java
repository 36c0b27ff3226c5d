/*
 * Signs a test user in through the login screen and checks what Home then shows and does: the tabs
 * each user gets, the Messages and Alerts badge counts, where push extras lead, the alerts
 * screen's open, swipe and bulk-delete paths, and the hourly background refresh. Most tests start
 * from signIn, which puts optional push extras on the launcher intent so they reach Home through
 * Login. After that they read views back by id. Badges are found through messagesBadge and
 * alertsBadge, because the Messages badge id depends on the tab's selection state and the
 * action-bar badge can be absent for a while. Loads that finish later are awaited with waitUntil
 * or waitLong before any assertion.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.ui.fragment.NewMessagesFragment;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.utility.BackgroundFetchService;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home tabs and badges, push and alert targets, the alerts screen, the hourly refresh. */
public class HomeJobsTest extends JobTest {

    /** Signs in from the launcher, whose extras (a tapped push) Login forwards to Home. */
    HomeActivity signIn(String user, Bundle pushExtras) throws Exception {
        // A null pushExtras means a plain sign-in. Otherwise the extras ride on the launcher
        // intent, so the test enters the app the same way a tapped notification does.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (pushExtras != null) {
            intent.putExtras(pushExtras);
        }
        Activity login = start(intent);
        type(login, R.id.activityLoginUsernameEditText, user);
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        // The intent Login starts after sign-in is launched and cast. If Login starts anything
        // other than HomeActivity, the cast throws and the test fails here.
        return (HomeActivity) start(nextStarted(login));
    }

    /**
     * Builds the three string extras a push carries. The "action" value picks Home's target, and
     * null episodeId or additionalData values are kept as null entries for pushes that need
     * neither.
     */
    static Bundle push(String action, String episodeId, String additionalData) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("episodeId", episodeId);
        b.putString("additionalData", additionalData);
        return b;
    }

    /**
     * Messages is tab index 1. The unselected-badge id is tried first, and the selected-badge id
     * is used when that lookup returns null, so the helper works whichever state the tab is in.
     */
    static TextView messagesBadge(TabLayout tabs) {
        View tab = tabs.getTabAt(1).getCustomView();
        TextView badge = tab.findViewById(R.id.unselected_action_bar_alert_badge);
        return badge != null ? badge : tab.findViewById(R.id.selected_action_bar_alert_badge);
    }

    /** The count on the Alerts item of the action bar. */
    static TextView alertsBadge(Activity home) {
        // The search starts at the decor view because the badge sits in the action bar, outside
        // the content view. It can return null until that item exists, which is why callers check
        // for null before reading visibility.
        return home.getWindow().getDecorView().findViewById(R.id.action_bar_alert_badge);
    }

    @Test
    public void homeShowsTheClinicTabsAndBothBadgesAtOnce() throws Exception {
        HomeActivity home = signIn("therapist10@example.com", null);
        assertEquals("Harbour Clinic", home.getSupportActionBar().getTitle().toString());
        TabLayout tabs = home.findViewById(R.id.homeTabLayout);
        // This user gets four tabs; the associate in the next test gets two. With no push, the
        // container shows PatientsFragment.
        assertEquals(4, tabs.getTabCount());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PatientsFragment);
        // the unread message of ep-10 and the unread alert al-10, without choosing the Messages tab
        waitLong(() -> messagesBadge(tabs).getVisibility() == View.VISIBLE);
        assertEquals("1", messagesBadge(tabs).getText().toString());
        // drawn beside the label on Robolectric's default 320dp screen
        waitUntil(() -> !tabs.isLayoutRequested());
        assertTrue(messagesBadge(tabs).getWidth() > 0);
        // The custom view of the Messages tab must fill the tab's full height, not wrap its
        // content.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tabs.getTabAt(1).getCustomView().getLayoutParams().height);
        waitLong(() -> alertsBadge(home) != null && alertsBadge(home).getVisibility() == View.VISIBLE);
        assertEquals("1", alertsBadge(home).getText().toString());

        // Selecting the tab swaps the container to NewMessagesFragment. The count then moves to
        // the selected-badge view, which must still read 1 and, once layout settles, have a
        // nonzero width.
        tabs.getTabAt(1).select();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NewMessagesFragment);
        TextView selectedBadge = tabs.getTabAt(1).getCustomView().findViewById(R.id.selected_action_bar_alert_badge);
        assertEquals("1", selectedBadge.getText().toString());
        waitUntil(() -> !tabs.isLayoutRequested());
        assertTrue(selectedBadge.getWidth() > 0);
    }

    @Test
    public void associateGetsTwoTabsAndANotifiedExercisesTabFallsBackToPatients() throws Exception {
        // An exercises push targets a tab this user doesn't have. The selection therefore stays at
        // position 0, and Patients is placed.
        HomeActivity home = signIn("associate12@example.com", push("exercises", null, null));
        TabLayout tabs = home.findViewById(R.id.homeTabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PatientsFragment);
    }

    @Test
    public void pushExtrasOpenTheirTargets() throws Exception {
        // A therapist_messages push selects tab 1 at sign-in with no tap from the user.
        HomeActivity home = signIn("therapist10@example.com", push("therapist_messages", null, null));
        TabLayout tabs = home.findViewById(R.id.homeTabLayout);
        assertEquals(1, tabs.getSelectedTabPosition());
        NewMessagesFragment shown = (NewMessagesFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // the fragment placed for the push is the one Home calls back after a message screen
        ListView list = shown.getView().findViewById(R.id.fragmentNewMessagesListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Tapping row 0 starts the message screen for ep-10. Home is then handed a cancelled
        // result from it, and after that the badge must still read 1.
        shown.onMessageTapped(0);
        Intent message = nextStarted(home);
        assertEquals("ep-10", message.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        shadowOf(home).receiveResult(message, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("1", messagesBadge(tabs).getText().toString());

        // Later pushes are delivered by calling onNewIntent on the running Home. For external,
        // additionalData is opened as an ACTION_VIEW URI. For metrics, episodeId is passed as the
        // episode_id extra. For alerts, AlertsActivity is opened.
        home.onNewIntent(new Intent().putExtras(push("external", null, "https://www.example.org/care")));
        Intent browser = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/care", browser.getDataString());

        home.onNewIntent(new Intent().putExtras(push("metrics", "ep-12", null)));
        assertEquals("ep-12", nextStarted(home).getStringExtra("episode_id"));

        home.onNewIntent(new Intent().putExtras(push("alerts", null, null)));
        assertEquals(AlertsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // a push without a known action opens nothing
        home.onNewIntent(new Intent().putExtras(push("unknown", null, null)));
        idle();
        assertTrue(nothingStarted(home));
    }

    /** A tap (same x) or a horizontal swipe on an alert row, as the row's touch listener reads it. */
    static void touch(View row, float fromX, float toX) {
        // Both events share down time t, and the up event comes 100 ms later, both at y=10. Equal
        // x values read as a tap. A start at 400 and an end at 10 is a 390-pixel leftward swipe.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * Inflates a fresh view for the first adapter item whose heading matches, so a row has to be
     * looked up again after any change to see its new state. Returns null when no heading matches,
     * which is how a removed alert is checked.
     */
    static View row(ListView list, String heading) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Alert) list.getAdapter().getItem(i)).getHeading().equals(heading)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void alertsListOpenAcknowledgeAndBulkDelete() throws Exception {
        HomeActivity home = signIn("therapist11@example.com", null);
        waitLong(() -> alertsBadge(home) != null && alertsBadge(home).getVisibility() == View.VISIBLE);
        // This user starts with three unread alerts: New message, Old message and Missed
        // exercises.
        assertEquals("3", alertsBadge(home).getText().toString());
        ((View) alertsBadge(home).getParent()).performClick();
        Activity alerts = start(nextStarted(home));
        ListView list = alerts.findViewById(R.id.activity_alerts_listView);
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // open: a local episode opens its messages; one not stored locally opens nothing
        touch(row(list, "New message"), 10, 10);
        Intent messages = nextStarted(alerts);
        assertEquals("ep-10", messages.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        assertEquals("Dana", messages.getStringExtra("firstName"));
        touch(row(list, "Old message"), 10, 10);
        idle();
        assertTrue(nothingStarted(alerts));

        // swipe left shows the row's button, which acknowledges the alert
        touch(row(list, "Missed exercises"), 400, 10);
        // The row is fetched again after the swipe so the check reads what the adapter now renders
        // for that alert.
        View swiped = row(list, "Missed exercises");
        assertEquals(View.VISIBLE, swiped.findViewById(R.id.alert_delete_Button).getVisibility());
        swiped.findViewById(R.id.alert_delete_Button).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertNull(row(list, "Missed exercises"));

        // bulk: Edit, the Delete button waits for a marked alert, then DELETE acknowledges it
        shadowOf(alerts).clickMenuItem(R.id.menu_alerts_edit);
        View delete = alerts.findViewById(R.id.alerts_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertFalse(delete.isEnabled());
        // In edit mode, the same tap that earlier opened nothing now marks the alert instead, and
        // that enables Delete.
        touch(row(list, "Old message"), 10, 10);
        assertTrue(delete.isEnabled());
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the confirmation dialog carries out the delete. The list drops
        // from 2 to 1, leaving only New message.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("New message", ((Alert) list.getAdapter().getItem(0)).getHeading());

        // every listed alert got a receipt: Home's badge is gone
        alerts.onBackPressed();
        // A new Home is started so that it loads the alert count again. The wait passes once the
        // badge exists and isn't visible.
        Activity again = start(new Intent(app, HomeActivity.class));
        waitLong(() -> alertsBadge(again) != null && alertsBadge(again).getVisibility() != View.VISIBLE);
    }

    @Test
    public void homeStartsTheRefreshWhichSchedulesItselfHourly() throws Exception {
        signIn("therapist10@example.com", null);
        // Sign-in makes Home start BackgroundFetchService. Robolectric only records started
        // services, so the test builds the service itself and delivers a start command (flags 0,
        // startId 1).
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundFetchService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundFetchService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The trigger is compared with wall-clock time. It must lie more than 3,540,000 ms and at
        // most 3,600,000 ms ahead, which allows up to a minute of test time between scheduling and
        // this read.
        long inAnHour = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(inAnHour > 59 * 60 * 1000 && inAnHour <= 60 * 60 * 1000);
        // The alarm's PendingIntent targets the same service, so each run schedules the next one.
        assertEquals(BackgroundFetchService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
