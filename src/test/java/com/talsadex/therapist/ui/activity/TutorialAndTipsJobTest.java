package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.manager.UsageDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tips shown once per user where their "tip shown" flags say, and the tutorial from Home's menu. */
public class TutorialAndTipsJobTest extends JobTest {

    /** The usage data (the flags) is read anew: the manager would keep an earlier test's context and its preferences. */
    @Before
    public void freshUsageData() {
        UsageDataManager.resetManager();
    }

    /** Home's all-tabs tip on the first visit, the patients tab tip on its first selection, each once. */
    @Test
    public void homeTipsShowOnceEach() throws Exception {
        ActivityController<HomeActivity> home = signIn();
        Activity tip = start(nextTip(home.get()));
        assertEquals(R.drawable.tutorial1, shadowOf(((ImageView) tip.findViewById(R.id.tips_imageview)).getBackground()).getCreatedFromResId());
        click(tip, R.id.tipsCloseButton);
        assertTrue(tip.isFinishing());

        home.pause().resume();
        idle();
        TabLayout tabs = home.get().findViewById(R.id.homeTabLayout);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        idle();
        assertEquals(1, nextTip(home.get()).getIntExtra("tipType", -1));
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        idle();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /** The episode screens' tips: statistics (tip 3) and messages (tip 4), each the first time only. */
    @Test
    public void episodeScreenTipsShowOnce() throws Exception {
        ActivityController<HomeActivity> home = signIn();
        nextTip(home.get());
        // the patient list stores the episodes in the background, as Home opens
        waitUntil(() -> new EpisodeRepository(app).getEpisode("ep-15") != null);
        Intent statistics = new Intent(app, StatisticsActivity.class).putExtra("episode_id", "ep-15");
        Activity first = start(statistics);
        assertEquals(3, nextTip(first).getIntExtra("tipType", -1));
        click(first, R.id.header_bar_patient_messages);
        Intent messages = nextStarted(first);
        Activity thread = start(messages);
        assertEquals(4, nextTip(thread).getIntExtra("tipType", -1));

        start(statistics);
        start(messages);
        assertNull(shadowOf(thread).getNextStartedActivity());
    }

    /** The tutorial from Home's menu pages through all eleven pictures. */
    @Test
    public void tutorialFromTheMenuPagesThroughTheTips() throws Exception {
        ActivityController<HomeActivity> home = signIn();
        shadowOf(home.get()).clickMenuItem(R.id.menu_home_item_tutorial);
        Intent next = nextStarted(home.get());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        Activity tutorial = start(next);
        ViewPager2 pager = tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(11, pager.getAdapter().getItemCount());
        pager.setCurrentItem(10, false);
        idle();
        assertEquals(10, pager.getCurrentItem());
        shadowOf(tutorial).clickMenuItem(android.R.id.home);
        assertTrue(tutorial.isFinishing());
    }

    // ---- helpers ----

    private ActivityController<HomeActivity> signIn() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist15@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, nextStarted(login)).setup();
        idle();
        return home;
    }

    /** The next tip the app started, passing over other screens queued before it. */
    private Intent nextTip(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(TipsActivity.class.getName()));
        return next[0];
    }
}
