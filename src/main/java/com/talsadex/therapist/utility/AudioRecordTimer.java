/*
 * Counts recording time on a background java.util.Timer and reports each tick to a listener as an
 * mm:ss or hh:mm:ss string. startTimer schedules a fixed-rate task that adds the interval to a
 * shared elapsed total and formats it. stopTimer zeroes the total and discards the Timer, and the
 * next startTimer builds a fresh one because a cancelled Timer cannot be scheduled again.
 */
package com.talsadex.therapist.utility;

import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordTimer {

    private static final String TIMER_NAME = "audioTimer";

    private Timer timer = new Timer(TIMER_NAME);
    private TickListener tickListener;
    private long elapsedTime;
    /**
     * Set by stopTimer so that startTimer knows the old Timer is cancelled and must be replaced.
     */
    private boolean timerCancelled;
    private TimeFormatter timeFormatter;

    public AudioRecordTimer(TickListener tickListener) {
        this.tickListener = tickListener;
        timeFormatter = new TimeFormatter();
    }

    public void startTimer(final long repeatInterval) {
        if (timerCancelled) {
            timer = new Timer(TIMER_NAME);
        }

        // The first run is immediate (delay 0) and already adds one interval, so with 1000 ms
        // ticks the listener sees 00:01, 00:02 and so on, called on the Timer's own thread rather
        // than the caller's.
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                elapsedTime = elapsedTime + repeatInterval;
                if (tickListener != null) {
                    tickListener.onTick(timeFormatter.formatTime(elapsedTime));
                }
            }
        }, 0, repeatInterval);
    }

    public void stopTimer() {
        elapsedTime = 0;
        timerCancelled = true;
        timer.cancel();
        timer.purge();
        timer = null;
    }


    public interface TickListener {

        /**
         * Triggered when the timer ticks
         *
         * @param formattedTime formatted timer value.
         */
        void onTick(String formattedTime);
    }

    private static class TimeFormatter {

        private static final String COLON = ":";

        private StringBuilder builder = new StringBuilder();

        /**
         * Hours appear only when non-zero. 65000 ms gives 65 s, 1 min and 0 h, so "01:05"; 3725000
         * ms gives 3725 s, 62 min and 1 h, so "01:02:05" once minutes and seconds are taken modulo
         * 60.
         */
        public String formatTime(long milliSeconds) {

            // Reset the StringBuilder.
            builder.setLength(0);

            long seconds = getSeconds(milliSeconds);
            long minutes = getMinutes(seconds);
            long hours = getHours(minutes);

            if (hours != 0) {
                builder.append(getFormattedHours(hours));
                builder.append(COLON);
            }

            builder.append(getFormattedMinutes(minutes));
            builder.append(COLON);
            builder.append(getFormattedSeconds(seconds));

            return builder.toString();
        }

        private long getSeconds(long milliseconds) {
            return milliseconds / 1000;
        }

        private long getMinutes(long seconds) {
            return seconds / 60;
        }

        private long getHours(long minutes) {
            return minutes / 60;
        }

        private String getFormattedSeconds(long seconds) {
            return String.format("%02d", seconds % 60);
        }

        private String getFormattedMinutes(long minutes) {
            return String.format("%02d", minutes % 60);
        }

        private String getFormattedHours(long hours) {
            return String.format("%02d", hours);
        }
    }

}
