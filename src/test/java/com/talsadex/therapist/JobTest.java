package com.talsadex.therapist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.talsadex.therapist.ui.activity.TipsActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Base of the job tests: the app as the manifest joins it, talking to the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected JobTest() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
    }

    /**
     * A test ends only when the app's background work is done: no thread of the app's is at work
     * and the main looper has nothing due, three checks in a row. The next test then starts as a
     * fresh process would, with no web call or callback of this one left to reach it. A test also
     * calls it where a screen's loads must be over before the user acts.
     */
    @After
    public void waitForBackgroundWork() {
        int[] quiet = {0};
        waitUntil(() -> (quiet[0] = !backgroundAtWork() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 3);
    }

    /**
     * True while a pool thread (web calls, database operations, uploads, tasks) or the ffmpeg
     * stand-in's thread runs; waiting threads are idle.
     */
    private static boolean backgroundAtWork() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED)
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("runWorker")
                        || frame.getClassName().startsWith(FFmpeg.class.getName())));
    }

    /** The activity the manifest names as launcher, created, started and resumed. */
    protected Activity launchLauncher() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names (as Android would, from the manifest). */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The next activity the app asked for, waiting for background calls to answer. A tip
     * (TipsActivity, shown once over a screen and closed by the user) is passed over.
     */
    protected Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && (next[0].getComponent() == null
                || !next[0].getComponent().getClassName().equals(TipsActivity.class.getName())));
        return next[0];
    }

    /** True when the app asked for no activity since the last check, tips (see nextStarted) aside. */
    protected boolean nothingStarted(Activity from) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null || !next.getComponent().getClassName().equals(TipsActivity.class.getName())) {
                return false;
            }
        }
        return true;
    }

    protected void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 20000);
    }

    /** As waitUntil, with more time: the app's background work answers slowly on a busy machine. */
    protected void waitLong(BooleanSupplier condition) {
        waitUntil(condition, 60000);
    }

    private void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs what is due on the main looper, moving its clock on so that delayed messages arrive. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A solid blue PNG of that size in the app's cache, as a photo on the device would be. */
    protected File png(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File f = new File(app.getCacheDir(), "photo-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
