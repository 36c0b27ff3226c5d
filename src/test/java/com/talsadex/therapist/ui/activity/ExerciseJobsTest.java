package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Button;
import android.view.View;
import android.content.DialogInterface;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Exercise;

import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.manager.UserSessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/** F1–F6: the exercise library, archive, view, publish, new version and prescribing. */
public class ExerciseJobsTest extends JobTest {

    private HomeActivity signIn() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        return (HomeActivity) start(nextStarted(login));
    }

    private HomeActivity exercisesTab() throws Exception {
        HomeActivity home = signIn();
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(2).select();
        idle();
        return home;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Exercise) {
                names.add(((Exercise) item).getName());
            }
        }
        return names;
    }

    /** Taps row position of the filter/sort dropdown (0 label, 1-3 filters, 4 label, 5.. sorts). */
    private void pickOption(Activity home, int position) {
        click(home, R.id.view_button_sort);
        ListView options = home.findViewById(R.id.sortExercisesListView);
        options.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void libraryFiltersSortsAndSearches() throws Exception {
        HomeActivity home = exercisesTab();
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> names(list).contains("Glute bridge") && names(list).contains("Heel slides"));
        assertFalse(names(list).contains("Wall push-up"));

        pickOption(home, 2); // My clinic: published and shared in the clinic, whoever wrote them
        waitUntil(() -> names(list).contains("Wall push-up"));
        assertTrue(names(list).contains("Glute bridge"));
        assertFalse(names(list).contains("Heel slides"));

        pickOption(home, 3); // My clinic group
        waitUntil(() -> names(list).contains("Calf raise"));
        assertFalse(names(list).contains("Wall push-up"));

        pickOption(home, 1);
        waitUntil(() -> names(list).contains("Heel slides"));
        pickOption(home, 6); // name descending
        List<String> shown = names(list);
        assertTrue(shown.indexOf("Heel slides") < shown.indexOf("Glute bridge"));

        SearchView search = home.findViewById(R.id.view_search);
        search.setQuery("br", false); // too short: list kept
        idle();
        assertTrue(names(list).contains("Heel slides"));
        search.setQuery("brid", false);
        idle();
        assertEquals(List.of("Glute bridge"), names(list));
    }

    /** Tick the rows (by name) in archive mode. */
    private void tick(ListView list, String... names) {
        for (String name : names) {
            int position = names(list).indexOf(name) + list.getHeaderViewsCount();
            View row = list.getAdapter().getView(position, null, list);
            row.findViewById(R.id.exercise_relative_layout).performClick();
        }
        idle();
    }

    /** Deletes an exercise on the server behind the app's back, as another device would. */
    private static void deleteOnServer(String exerciseId) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(LocalServerApplication.server.baseUrl() + "/"
                + StubServer.SUFFIX + "/exercises/" + exerciseId).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        assertEquals(204, c.getResponseCode());
    }

    @Test
    public void archiveDeletesTickedExercisesAndKeepsThoseTheServerRefused() throws Exception {
        HomeActivity home = exercisesTab();
        ListView list = home.findViewById(R.id.fragment_exercise_list_view);
        waitUntil(() -> names(list).contains("Toe curls") && names(list).contains("Ankle circles"));
        shadowOf(home).clickMenuItem(R.id.menu_archive);
        Button delete = home.findViewById(R.id.fragment_exercise_delete_button);
        assertFalse(delete.isEnabled()); // nothing ticked yet
        tick(list, "Toe curls", "Ankle circles");
        assertTrue(delete.isEnabled());
        deleteOnServer("ex-13-ankle");
        delete.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names(list).contains("Toe curls"));
        // the server refused Ankle circles (already gone there): it stays in the local list
        assertTrue(names(list).contains("Ankle circles"));
    }
}
