/*
 * Robolectric tests drive the therapist app's New Messages tab and one episode's message thread
 * (ep-31) against a local stub backend, checking both what the screens show and what the backend
 * stores. Each test signs in through the login screen, reaches the tab or the thread, and acts
 * through clicks, synthetic touch events and hand-delivered activity results. The static helpers
 * api, call, patientSends and mediaOnServer talk to the backend over plain HTTP to seed messages
 * as the patient's app would and to read back what the app sent. A content provider serves
 * gallery-style Uris for files the tests create, and an ffmpeg process makes real video and audio
 * files. Manager singletons are cleared before every test so no state crosses between tests.
 */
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
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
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

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.VideoView;
import android.media.MediaPlayer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The New Messages tab and an episode's message threads, signed in as the seeded therapist31. */
public class MessageJobsTest extends JobTest {

    /**
     * Each test is a fresh app process: no manager state (session, polling, cursors) left in the
     * sandbox's statics by an earlier test, the way a sign-out resets them.
     */
    @Before
    public void freshManagers() throws Exception {
        idle(); // the app start's own callbacks run first, with whatever they read
        // The session singleton is cleared by reflection, setting its private static field to
        // null; the field name must match exactly, or getDeclaredField throws NoSuchFieldException
        // and every test fails in setup.
        java.lang.reflect.Field session = UserSessionManager.class.getDeclaredField("userSessionManager");
        session.setAccessible(true);
        session.set(null, null);
        // These resets come after idle(), so callbacks queued at app start have already run
        // against the old state rather than refilling the fresh one.
        TherapistManager.resetManager();
        MessageManager.resetManager();
        UsageDataManager.resetManager();
    }

    /** As JobTest's, with more time: the uploads and ffmpeg run slowly on a busy machine. */
    @Override
    protected void waitUntil(java.util.function.BooleanSupplier condition) {
        // Every wait in this class goes through here, including those inside newMessagesTab,
        // nextStarted and sentBy, so all of them get the longer limit.
        waitLong(condition);
    }

    private HomeActivity signIn() throws Exception {
        // Signs in through the real login screen with the seeded account and starts the
        // HomeActivity the login launches; nextStarted skips any other intent recorded before it.
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist31@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        return (HomeActivity) start(nextStarted(login, HomeActivity.class));
    }

    /**
     * Selects the tab at index 1 and waits until the list holds the message waitFor, since the
     * list fills after the switch; without the wait, row() would return -1 and a later tap would
     * fail.
     */
    private ListView newMessagesTab(HomeActivity home, String waitFor) {
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(1).select();
        // Runs the work the tab selection queued on the main looper before the list view is looked
        // up.
        idle();
        ListView list = home.findViewById(R.id.fragmentNewMessagesListView);
        waitUntil(() -> row(list, waitFor) >= 0);
        return list;
    }

    /** Position of the unread message with this id in the New Messages list, or -1. */
    private static int row(ListView list, String messageId) {
        // The adapter check sits in the loop condition, so an unbound list yields -1 instead of a
        // NullPointerException; that lets waitUntil call row repeatedly while the list is still
        // loading.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each item is cast to Message and compared by id; equals is called on the item's id,
            // so the argument may be any string.
            if (((Message) list.getAdapter().getItem(i)).getMessageId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /** A finger down and up on the row, as the list's touch handling reads a tap. */
    private void tapRow(ListView list, int position) {
        // A fresh row view is built from the adapter instead of taken from the list's children, so
        // this works even when the list was never laid out; the events go straight to that view.
        View row = list.getAdapter().getView(position, null, list);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // DOWN at (10,10), then UP 50 ms later at (12,10): a 2 px move and a short press stay
        // within the usual touch slop and long-press time, so the row reads it as a tap, not a
        // drag or long press.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 10, 0));
        // Runs whatever the tap posted, such as a started activity or a selection change.
        idle();
    }

    /** The next started intent that is the one wanted; started intents are recorded app-wide, so another screen's are skipped. */
    private Intent nextStarted(Activity from, Predicate<Intent> wanted) {
        // A one-element array lets the lambda store the match, since locals a lambda captures must
        // be effectively final.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each poll takes one recorded intent off the queue; intents that do not match are
            // dropped for good, so a later call cannot find them either.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && wanted.test(next)) {
                found[0] = next;
            }
            // Once found[0] is set the condition is true and polling stops, so no further intents
            // are consumed.
            return found[0] != null;
        });
        return found[0];
    }

    private Intent nextStarted(Activity from, Class<?> screen) {
        // Matches on the component's class name; implicit intents with no component, such as
        // chooser or view intents, never match this overload.
        return nextStarted(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    @Test
    public void newMessagesTabListsUnreadAndOpensTheConversation() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-31");
        tapRow(list, row(list, "msg-31"));
        // msg-31 belongs to ep-31, so the opened thread intent must carry that episode in
        // EPISODE_ID_INTENT.
        Intent open = nextStarted(home, MessageViewActivity.class);
        assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ep-31", open.getStringExtra(MessageViewActivity.EPISODE_ID_INTENT));
        MessageViewActivity thread = (MessageViewActivity) start(open);
        // The thread loads from the backend after start, so the text is awaited instead of
        // asserted at once.
        waitUntil(() -> shown(thread).contains("My ankle is less swollen today."));
        // texts() reads visible views, so this checks the patient's name is on screen, while
        // shown() reads only the message data.
        assertTrue(texts(thread).contains("Dora Evans"));
    }

    /** Signs in and opens Dora Evans's (ep-31) patient thread from the New Messages tab, as the test of that tab does. */
    private MessageViewActivity openDorasThread() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-31");
        tapRow(list, row(list, "msg-31"));
        MessageViewActivity thread = (MessageViewActivity) start(nextStarted(home, MessageViewActivity.class));
        // Waits for the manager's initial fetch to end, not for a text, so the assertion after it
        // checks the fully loaded thread.
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("My ankle is less swollen today."));
        return thread;
    }

    /** The thread's row (a fresh view from its list adapter) that shows this text. */
    private static View threadRow(MessageViewActivity thread, String text) {
        // The section list keeps a plain ListView in its mListView field; rows are read through
        // that list's adapter.
        ListView list = ((SectionHeaderListView) thread.findViewById(R.id.message_view_sectionlistView_chats)).mListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row fresh means rows not on screen are searched too; the returned view
            // is not a child of the list, so clicks on it reach only its own listeners.
            View row = list.getAdapter().getView(i, null, list);
            List<String> rowTexts = new ArrayList<>();
            collectAll(row, rowTexts);
            if (rowTexts.contains(text)) {
                return row;
            }
        }
        // An AssertionError, so a row that never appears fails the test with the missing text in
        // the message.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first walk collecting every TextView's text whether shown or not; unlike collect() it
     * skips the isShown check, which a detached row view would always fail.
     */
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

    /** A call to the replacement backend as another client (the patient's app) would make it, signed in as therapist31. */
    static String api(String method, String path, String json) throws Exception {
        // Opens a new session on every call: POST /sessions, then the regex keeps the first "id"
        // string value in the body, since the lazy .*? stops at the first match; a body
        // {"id":"s1","user":{"id":"u9"}} gives s1. With no match, replaceAll leaves the whole
        // body, which would then be sent as the header.
        String sid = call("POST", "/sessions?contextType=clinic", "{\"username\":\"therapist31@example.com\",\"password\":\"Passw0rd!\"}", null)
                .replaceAll("(?s)^.*?\"id\":\"([^\"]+)\".*$", "$1");
        // The session id goes into the Authorization header as is, with no scheme prefix.
        return call(method, path, json, sid);
    }

    private static String call(String method, String path, String json, String sid) throws Exception {
        // The URL is the stub server's base, then its suffix, then path, so path must start with a
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX + path).openConnection();
        c.setRequestMethod(method);
        // Only the sign-in request passes a null sid, and then no Authorization header is sent.
        if (sid != null) {
            c.setRequestProperty("Authorization", sid);
        }
        if (json != null) {
            // Without json no body is written, so GET and DELETE go out with none; setDoOutput is
            // needed before getOutputStream can be used.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status; any code of 300 or more fails
        // the test naming method, path and code, so callers only ever see a success body.
        int code = c.getResponseCode();
        if (code >= 300) {
            throw new AssertionError(method + " " + path + " answered " + code);
        }
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and returned as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String unreadOnServer() throws Exception {
        // The therapist's message listing as raw JSON, with a limit large enough for every seeded
        // and new message; callers search it for quoted ids, where the quotes keep "msg-3" from
        // matching inside "msg-36".
        return api("GET", "/clinics/clinic-1/therapists/th-31/messages?limit=1000", null);
    }

    /** Of two voice notes in the New Messages tab, a tap on the upper one opens it, not the lower one the list bound last. */
    @Test
    public void tapOnAVoiceNoteOpensThatNote() throws Exception {
        // Two one-byte WAV uploads with different bytes make two separate audio messages from the
        // patient, each with its own random id.
        String[] notes = {patientSends("audio", "audio/x-wav", new byte[]{1}, ""), patientSends("audio", "audio/x-wav", new byte[]{2}, "")};
        for (String unread : notes) {
            // Each note's receipt is deleted before sign-in; the tab is then awaited until it
            // lists the second note.
            api("DELETE", "/clinics/clinic-1/episodes/ep-31/message-receipts/" + unread, null);
        }
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, notes[1]);
        // upper is the smaller position of the two, whichever order the list sorts them in.
        int upper = Math.min(row(list, notes[0]), row(list, notes[1]));
        // The upper row's audio view is taken first and the lower row is bound afterwards; the tap
        // must still resolve to the upper message although the adapter has bound another row
        // since.
        View note = list.getAdapter().getView(upper, null, list).findViewById(R.id.adapterMessageListAttachmentAudio);
        list.getAdapter().getView(Math.max(row(list, notes[0]), row(list, notes[1])), null, list);
        // DOWN and UP go to the audio view itself, each followed by idle().
        touch(note, MotionEvent.ACTION_DOWN);
        touch(note, MotionEvent.ACTION_UP);
        // The AudioActivity intent must carry the upper row's message id under messageId.
        assertEquals(((Message) list.getAdapter().getItem(upper)).getMessageId(), nextStarted(home, AudioActivity.class).getStringExtra("messageId"));
    }

    @Test
    public void editSelectAndMarkReadSendsReceiptsPerEpisode() throws Exception {
        HomeActivity home = signIn();
        ListView list = newMessagesTab(home, "msg-35");
        Button markRead = home.findViewById(R.id.new_messages_button_mark_read);
        // Edit mode shows the mark-read button; from here the row taps below select and unselect
        // rows.
        click(home, R.id.new_messages_textView_edit);
        assertEquals(View.VISIBLE, markRead.getVisibility());
        // Nothing chosen yet: the button is off (it would read the first chosen row).
        assertFalse(markRead.isEnabled());
        // A tick and an untick leave nothing chosen: the button is off again.
        tapRow(list, row(list, "msg-34"));
        tapRow(list, row(list, "msg-34"));
        assertFalse(markRead.isEnabled());
        // One row of each of two episodes.
        tapRow(list, row(list, "msg-34"));
        // Two ticks, one on each row, leave two rows chosen, which turns the button on.
        tapRow(list, row(list, "msg-35"));
        assertTrue(markRead.isEnabled());
        click(home, R.id.new_messages_button_mark_read);
        // Success is seen first as both rows leaving the list, then confirmed on the backend.
        waitUntil(() -> row(list, "msg-34") < 0 && row(list, "msg-35") < 0);
        String unread = unreadOnServer();
        assertFalse(unread.contains("\"msg-34\""));
        assertFalse(unread.contains("\"msg-35\""));
        // msg-31 was never ticked, so it must still be listed: only the chosen rows are marked
        // read.
        assertTrue(row(list, "msg-31") >= 0);
    }

    @Test
    public void patientAndClinicalThreadsKeepTheirOwnCursorsAndPollEvery15s() throws Exception {
        MessageViewActivity thread = openDorasThread();
        // The patient tab is the default: it lists patient-thread texts and not the clinical note.
        assertTrue(shown(thread).containsAll(List.of("Good, keep it raised in the evening.", "I walked to the shop without pain.")));
        assertFalse(shown(thread).contains("Clinical note: swelling down, start balance work."));

        click(thread, R.id.message_tab_clinical);
        // Each tab switch starts a new fetch of that thread, awaited before its texts are checked.
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("Clinical note: swelling down, start balance work."));
        assertFalse(shown(thread).contains("My ankle is less swollen today."));
        // Both threads' cursors are kept, one per thread.
        String patientCursor = UsageDataManager.getSharedInstance().getMessageResume("ep-31", "patient");
        // getMessageResume takes the episode and the thread name; two non-empty, different values
        // show that each thread stored its own cursor after its fetch.
        String clinicalCursor = UsageDataManager.getSharedInstance().getMessageResume("ep-31", "clinical");
        assertFalse(patientCursor.isEmpty());
        assertFalse(clinicalCursor.isEmpty());
        assertFalse(patientCursor.equals(clinicalCursor));

        click(thread, R.id.message_tab_patient);
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        assertTrue(shown(thread).contains("My ankle is less swollen today."));
        // The patient writes; nothing shows until the 15 s poll has run.
        api("POST", "/clinics/clinic-1/episodes/ep-31/messages",
                "{\"fromPatient\":true,\"patientSender\":{\"id\":\"pat-31\"},\"text\":\"Poll me: D3\"}");
        // idle() runs only work that is due now; the poll timer has not fired yet, so the new
        // message must not be listed.
        idle();
        assertFalse(shown(thread).contains("Poll me: D3"));
        // Moving the main looper's clock on by 15 s fires the delayed poll; waitUntil then allows
        // for the network fetch it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil(() -> shown(thread).contains("Poll me: D3"));
    }

    @Test
    public void sendTextClearsTheFieldAndListsIt() throws Exception {
        MessageViewActivity thread = openDorasThread();
        // An empty field: the right button is the microphone and a tap sends nothing.
        int before = thread.messageArrayList.size();
        click(thread, R.id.message_view_button_right);
        // An unchanged size means the tap added nothing to messageArrayList.
        assertEquals(before, thread.messageArrayList.size());

        type(thread, R.id.message_view_edittext_message, "Ice it twice a day (D4)");
        click(thread, R.id.message_view_button_right);
        waitUntil(() -> shown(thread).contains("Ice it twice a day (D4)"));
        // Checked after the message shows, so the field clearing that goes with a send has had
        // time to run.
        assertEquals("", thread.messageEdittext.getText().toString());
        // The backend's copy is checked too, showing the text was posted and not only added
        // locally.
        assertTrue(api("GET", "/clinics/clinic-1/episodes/ep-31/messages?limit=1000", null).contains("Ice it twice a day (D4)"));
    }

    @Test
    public void sendWhileTheThreadDownloadsKeepsTheTextAndSaysItFailed() throws Exception {
        MessageViewActivity thread = openDorasThread();
        type(thread, R.id.message_view_edittext_message, "Not yet (D4 busy)");
        // The tab tap starts a download of the thread; the send comes before it has answered.
        thread.patientTab.performClick();
        // Both performClick calls run directly with no idle() between them, so the tab's fetch is
        // still in flight when the send runs.
        thread.rightButton.performClick();
        idle();
        // The typed text stays in the field, and the latest dialog shows the failure string.
        assertEquals("Not yet (D4 busy)", thread.messageEdittext.getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(thread.getString(R.string.message_failure_text), shadowOf(alert).getMessage().toString());
        waitUntil(() -> !MessageManager.getSharedInstance().isFetchingInitialMessages());
        // Once the fetch ends the text must not be listed: the refused send added nothing.
        assertFalse(shown(thread).contains("Not yet (D4 busy)"));
    }

    @Test
    public void presetMessageLandsInTheFieldAndSendSendsIt() throws Exception {
        MessageViewActivity thread = openDorasThread();
        // Backing out of the chooser leaves the field as it was.
        pick(thread, R.id.addPresetButton, Activity.RESULT_CANCELED, null);
        assertEquals("", thread.messageEdittext.getText().toString());

        // This round is done by hand instead of through pick(), because the chooser activity must
        // really run and set its own result.
        click(thread, R.id.message_view_button_left);
        Button preset = dialogButton(thread, R.id.addPresetButton);
        preset.performClick();
        idle();
        // The shadow only records the startActivityForResult call; the test starts that intent
        // itself to get a working chooser.
        ShadowActivity.IntentForResult asked = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(PresetMessageActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity chooser = start(asked.intent);
        RecyclerView presets = chooser.findViewById(R.id.recyclerView);
        // At least three presets must load before rows are laid out.
        waitUntil(() -> presets.getAdapter().getItemCount() >= 3);
        // A RecyclerView creates child views only during layout, so it is measured and laid out at
        // a fixed size first.
        layout(presets);
        // first ends as the last child showing the text; it stays null if none does, and the click
        // below then throws NullPointerException.
        View first = null;
        for (int i = 0; i < presets.getChildCount(); i++) {
            List<String> rowTexts = new ArrayList<>();
            collectAll(presets.getChildAt(i), rowTexts);
            if (rowTexts.contains("See you at your next appointment.")) {
                first = presets.getChildAt(i);
            }
        }
        first.performClick();
        // Tapping a preset finishes the chooser with a result.
        assertTrue(chooser.isFinishing());
        // Robolectric does not pass results between activities, so the chooser's result code and
        // intent are handed to the thread by hand.
        shadowOf(thread).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertEquals("See you at your next appointment.", thread.messageEdittext.getText().toString());
        click(thread, R.id.message_view_button_right);
        waitUntil(() -> shown(thread).contains("See you at your next appointment."));
        assertEquals("", thread.messageEdittext.getText().toString());
    }

    private static void layout(View v) {
        // Exact specs of 480 by 1600 px, tall enough for several preset rows to be created.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    /** A button of the attachment options sheet the screen shows. */
    private Button dialogButton(MessageViewActivity thread, int id) {
        // Runs pending work so the sheet fragment, shown by the left button, is added before it is
        // looked up.
        idle();
        // The sheet is found by its fragment tag; a wrong tag gives null and a
        // NullPointerException on the next line.
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment)
                thread.getSupportFragmentManager().findFragmentByTag("imageOrVideoOptionFragment");
        // Looks in the sheet's dialog when it has one, otherwise in the fragment's own view.
        return sheet.getDialog() != null ? sheet.getDialog().findViewById(id) : sheet.getView().findViewById(id);
    }

    /** The device's media store as a gallery or file picker hands out its items: content Uris with a file path behind. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Maps each handed-out Uri string to its file; only Uris made by add() resolve in query
         * and openFile.
         */
        static final Map<String, File> FILES = new HashMap<>();

        static Uri add(String collection, File file) {
            // The id is the map size plus one whatever the collection: the first file added ends
            // in media/1, the second in media/2.
            Uri uri = Uri.parse("content://media/external/" + collection + "/media/" + (FILES.size() + 1));
            FILES.put(uri.toString(), file);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File f = FILES.get(uri.toString());
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            c.addRow(new Object[]{f.getAbsolutePath(), f.getName()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the mapped file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(FILES.get(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * insert returns null and delete and update report zero rows; the tests only ever read
         * from this provider.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Debian's ffmpeg makes a short test clip (a test pattern video, a tone). */
    private static File ffmpeg(File out, String... input) throws Exception {
        // -y overwrites an existing output file and -loglevel error keeps the log to errors only.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(List.of(input));
        // The output path goes last, after the caller's input and encoding options.
        cmd.add(out.getAbsolutePath());
        // Creates the output's parent folders, such as the app's media folder the voice-note test
        // writes into.
        out.getParentFile().mkdirs();
        // stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full pipe; a nonzero exit fails with the log as the message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    private File pdf(String name) throws Exception {
        // A one-page PDF written by hand: catalog, page tree, one page, a content stream drawing a
        // line of text, and a standard font.
        String body = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length 44>>stream\nBT /F1 12 Tf 20 50 Td (Exercise plan) Tj ET\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        // Written into the app's cache folder under the given name, replacing any earlier file of
        // that name.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), body.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** The stored media of a message of Dora's episode, as the backend serves it. */
    private static byte[] mediaOnServer(String name) throws Exception {
        // Signs in the same way as api(), taking the first "id" value of the session body.
        String sid = call("POST", "/sessions?contextType=clinic", "{\"username\":\"therapist31@example.com\",\"password\":\"Passw0rd!\"}", null)
                .replaceAll("(?s)^.*?\"id\":\"([^\"]+)\".*$", "$1");
        // Media is fetched at messages/name/media/name, using the one name as both message id and
        // media id, the way patientSends uploads them.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServerApplication.server.baseUrl()
                + "/" + StubServer.SUFFIX + "/clinics/clinic-1/episodes/ep-31/messages/" + name + "/media/" + name).openConnection();
        c.setRequestProperty("Authorization", sid);
        // Only a 200 is accepted; the body comes back as raw bytes for exact comparison.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for the screen to list a new message of the therapist's that matches. */
    private Message sentBy(MessageViewActivity thread, Set<String> before, Predicate<Message> kind) {
        // A message counts when its id was not in before, it is not from the patient and kind
        // accepts it; the first such in list order is returned.
        Message[] found = new Message[1];
        waitUntil(() -> {
            for (Message m : thread.messageArrayList) {
                if (!before.contains(m.getMessageId()) && !m.isFromPatient() && kind.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Set<String> ids(MessageViewActivity thread) {
        // A snapshot of the current message ids, taken before an action so sentBy can tell the new
        // message apart.
        Set<String> out = new HashSet<>();
        thread.messageArrayList.forEach(m -> out.add(m.getMessageId()));
        return out;
    }

    /** The attachment sheet's button is tapped and the picker it asks for answers with this result. */
    private Intent pick(MessageViewActivity thread, int button, int resultCode, Intent result) {
        // Opens the attachment sheet with the left button, taps the given button, then answers the
        // recorded for-result request with the given code and data.
        click(thread, R.id.message_view_button_left);
        dialogButton(thread, button).performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(thread).getNextStartedActivityForResult();
        // asked is null if the button started nothing for a result, and this line then throws
        // NullPointerException.
        shadowOf(thread).receiveResult(asked.intent, resultCode, result);
        idle();
        // The request intent is returned so callers can check its action.
        return asked.intent;
    }

    private void touch(View v, int action) {
        // Each call sends one event with fresh time stamps at (5,5); DOWN and UP are separate
        // calls so the test can act between them.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
        idle();
    }

    @Test
    public void sendPhotoVideoVoiceNoteAndPdf() throws Exception {
        // Registers DeviceMedia under the media authority, so the content Uris from add() resolve
        // during this test.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // Every media source reports a 1000 ms duration, which the voice note's length display
        // reads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MessageViewActivity thread = openDorasThread();

        // A landscape photo from the gallery goes up as a 640 px wide PNG.
        Set<String> before = ids(thread);
        // An 800 by 600 PNG; the checks below expect 640 wide and 600 * 640 / 800 = 480 high, the
        // aspect ratio kept.
        Intent asked = pick(thread, R.id.selectImageButton, Activity.RESULT_OK,
                new Intent().setData(DeviceMedia.add("images", png(800, 600))));
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        Message photo = sentBy(thread, before, m -> m.getImages() != null);
        byte[] png = mediaOnServer(photo.getImages()[0]);
        Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, uploaded.getWidth());
        // A delta of 2 allows for rounding of the scaled height.
        assertEquals(480, uploaded.getHeight(), 2);

        // A video from the gallery, compressed through ffmpeg, goes up as MP4.
        before = ids(thread);
        // A one-second 320 by 240 test pattern at 10 frames per second, in yuv420p.
        File clip = ffmpeg(new File(app.getCacheDir(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10", "-pix_fmt", "yuv420p");
        pick(thread, R.id.selectVideoButton, Activity.RESULT_OK, new Intent().setData(DeviceMedia.add("video", clip)));
        Message video = sentBy(thread, before, m -> m.getVideo() != null);
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this checks the upload is an MP4
        // container.
        assertEquals("ftyp", new String(mediaOnServer(video.getVideo()[0]), 4, 4, StandardCharsets.US_ASCII));

        // A voice note: hold the microphone (the recorder writes its WAV), release, play length shows, send.
        before = ids(thread);
        // Holding the right button starts recording; ffmpeg then writes the WAV where the recorder
        // writes, so the uploaded bytes are known exactly. The doubled slash resolves as a single
        // separator.
        touch(thread.rightButton, MotionEvent.ACTION_DOWN);
        File wav = ffmpeg(new File(thread.getFilesDir() + "//IHH/Therapist/Media/messageAudio.wav"),
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1");
        touch(thread.rightButton, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, thread.messengerAudioControls.getVisibility());
        // The 1000 ms from the media info shows as 0:1, minutes and seconds with no padding.
        assertEquals("0:1", thread.audioLengthTextView.getText().toString());
        click(thread, R.id.audio_record_send);
        Message voice = sentBy(thread, before, m -> m.getAudio() != null);
        // The server must hold the WAV's exact bytes.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), mediaOnServer(voice.getAudio()[0]));

        // A PDF (the clinic has the PDF-messages flag): pick, preview, confirm; its name is the text.
        before = ids(thread);
        File plan = pdf("exercise-plan.pdf");
        // A file Uri this time, not a DeviceMedia one, and the request must use ACTION_GET_CONTENT
        // rather than ACTION_PICK.
        asked = pick(thread, R.id.selectPdfButton, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // Picking a PDF starts a chooser to preview it; cancelling that preview leads to the
        // confirmation dialog.
        ShadowActivity.IntentForResult preview = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, preview.intent.getAction());
        shadowOf(thread).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(thread.getString(R.string.save_pdf_confirmation), shadowOf(confirm).getMessage().toString());
        // The positive button confirms and sends; the file name becomes the message text.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Message sentPdf = sentBy(thread, before, m -> m.getPdf() != null);
        assertEquals("exercise-plan.pdf", sentPdf.getText());
        assertArrayEquals(Files.readAllBytes(plan.toPath()), mediaOnServer(sentPdf.getPdf()[0]));
    }

    @Test
    public void cancelledPickerAndDeclinedPdfSendNothing() throws Exception {
        MessageViewActivity thread = openDorasThread();
        Set<String> before = ids(thread);
        // A cancelled image pick with no data must add nothing.
        pick(thread, R.id.selectImageButton, Activity.RESULT_CANCELED, null);
        pick(thread, R.id.selectPdfButton, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf("declined-plan.pdf"))));
        ShadowActivity.IntentForResult preview = shadowOf(thread).getNextStartedActivityForResult();
        shadowOf(thread).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        idle();
        // Declining the confirmation after the preview must not send the PDF.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Equal id sets mean no message was added by either path.
        assertEquals(before, ids(thread));
        assertFalse(api("GET", "/clinics/clinic-1/episodes/ep-31/messages?limit=1000", null).contains("declined-plan.pdf"));
    }

    /** The patient's app sends one attachment to Dora's thread: upload URL, upload, then the message. */
    private static String patientSends(String kind, String contentType, byte[] bytes, String text) throws Exception {
        // One random guid serves as both message id and media id. The steps run in order: ask for
        // an upload URL, PUT the bytes to it, then post the message listing the guid under kind.
        String guid = UUID.randomUUID().toString();
        // The greedy .* keeps the last "uploadUrl" value in the body; {"uploadUrl":"u1"} gives u1.
        String upload = api("POST", "/clinics/clinic-1/episodes/ep-31/messages/" + guid + "/media/" + guid + "?contentType=" + contentType, "{}")
                .replaceAll("(?s)^.*\"uploadUrl\":\"([^\"]+)\".*$", "$1");
        HttpURLConnection put = (HttpURLConnection) new URL(upload).openConnection();
        // For an HTTPS upload URL, host-name checking is turned off for this connection.
        if (put instanceof HttpsURLConnection) {
            ((HttpsURLConnection) put).setHostnameVerifier((host, session) -> true);
        }
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", contentType);
        try (OutputStream o = put.getOutputStream()) {
            o.write(bytes);
        }
        // The PUT must answer 200 before the message is posted.
        assertEquals(200, put.getResponseCode());
        // text and kind are spliced into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        api("POST", "/clinics/clinic-1/episodes/ep-31/messages", "{\"id\":\"" + guid + "\",\"fromPatient\":true,\"patientSender\":{\"id\":\"pat-31\"},"
                + "\"text\":\"" + text + "\",\"" + kind + "\":[\"" + guid + "\"]}");
        return guid;
    }

    private byte[] downloaded(String name) throws Exception {
        // Reads a file the app saved under its files folder, in IHH/Therapist/Media.
        return Files.readAllBytes(new File(app.getFilesDir() + "/IHH/Therapist/Media/" + name).toPath());
    }

    @Test
    public void openEachKindOfAttachment() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] photo = Files.readAllBytes(png(300, 200).toPath());
        byte[] clip = Files.readAllBytes(ffmpeg(new File(app.getCacheDir(), "d7.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p").toPath());
        byte[] voice = Files.readAllBytes(ffmpeg(new File(app.getCacheDir(), "d7.wav"), "-f", "lavfi", "-i", "sine=frequency=330:duration=1").toPath());
        byte[] plan = Files.readAllBytes(pdf("my-notes.pdf").toPath());
        // Four patient messages of different kinds, each text unique so threadRow can find its
        // row.
        patientSends("images", "image/png", photo, "Photo of my ankle (D7)");
        String videoId = patientSends("video", "video/mp4", clip, "Video of my walk (D7)");
        String voiceId = patientSends("audio", "audio/x-wav", voice, "Voice note (D7)");
        String pdfId = patientSends("pdf", "application/pdf", plan, "my-notes.pdf");
        // The device has an app for PDFs.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View"));
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View"), pdfs);

        MessageViewActivity thread = openDorasThread();

        threadRow(thread, "Photo of my ankle (D7)").findViewById(R.id.listview_row_imageview).performClick();
        Intent image = nextStarted(thread, ViewImageActivity.class);
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        Activity imageScreen = start(image);
        ImageView enlarged = imageScreen.findViewById(R.id.enlargedImageView);
        // The enlarged image is awaited until its bitmap is the 300 px width of the uploaded PNG.
        waitUntil(() -> enlarged.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) enlarged.getDrawable()).getBitmap().getWidth() == 300);

        threadRow(thread, "Video of my walk (D7)").findViewById(R.id.listview_row_videoview).performClick();
        Intent video = nextStarted(thread, ViewVideoActivity.class);
        assertEquals(videoId, video.getStringExtra("messageId"));
        Activity videoScreen = start(video);
        VideoView player = videoScreen.findViewById(R.id.videoPlayerView);
        waitUntil(() -> shadowOf(player).getVideoURIString() != null);
        // The player plays the local copy saved as Video plus message id plus .mp4, whose bytes
        // must equal the upload.
        assertTrue(shadowOf(player).getVideoURIString().endsWith("Video" + videoId + ".mp4"));
        assertArrayEquals(clip, downloaded("Video" + videoId + ".mp4"));

        threadRow(thread, "Voice note (D7)").findViewById(R.id.listview_row_audioview).performClick();
        Intent audio = nextStarted(thread, AudioActivity.class);
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        Activity audioScreen = start(audio);
        // The audio screen is done loading when its loading indicator is no longer visible.
        waitUntil(() -> audioScreen.findViewById(R.id.msg_audio_loading_indicator_container).getVisibility() != View.VISIBLE);
        // The voice note is stored as Audio plus message id plus .mp3, with the exact uploaded
        // bytes.
        assertArrayEquals(voice, downloaded("Audio" + voiceId + ".mp3"));

        threadRow(thread, "my-notes.pdf").findViewById(R.id.listview_row_pdf_button).performClick();
        // A chooser intent has no component, so it is matched by action.
        Intent chooser = nextStarted(thread, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the chooser wraps carries the PDF's type and a content Uri of the authority
        // checked below.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("com.talsadex.alignessentials.provider", view.getData().getAuthority());
        // Reading through the content resolver must return the uploaded PDF bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(plan, in.readAllBytes());
        }
        assertArrayEquals(plan, downloaded("PDF" + pdfId + ".pdf"));
    }

    /** The volume button, tapped while the video still loads, mutes it once the player is ready. */
    @Test
    public void muteBeforeTheVideoIsReady() throws Exception {
        File clip = ffmpeg(new File(app.getCacheDir(), "mute.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p");
        patientSends("video", "video/mp4", Files.readAllBytes(clip.toPath()), "Video to mute (D7)");
        MessageViewActivity thread = openDorasThread();
        threadRow(thread, "Video to mute (D7)").findViewById(R.id.listview_row_videoview).performClick();
        Activity videoScreen = start(nextStarted(thread, ViewVideoActivity.class));
        // The volume button is tapped before the player has been prepared.
        click(videoScreen, R.id.volumeButton);
        // The test makes its own MediaPlayer at full volume and passes it to the video view's
        // prepared listener, as the view does once the video loads.
        MediaPlayer player = new MediaPlayer();
        player.setVolume(1f, 1f); // a new player plays at full volume
        shadowOf((VideoView) videoScreen.findViewById(R.id.videoPlayerView)).getOnPreparedListener().onPrepared(player);
        // Left volume 0 means the earlier tap took effect when the player became ready.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void pdfWithoutAPdfAppOpensTheWebViewer() throws Exception {
        String pdfId = patientSends("pdf", "application/pdf", Files.readAllBytes(pdf("no-app.pdf").toPath()), "no-app.pdf");
        MessageViewActivity thread = openDorasThread();
        threadRow(thread, "no-app.pdf").findViewById(R.id.listview_row_pdf_button).performClick();
        // No app handles PDFs here, so the intent is matched by ACTION_VIEW, not by chooser.
        Intent browser = nextStarted(thread, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The Uri opens an embedded web document viewer and carries the media's server path for
        // this message.
        assertTrue(browser.getDataString().startsWith("https://drive.google.com/viewerng/viewer?embedded=true&url="));
        assertTrue(browser.getDataString().contains("/messages/" + pdfId + "/media/" + pdfId));
    }

    @Test
    public void tickMarksOneMessageUnreadThenReadAgain() throws Exception {
        MessageViewActivity thread = openDorasThread();
        // msg-36 starts out read in the local repository.
        assertTrue(MessageRepository.getMessage("msg-36").isRead());
        // A tap on the row's tick marks it unread, locally first and then on the server.
        threadRow(thread, "I walked to the shop without pain.").findViewById(R.id.message_tick).performClick();
        waitUntil(() -> !MessageRepository.getMessage("msg-36").isRead());
        assertTrue(unreadOnServer().contains("\"msg-36\""));

        // A second tap on a freshly built row marks it read again.
        threadRow(thread, "I walked to the shop without pain.").findViewById(R.id.message_tick).performClick();
        waitUntil(() -> MessageRepository.getMessage("msg-36").isRead());
        assertFalse(unreadOnServer().contains("\"msg-36\""));
    }

    /** The texts of the messages the thread screen lists. */
    static List<String> shown(MessageViewActivity thread) {
        // Texts of messageArrayList in list order: the thread's data, not what its views display.
        List<String> out = new ArrayList<>();
        for (Message m : thread.messageArrayList) {
            out.add(m.getText());
        }
        return out;
    }

    /** Every text shown in the activity's views. */
    static List<String> texts(Activity activity) {
        // Starts from the window's decor view, so every view in the activity is walked.
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only views whose whole ancestor chain is visible count, so hidden texts are left out.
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
