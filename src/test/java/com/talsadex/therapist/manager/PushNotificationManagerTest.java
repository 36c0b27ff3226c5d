/*
 * Checks that setupNotificationNavigation turns each action string in the extras into one callback
 * with the matching IntentType. The callback must pass episodeId, exerciseId and additionalData
 * through unchanged and report fromPush as false. An unknown or missing action must produce no
 * callback.
 */
package com.talsadex.therapist.manager;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {

    private final List<Object[]> targets = new ArrayList<>();
    /**
     * Records each callback's arguments in call order, so a test can count and inspect them.
     */
    private final PushNotificationManager.NotificationTargetListener listener =
            (type, episodeId, exerciseId, additionalData, fromPush) -> targets.add(new Object[]{type, episodeId, exerciseId, additionalData, fromPush});

    private void navigate(String action) {
        Bundle extras = new Bundle();
        // Only the action uses the key from NotificationKey; the other three extras use literal
        // keys.
        extras.putString(PushNotificationManager.NotificationKey.KEY.getKeyAction(), action);
        extras.putString("episodeId", "ep-1");
        extras.putString("exerciseId", "ex-2");
        extras.putString("additionalData", "https://example.org/info");
        PushNotificationManager.getSharedInstance().setupNotificationNavigation(RuntimeEnvironment.getApplication(), extras, listener);
    }

    @Test
    public void extrasAreMappedToTheirTarget() {
        String[][] cases = {{"messages", "MESSAGES"}, {"metrics", "METRICS"}, {"episodes", "EPISODES"},
                {"therapist_messages", "THERAPIST_MESSAGES"}, {"exercises", "EXERCISES"}, {"exercise_detail", "EXERCISE_DETAIL"},
                {"resource", "PLAIN_RESOURCE_MATERIAL"}, {"external", "URL"}, {"html_content", "HTML_CONTENT"}, {"alerts", "ALERTS"}};
        for (String[] c : cases) {
            // Cleared for each case so the size check counts only this action's callbacks.
            targets.clear();
            navigate(c[0]);
            assertEquals(c[0], 1, targets.size());
            Object[] target = targets.get(0);
            // valueOf fails the test if the enum has no constant with that name.
            assertEquals(PushNotificationManager.IntentType.valueOf(c[1]), target[0]);
            assertEquals("ep-1", target[1]);
            assertEquals("ex-2", target[2]);
            assertEquals("https://example.org/info", target[3]);
            assertFalse("only HomeActivity gets push extras", (Boolean) target[4]);
        }

        targets.clear();
        navigate("unknown");
        navigate(null);
        // Both calls are checked together: neither may add a target.
        assertTrue(targets.isEmpty());
    }
}
