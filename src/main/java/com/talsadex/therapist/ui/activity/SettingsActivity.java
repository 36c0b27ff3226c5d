/*
 * Shows the user's settings in a sectioned list and applies each change the list adapter reports
 * through settingsChangeInterface. The adapter is built in onCreate and refilled from
 * UserAppSettingsManager on every onResume, so values changed elsewhere appear when the screen
 * returns. A change at position 0 signs the user out, first asking for confirmation and tearing
 * down the video room when one is ongoing and may run in the background. signOut shows the shared
 * progress dialog until UserSessionManager reports the logout finished.
 */
package com.talsadex.therapist.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UserAppSettingsManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.SettingItem;
import com.talsadex.therapist.ui.adapters.SettingsListAdapter;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;

import java.util.ArrayList;

/**
 * Represents the Activity that shows the user settings and allows the user to Sign out of the app.
 */
public class SettingsActivity extends BaseActivity {

    private ProgressDialog progressDialog;
    private SettingsListAdapter settingsListAdapter;
    /**
     * Called by the adapter with the row position and its new value, where 1 means on for the
     * toggles. Position 2 and any other unlisted position are ignored.
     */
    private SettingsListAdapter.SettingsChangeInterface settingsChangeInterface = new SettingsListAdapter.SettingsChangeInterface() {
        @Override
        public void settingsChanged(int position, int newValue) {

            switch (position) {
                case 0: {
                    // Confirmation is asked only when a room is ongoing and background calls are
                    // enabled; otherwise any ongoing room is ended at once and sign-out proceeds
                    // without asking.
                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && VideoChatManager.getSharedInstance().isVirtualCallInBackgroundEnable()) {
                        Common.customAlertDialog(SettingsActivity.this, getString(R.string.virtual_visit_ongoing_logout_title),
                                getString(R.string.virtual_visit_ongoing_logout_message),
                                "Sign out", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog.show();
                                        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                                            // The room is checked again inside the dialog callback
                                            // because the dialog is answered later; the cancel
                                            // status is recorded before disconnecting.
                                            VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);
                                            VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                        }
                                        dialog.dismiss();
                                        // When both a server room and its episode id are known,
                                        // the room is deleted on the server first; the local
                                        // disconnect, floating button removal and sign-out wait
                                        // for that call's completion, whatever error it reports.
                                        if (VideoChatManager.getSharedInstance().getRTCRoom() != null
                                                && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                            VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                                @Override
                                                public void onComplete(AppError appError) {
                                                    progressDialog.dismiss();
                                                    VideoChatManager.getSharedInstance().roomDisconnect();

                                                    removeFloatingActionButton();

                                                    // signOut shows the progress dialog again, so it
                                                    // stays up until the logout listener fires.
                                                    signOut();
                                                }
                                            });
                                        } else {
                                            dialog.dismiss();
                                            progressDialog.dismiss();
                                            signOut();
                                        }
                                    }
                                }, "Cancel", null, null, null, false).show();

                    } else {
                        VideoChatManager.getSharedInstance().endOngoingRoom();
                        signOut();
                    }

                    break;
                }

                case 1: {
                    UserAppSettingsManager.getSharedInstance().setFastPrivateWizard(newValue == 1);
                    break;
                }
                case 3: {
                    // Raises the global patient-list refresh flag before storing the new
                    // hide-paper-only choice.
                    Constants.SHOULD_REFRESH_PATIENT_LIST =true;
                    UserAppSettingsManager.getSharedInstance().setHidePaperOnlyPatients(newValue == 1);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SectionHeaderListView listView = this.findViewById(R.id.list_settings);
        ArrayList<SettingItem> settingItems = UserAppSettingsManager.getSharedInstance().getSettings(this);

        this.settingsListAdapter = new SettingsListAdapter(this, settingItems, this.settingsChangeInterface);
        listView.setAdapter(this.settingsListAdapter);

        // Created after the adapter, which works because the callbacks that use the dialog only
        // run from later user input.
        this.progressDialog = CustomProgressDialog.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<SettingItem> settingItems = UserAppSettingsManager.getSharedInstance().getSettings(this);

        // Replaces the adapter's items with the list the manager returns now, so values changed
        // while the screen was hidden are shown.
        this.settingsListAdapter.setSettingItemList(settingItems);
        this.settingsListAdapter.notifyDataSetChanged();
    }

    public void signOut() {
        this.progressDialog.show();
        // The false argument is passed through to UserSessionManager; the listener only dismisses
        // the progress dialog.
        UserSessionManager.getSharedUserSessionManager().logoutUser(false, new UserSessionManager.LogoutListener() {
            @Override
            public void onSignOut() {
                progressDialog.dismiss();
            }
        });
    }

    // MENU

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
