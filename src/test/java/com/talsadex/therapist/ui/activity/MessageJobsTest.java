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
import com.talsadex.therapist.model.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** D1–D8: the New Messages tab and an episode's message threads, signed in as the seeded therapist11. */
public class MessageJobsTest extends JobTest {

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
