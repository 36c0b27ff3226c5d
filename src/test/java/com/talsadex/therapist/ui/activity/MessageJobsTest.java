package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.MessageRepository;
import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import android.os.Looper;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** D1–D8: the New Messages tab and an episode's message threads, signed in as the seeded therapist11. */
public class MessageJobsTest extends JobTest {

    /** Each test is a fresh app process: no manager state (polling, cursors) left from an earlier test. */
    @Before
    public void freshManagers() {
        MessageManager.resetManager();
        UsageDataManager.resetManager();
    }

    private HomeActivity signIn() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist11@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        return (HomeActivity) start(nextStarted(login));
    }

    private ListView newMessagesTab(HomeActivity home, String waitFor) {
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(1).select();
        idle();
        ListView list = home.findViewById(R.id.fragmentNewMessagesListView);
        waitUntil(() -> row(list, waitFor) >= 0);
        return list;
    }

    /** Position of the unread message with this id in the New Messages list, or -1. */
    private static int row(ListView list, String messageId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Message) list.getAdapter().getItem(i)).getMessageId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /** A finger down and up on the row, as the list's touch handling reads a tap. */
    private void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 10, 0));
        idle();
    }

    @Test
    public void d1_newMessagesTabListsUnreadAndOpensTheConversation() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-11");
        tapRow(list, row(list, "msg-11"));
        Intent open = nextStarted(home);
        assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ep-11", open.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        MessageViewActivity thread = (MessageViewActivity) start(open);
        waitUntil(() -> shown(thread).contains("My ankle is less swollen today."));
        assertTrue(texts(thread).contains("Dora Evans"));
    }

    /** Signs in and opens Dora Evans's (ep-11) patient thread from the New Messages tab, as D1 does. */
    private MessageViewActivity openDorasThread() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-11");
        tapRow(list, row(list, "msg-11"));
        MessageViewActivity thread = (MessageViewActivity) start(nextStarted(home));
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("My ankle is less swollen today."));
        return thread;
    }

    /** The thread's row (a fresh view from its list adapter) that shows this text. */
    private static View threadRow(MessageViewActivity thread, String text) {
        ListView list = ((SectionHeaderListView) thread.findViewById(R.id.message_view_sectionlistView_chats)).mListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> t = new ArrayList<>();
            collectAll(row, t);
            if (t.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void collectAll(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectAll(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A call to the replacement backend as another client (the patient's app) would make it, signed in as therapist11. */
    static String api(String method, String path, String json) throws Exception {
        String sid = call("POST", "/sessions?contextType=clinic", "{\"username\":\"therapist11@example.com\",\"password\":\"Passw0rd!\"}", null)
                .replaceAll("(?s)^.*?\"id\":\"([^\"]+)\".*$", "$1");
        return call(method, path, json, sid);
    }

    private static String call(String method, String path, String json, String sid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/api/v2" + path).openConnection();
        c.setRequestMethod(method);
        if (sid != null) {
            c.setRequestProperty("Authorization", sid);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        if (code >= 300) {
            throw new AssertionError(method + " " + path + " answered " + code);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String unreadOnServer() throws Exception {
        return api("GET", "/clinics/clinic-1/therapists/th-11/messages?limit=1000", null);
    }

    @Test
    public void d2_editSelectAndMarkReadSendsReceiptsPerEpisode() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-15");
        Button markRead = home.findViewById(R.id.new_messages_button_mark_read);
        click(home, R.id.new_messages_textView_edit);
        assertEquals(View.VISIBLE, markRead.getVisibility());
        // A tick and an untick leave nothing chosen: the button is off again.
        tapRow(list, row(list, "msg-14"));
        tapRow(list, row(list, "msg-14"));
        assertFalse(markRead.isEnabled());
        // One row of each of two episodes.
        tapRow(list, row(list, "msg-14"));
        tapRow(list, row(list, "msg-15"));
        assertTrue(markRead.isEnabled());
        click(home, R.id.new_messages_button_mark_read);
        waitUntil(() -> row(list, "msg-14") < 0 && row(list, "msg-15") < 0);
        String unread = unreadOnServer();
        assertFalse(unread.contains("\"msg-14\""));
        assertFalse(unread.contains("\"msg-15\""));
        assertTrue(row(list, "msg-11") >= 0);
    }

    @Test
    public void d3_patientAndClinicalThreadsKeepTheirOwnCursorsAndPollEvery15s() throws Exception {
        MessageViewActivity thread = openDorasThread();
        assertTrue(shown(thread).containsAll(List.of("Good, keep it raised in the evening.", "I walked to the shop without pain.")));
        assertFalse(shown(thread).contains("Clinical note: swelling down, start balance work."));

        click(thread, R.id.message_tab_clinical);
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("Clinical note: swelling down, start balance work."));
        assertFalse(shown(thread).contains("My ankle is less swollen today."));
        // Both threads' cursors are kept, one per thread.
        String patientCursor = UsageDataManager.getSharedInstance().getMessageResume("ep-11", "patient");
        String clinicalCursor = UsageDataManager.getSharedInstance().getMessageResume("ep-11", "clinical");
        assertFalse(patientCursor.isEmpty());
        assertFalse(clinicalCursor.isEmpty());
        assertFalse(patientCursor.equals(clinicalCursor));

        click(thread, R.id.message_tab_patient);
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("My ankle is less swollen today."));
        // The patient writes; nothing shows until the 15 s poll has run.
        api("POST", "/clinics/clinic-1/episodes/ep-11/messages",
                "{\"fromPatient\":true,\"patientSender\":{\"id\":\"pat-11\"},\"text\":\"Poll me: D3\"}");
        idle();
        assertFalse(shown(thread).contains("Poll me: D3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil(() -> shown(thread).contains("Poll me: D3"));
    }

    @Test
    public void d4_sendTextClearsTheFieldAndListsIt() throws Exception {
        MessageViewActivity thread = openDorasThread();
        // An empty field: the right button is the microphone and a tap sends nothing.
        int before = thread.messageArrayList.size();
        click(thread, R.id.message_view_button_right);
        assertEquals(before, thread.messageArrayList.size());

        type(thread, R.id.message_view_edittext_message, "Ice it twice a day (D4)");
        click(thread, R.id.message_view_button_right);
        waitUntil(() -> shown(thread).contains("Ice it twice a day (D4)"));
        assertEquals("", thread.messageEdittext.getText().toString());
        assertTrue(api("GET", "/clinics/clinic-1/episodes/ep-11/messages?limit=1000", null).contains("Ice it twice a day (D4)"));
    }

    @Test
    public void d4_sendWhileTheThreadDownloadsKeepsTheTextAndSaysItFailed() throws Exception {
        MessageViewActivity thread = openDorasThread();
        type(thread, R.id.message_view_edittext_message, "Not yet (D4 busy)");
        // The tab tap starts a download of the thread; the send comes before it has answered.
        thread.patientTab.performClick();
        thread.rightButton.performClick();
        idle();
        assertEquals("Not yet (D4 busy)", thread.messageEdittext.getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(thread.getString(R.string.message_failure_text), shadowOf(alert).getMessage().toString());
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertFalse(shown(thread).contains("Not yet (D4 busy)"));
    }

    @Test
    public void d5_presetMessageLandsInTheFieldAndSendSendsIt() throws Exception {
        MessageViewActivity thread = openDorasThread();
        click(thread, R.id.message_view_button_left);
        Button preset = dialogButton(thread, R.id.addPresetButton);
        preset.performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(PresetMessageActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity chooser = start(asked.intent);
        RecyclerView presets = chooser.findViewById(R.id.recyclerView);
        waitUntil(() -> presets.getAdapter().getItemCount() >= 3);
        layout(presets);
        View first = null;
        for (int i = 0; i < presets.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collectAll(presets.getChildAt(i), t);
            if (t.contains("See you at your next appointment.")) {
                first = presets.getChildAt(i);
            }
        }
        first.performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(thread).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertEquals("See you at your next appointment.", thread.messageEdittext.getText().toString());
        click(thread, R.id.message_view_button_right);
        waitUntil(() -> shown(thread).contains("See you at your next appointment."));
        assertEquals("", thread.messageEdittext.getText().toString());
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    /** A button of the attachment options sheet the screen shows. */
    private Button dialogButton(MessageViewActivity thread, int id) {
        idle();
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment)
                thread.getSupportFragmentManager().findFragmentByTag("imageOrVideoOptionFragment");
        return sheet.getDialog() != null ? sheet.getDialog().findViewById(id) : sheet.getView().findViewById(id);
    }

    @Test
    public void d8_tickMarksOneMessageUnreadThenReadAgain() throws Exception {
        MessageViewActivity thread = openDorasThread();
        assertTrue(MessageRepository.getMessage("msg-16").isRead());
        threadRow(thread, "I walked to the shop without pain.").findViewById(R.id.message_tick).performClick();
        waitUntil(() -> !MessageRepository.getMessage("msg-16").isRead());
        assertTrue(unreadOnServer().contains("\"msg-16\""));

        threadRow(thread, "I walked to the shop without pain.").findViewById(R.id.message_tick).performClick();
        waitUntil(() -> MessageRepository.getMessage("msg-16").isRead());
        assertFalse(unreadOnServer().contains("\"msg-16\""));
    }

    /** The texts of the messages the thread screen lists. */
    static List<String> shown(MessageViewActivity thread) {
        List<String> out = new ArrayList<>();
        for (Message m : thread.messageArrayList) {
            out.add(m.getText());
        }
        return out;
    }

    /** Every text shown in the activity's views. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
