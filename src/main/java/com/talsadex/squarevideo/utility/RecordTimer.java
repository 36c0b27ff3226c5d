package com.talsadex.squarevideo.utility;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts recorded time for the capture screen and reports it as "mm:ss" on every tick, from a
 * timer thread. Stopping keeps the count, so a paused take resumes where it stopped; a new
 * recording uses a new RecordTimer.
 */
public class RecordTimer {

    private final TickListener tickListener;
    private Timer timer;
    private long elapsedTime;

    public RecordTimer(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    /**
     * Reports the current count at once, then every repeatInterval ms.
     */
    public void startTimer(final int repeatInterval) {
        stopTimer();
        timer = new Timer("recordTimer");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long seconds = elapsedTime / 1000;
                tickListener.onTick(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                elapsedTime += repeatInterval;
            }
        }, 0, repeatInterval);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface TickListener {
        /**
         * @param time recorded time as "mm:ss"
         */
        void onTick(String time);
    }
}
