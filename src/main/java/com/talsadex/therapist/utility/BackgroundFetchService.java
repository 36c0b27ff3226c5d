package com.talsadex.therapist.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.BackgroundFetchManager;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.ui.fragment.PatientsFragment;

import java.util.List;

/**
 * Refreshes episodes, then unread messages, schedules itself again one hour later, and stops.
 */
public class BackgroundFetchService extends Service {

    private AlarmManager alarm;
    private PendingIntent alarmIntent;

    public BackgroundFetchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a foreground service needs a notification on a channel. Older versions
        // accept a bare Notification.
        if (Build.VERSION.SDK_INT >= 26) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int result = super.onStartCommand(intent, flags, startId);

        // Clears the flag so that setNextAlarm schedules a new alarm after this run.
        BackgroundFetchManager.getSharedInstance().setAlarmStatus(false);

        // With no valid session no alarm is set, so the hourly cycle ends until the service is
        // started again.
        if (UserSessionManager.getSharedUserSessionManager().isSessionValid()) {

            fetchEpisodes();

        } else {

            BackgroundFetchManager.getSharedInstance().setAlarmStatus(false);
            stopSelf();
        }

        return result;
    }

    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.talsadex.alignessentials";
        String channelName = "Background Service";
        // IMPORTANCE_NONE keeps the required foreground notification as quiet as possible.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("App is running in background")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    private void setNextAlarm() {

        // The shared flag keeps this at one pending alarm.
        if (!BackgroundFetchManager.getSharedInstance().getAlarmStatus()) {
            this.alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            //Let start service every hour
            Intent i = new Intent(this, BackgroundFetchService.class);
            // The same Intent with request code 0 yields the same PendingIntent, so setting it
            // again replaces the alarm instead of adding one.
            this.alarmIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

            // RTC_WAKEUP wakes the device. 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
            this.alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 60), this.alarmIntent);

            BackgroundFetchManager.getSharedInstance().setAlarmStatus(true);
        }

    }

    /**
     * Fetch Episode Records
     */
    private void fetchEpisodes() {

        // Messages are fetched whether the episode fetch succeeds or fails, so the chain always
        // reaches setNextAlarm.
        new EpisodeManager(getApplicationContext()).getEpisodesFromCloud(new ClinicManager(getApplicationContext()).getCurrentClinicId(), false, false, new PatientsFragment.EpisodeFetchListener() {

            @Override
            public void onComplete(List<Episode> episodes) {
                fetchNewMessages();
            }

            @Override
            public void onError(AppError error) {
                fetchNewMessages();
            }
        });
    }


    /**
     * Fetch New Messages
     */
    private void fetchNewMessages() {

        MessageManager.getSharedInstance().getUnreadMessagesFromCloud(new ClinicManager(getApplicationContext()).getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId(), new MessageManager.MessageFetchListener() {

            @Override
            public void onComplete(List<Message> messages) {

                // The alarm is set before stopSelf in both outcomes so the cycle continues.
                setNextAlarm();
                BackgroundFetchService.this.stopSelf();
            }

            @Override
            public void onError(AppError error) {

                setNextAlarm();
                BackgroundFetchService.this.stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 26) {
            // true also removes the foreground notification.
            stopForeground(true);
        }
    }
}
