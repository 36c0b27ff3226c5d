/*
 * Common base for the app's screens. It can hide the action bar, sends the user to LoginActivity
 * when the "USER_LOGGED_OUT" broadcast arrives, and, while VideoChatManager has an ongoing room,
 * shows a movable floating button that leads back to the call. onResume and onPause act as a pair:
 * they add or remove the floating button, register or unregister the local
 * "refreshVirtualVisitCall" receiver, and stop or start the application's activity transition
 * timer. A resume after the application was in the background triggers a session expiry check.
 */
package com.talsadex.therapist.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.PushNotificationManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.VersionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.ui.customview.MovableFloatingActionButton;

public class BaseActivity extends AppCompatActivity {

    protected IHHTherapistApplication myApp;
    private ActionBar bar;
    /**
     * Read in onCreate, so a subclass must set it before calling super.onCreate, as
     * ClinicPickerActivity does.
     */
    public Boolean isActionBarNotPresent = false;
    /**
     * When true, onResume never creates the floating call button and onPause skips removing it.
     */
    public Boolean hideVirtualVisitFAB = false;
    private MovableFloatingActionButton virtualCallButton;
    /**
     * Set by subclasses, as AudioActivity does.
     */
    public String screenName;
    private static final String DEBUG_TAG = "IHH_BaseActivity";
    private BroadcastReceiver virtualVisitBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, so this flag must
        // only be set on screens that have one.
        if (isActionBarNotPresent)
        {
            bar.hide();
        }

        myApp = (IHHTherapistApplication) getApplication();
        IntentFilter filter = new IntentFilter("com.talsadex.therapist.USER_LOGGED_OUT");
        // The logout receiver is registered on the context for the whole activity lifetime and
        // unregistered in onDestroy.
        registerReceiver(logoutReceiver, filter);

        PushNotificationManager.getSharedInstance().isPlayServicesAvailable(this);

        // Created once here but registered with LocalBroadcastManager only between onResume and
        // onPause, so the end-of-call toast appears only on the visible screen.
        virtualVisitBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("refreshVirtualVisitCall"))
                {
                    Toast.makeText(BaseActivity.this, getString(R.string.virtual_visit_end_message), Toast.LENGTH_LONG).show();

                    // The toast is shown on every such broadcast, but the button is removed only
                    // if no room remains and the button was created.
                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null && virtualCallButton != null)
                    {
                        virtualCallButton.removeView();
                    }
                }
            }
        };
    }

    /**
     * Initialised with the instance, so it already exists when onCreate registers it.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            redirectToLogin();
        }
    };

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new button is built on each resume while a room is ongoing; onPause removes it again.
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && !hideVirtualVisitFAB)
        {
            virtualCallButton = new MovableFloatingActionButton(this);
            virtualCallButton.addView(new MovableFloatingActionButton.OnClickListener()
            {
                @Override
                public void onClick()
                {
                    // The room and its episode id are checked again at click time because the call
                    // may have ended since the button was shown; NewVideoChatActivity needs the
                    // episode id.
                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null)
                    {
                        if (VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null)
                        {
                            Intent videoChatIntent = new Intent(BaseActivity.this, NewVideoChatActivity.class);
                            videoChatIntent.putExtra("episode_id", VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId());
                            startActivity(videoChatIntent);
                        } else
                        {
                            removeFloatingActionBtnWithToast();
                        }
                    } else
                    {
                        removeFloatingActionBtnWithToast();
                    }
                }
            });
        } else
        {
            removeFloatingActionButton();
        }

        myApp.setCurrentActivity(this);
        IHHTherapistApplication appTherapist = (IHHTherapistApplication) this.getApplication();
        // A session expiry check runs only when the application's wasInBackground flag is set, and
        // before the transition timer is stopped.
        if (appTherapist.wasInBackground)
        {
            resumedFromBackground();
        }
        // Paired with startActivityTransitionTimer in onPause.
        appTherapist.stopActivityTransitionTimer();

        VersionManager.getInstance().checkVersion();

        PushNotificationManager.getSharedInstance().isPlayServicesAvailable(this);

        // Unregistered in onPause, keeping registrations balanced across repeated resume and pause
        // cycles.
        LocalBroadcastManager.getInstance(this).registerReceiver(virtualVisitBroadcastReceiver, new IntentFilter("refreshVirtualVisitCall"));
    }

    public void removeFloatingActionButton()
    {
        if (virtualCallButton != null)
        {
            virtualCallButton.removeView();
        }
    }

    /**
     * The disconnect toast is shown only when a button existed to remove.
     */
    public void removeFloatingActionBtnWithToast()
    {
        if (virtualCallButton != null)
        {
            virtualCallButton.removeView();
            Toast.makeText(this, getString(R.string.virtual_visit_call_disconnected_message), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && virtualCallButton != null && !hideVirtualVisitFAB)
        {
            virtualCallButton.removeView();
        }

        ((IHHTherapistApplication) this.getApplication()).startActivityTransitionTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(virtualVisitBroadcastReceiver);
    }

    private void redirectToLogin()
    {
        Intent logoutIntent = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a LoginActivity already in the task is reused and the
        // activities above it are cleared; finish() also closes this one.
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(logoutIntent);
        finish();
    }

    private void resumedFromBackground()
    {
        Log.d(DEBUG_TAG, "App resumed from background.....");
        UserSessionManager.getSharedUserSessionManager().performSessionExpiryCheck();
    }

    private Boolean shouldShowChatIcon()
    {
        // False for the video chat, tutorial and tips screens, true for every other subclass.
        return !(this instanceof NewVideoChatActivity) && !(this instanceof TutorialActivity) && !(this instanceof TipsActivity);
    }
}
