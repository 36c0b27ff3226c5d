package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.ui.fragment.WizardVideoFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** G1–G7: the exercise wizard, from the Exercises tab's "create new". */
public class WizardJobsTest extends JobTest {

    private HomeActivity home;

    private WizardActivity openWizard() throws Exception {
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        home = (HomeActivity) start(nextStarted(login));
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(2).select();
        idle();
        click(home, R.id.header_create_new);
        return (WizardActivity) start(nextStarted(home));
    }

    private Intent pickedFrom(Activity from) {
        return nextStarted(from);
    }

    /** Taps the chooser row of an episode (by its description); the chooser returns it. */
    private Intent chooseEpisode(Activity chooser, String description) {
        ListView list = chooser.findViewById(R.id.private_exercise_listView);
        waitUntil(() -> rows(list).contains(description));
        int row = rows(list).indexOf(description);
        list.getAdapter().getView(row, null, list).findViewById(R.id.homepatients_relativelayout).performClick();
        assertTrue(chooser.isFinishing());
        return shadowOf(chooser).getResultIntent();
    }

    static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((Episode) list.getAdapter().getItem(i)).getDescription());
        }
        return shown;
    }

    @Test
    public void nameTypeAndPrivatePatient() throws Exception {
        WizardActivity wizard = openWizard();
        Button videoActivity = wizard.findViewById(R.id.wizard_name_button_activity_video);
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Ab"); // too short
        type(wizard, R.id.wizard_name_edittext_exerciseDescription, "Hold the aligner chewie");
        assertFalse(videoActivity.isEnabled());
        type(wizard, R.id.wizard_name_edittext_exerciseName, "Chewie bites");
        assertTrue(videoActivity.isEnabled());

        click(wizard, R.id.wizard_name_switch_private);
        Intent chooserIntent = nextStarted(wizard);
        Activity chooser = start(chooserIntent);
        shadowOf(wizard).receiveResult(chooserIntent, Activity.RESULT_OK, chooseEpisode(chooser, "Right wrist fracture"));
        idle();
        String name = ((TextView) wizard.findViewById(R.id.wizard_name_edittext_exerciseName)).getText().toString();
        assertTrue(name, name.startsWith("Dora Fisk - ("));
        assertEquals("Private activity for Dora Fisk",
                ((TextView) wizard.findViewById(R.id.wizard_name_edittext_exerciseDescription)).getText().toString());

        videoActivity.performClick();
        waitUntil(() -> wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_frame_container) instanceof WizardVideoFragment);
    }
}
