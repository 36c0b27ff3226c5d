/*
 * Runs the home screen: a tab bar swaps one of four cached fragments (patients, new messages,
 * exercise list, resources) into a single container, and associates get only the first two tabs.
 * The chosen tab is saved in UsageDataManager when a tab is selected and restored on each
 * onResume. Message and alert counts come from MessageManager, AlertManager and UsageDataManager
 * and are redrawn through one BadgeListener, which all fragments and AlertManager share.
 * Notification intents from onCreate and onNewIntent go through PushNotificationManager, which
 * calls back handleNotificationTarget to open a screen or switch tabs. A restricted session forces
 * a change-password dialog, and dismissing it without a successful re-sign-in finishes the
 * activity.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.AlertManager;
import com.talsadex.therapist.manager.BackgroundFetchManager;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.ExerciseManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.ProfileManager;
import com.talsadex.therapist.manager.PushNotificationManager;
import com.talsadex.therapist.manager.SignInManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserLoginDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.fragment.ChangePasswordFragment;
import com.talsadex.therapist.ui.fragment.ExerciseListFragment;
import com.talsadex.therapist.ui.fragment.NewMessagesFragment;
import com.talsadex.therapist.ui.fragment.PatientsFragment;
import com.talsadex.therapist.ui.fragment.ResetPasswordDialogFragment;
import com.talsadex.therapist.ui.fragment.ResourcesFragment;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.Common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements PushNotificationManager.NotificationTargetListener {

    public static final int REQUEST_CODE_EXERCISE_DESCRIPTION = 1000;

    /**
     * Created once in setupFragments and reused, so replaceFragment can skip a tab whose fragment
     * is already attached. Notification and result handlers may swap this field for a new
     * instance, after which setBadgeListeners must run again.
     */
    private PatientsFragment patientsFragment;

    private NewMessagesFragment newMessagesFragment;

    private ExerciseListFragment exerciseListFragment;

    private ResourcesFragment resourcesFragment;

    /**
     * Set when the change-password dialog is shown and cleared only after a successful re-sign-in.
     * While true, onResume does not show the dialog again and a back press finishes Home.
     */
    private boolean isChangePasswordDialogShowing;

    /**
     * Tab positions 0 to 3 stand for patients, new messages, exercise list and resources; for
     * associates only positions 0 and 1 exist.
     */
    private TabLayout tabLayout;

    /**
     * Null until onCreateOptionsMenu runs, so badge updates that arrive before then are skipped by
     * setUnreadAlertBadgeOnActionBar.
     */
    private Menu menu;

    private ClinicManager clinicManager;

    /**
     * Created once in setupViews. Its isChangePasswordSuccessful flag decides, in
     * changePasswordScreenDismissed, whether dismissing it finishes Home.
     */
    private ChangePasswordFragment changePasswordDialogFragment;

    /**
     * Shared by the password re-sign-in and the back-press room teardown; each path dismisses it
     * in its own callback.
     */
    private ProgressDialog progressDialog;

    private static final String[] PAGE_TITLES = { "PATIENTS", "NEW MESSAGES"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews has to run before setupTabs and the tab handling, because it assigns
        // tabLayout and the change-password fragment.
        setContentView(R.layout.activity_home);
        clinicManager = new ClinicManager(this);
        setupViews();
        setupActionBar();
        // The four fragment fields must exist before setBadgeListeners, which dereferences each of
        // them.
        setupFragments();
        setupTabs();
        System.out.println("onmsgreceived on create");
        // handleNotificationIntent ignores any intent whose extras lack the notification action
        // key, so a normal launch passes through unchanged.
        if (getIntent() != null) {
            handleNotificationIntent(getIntent());
        }
        // Registered after notification handling; handleNotificationTarget also rebinds the
        // listener when it finishes.
        setBadgeListeners();
        BackgroundFetchManager.getSharedInstance().startBackgroundFetchService();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restores the saved tab and puts its fragment in the container each time Home becomes
        // visible again, for example after a tips or detail screen closes.
        setLastSelectedTab();
        if (UserLoginDataManager.getSharedInstance().getSessionType() != null) {
            // A session type of "restricted", in any letter case, forces a password change. The
            // flag stops a second copy of the dialog when onResume runs while it is already up.
            if (UserLoginDataManager.getSharedInstance().getSessionType().equalsIgnoreCase("restricted") && !isChangePasswordDialogShowing) {
                showChangePasswordScreen();
            }

        }

        // Shown at most once, and only while the profile has no thumbnail.
        showProfilePictureAlert();
        if (!UsageDataManager.getSharedInstance().isHomeAllTabsTipShown()) {
            // Tip type 0 is the all-tabs tip; showTipsScreen records it as shown, so this runs on
            // the first resume only.
            showTipsScreen(0);
        }
        // The manager decides when a full fetch of today's messages is due. Unread messages are
        // requested every time, so the Messages badge shows as soon as Home opens.
        if (MessageManager.getSharedInstance().shouldFetchAllMessagesToday()) {
            // Refreshes the session first if it has expired.
            recreateLoginSessionAndFetchAllMessagesForToday();
        }
        fetchUnreadMessages();

        // Draws the alert badge from the stored count. It does nothing here on the first resume if
        // the menu has not been created yet.
        setUnreadAlertBadgeOnActionBar();
        AlertManager.getSharedInstance().getNewAlertsCount();
        // Draws the Messages tab from the stored count at once; the fetch started above redraws it
        // again through messageManagerListener.
        showMessageBadge();
    }

    @Override
    protected void onDestroy() {
        // Detaches the shared listener so AlertManager stops calling back into this activity once
        // it is destroyed.
        AlertManager.getSharedInstance().setAlertBadgeListener(null);
        super.onDestroy();
    }

    /**
     * Fetches today's messages directly when the session is still valid; otherwise it regenerates
     * the session and fetches in the completion callback.
     */
    public void recreateLoginSessionAndFetchAllMessagesForToday() {
        if (UserSessionManager.getSharedUserSessionManager().isSessionExpired()) {
            UserSessionManager.getSharedUserSessionManager().regenerateSession(new UserSessionManager.UserSessionManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    // Runs whatever the regeneration error was, so the fetch is tried even if the
                    // session could not be renewed.
                    MessageManager.getSharedInstance().fetchAllMessagesForToday();
                }
            });
        } else {
            MessageManager.getSharedInstance().fetchAllMessagesForToday();
        }
    }

    private void setBadgeListeners() {
        // One listener instance serves every fragment and AlertManager. Call this again whenever a
        // fragment field is replaced, or the new instance has no badge listener.
        patientsFragment.setBadgeListener(badgeListener);
        newMessagesFragment.setBadgeListener(badgeListener);
        exerciseListFragment.setBadgeListener(badgeListener);
        resourcesFragment.setBadgeListener(badgeListener);
        AlertManager.getSharedInstance().setAlertBadgeListener(badgeListener);
    }

    /**
     * Maps the stored tab to its position in setupTabs. Any value other than the first three maps
     * to 3 (Resources). With no stored tab, or a tab an associate does not have, Patients is
     * selected.
     */
    private void setLastSelectedTab(){
        UsageData.SelectedTab lastSelectedTab = UsageDataManager.getSharedInstance().getSelectedTab();
        int lastSelectedTabPosition = 0;
        if (lastSelectedTab != null){
            switch (lastSelectedTab){
                case PATIENTS:
                    lastSelectedTabPosition = 0;
                    break;
                case NEW_MESSAGES:
                    lastSelectedTabPosition = 1;
                    break;
                case EXERCISE_LIST:
                    lastSelectedTabPosition = 2;
                    break;
                default:
                    lastSelectedTabPosition = 3;
                    break;
            }
            if (lastSelectedTabPosition >= tabLayout.getTabCount()) {
                lastSelectedTabPosition = 0;
            }
            // select() on the tab that is already selected fires only onTabReselected, which is
            // empty. On the first resume tab 0 was selected in setupTabs before the listener
            // existed, so the explicit setCurrentTabFragment call is what places the Patients
            // fragment.
            tabLayout.getTabAt(lastSelectedTabPosition).select();
            setCurrentTabFragment(lastSelectedTabPosition);
        } else {
            tabLayout.getTabAt(0).select();
            setCurrentTabFragment(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        this.menu = menu;
        try {
            // Calls the menu implementation's hidden setOptionalIconsVisible(true) through
            // reflection so overflow items show their icons. If the menu class lacks the method,
            // the stack trace is printed and the menu shows without icons.
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.menu = menu;

        final MenuItem menuItem = menu.findItem(R.id.menu_home_item_alerts);
        // The alerts item uses a custom action view, which does not by itself route clicks to
        // onOptionsItemSelected. This listener forwards the click through performIdentifierAction
        // so it reaches the alerts case.
        View alarmNotificationView = menuItem.getActionView();
        alarmNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 menu.performIdentifierAction(menuItem.getItemId(), 0);
            }
        });

        // The menu exists only from this point, so the badge is drawn here as well as in onResume.
        setUnreadAlertBadgeOnActionBar();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility of the clinics item is decided asynchronously. The item keeps its current
        // state until the therapist fetch calls back, and also if that fetch fails.
        showOrHideClinicFromMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled id returns true; any other id falls through to the base class.
        switch (id) {
            case R.id.menu_home_item_profile:
                profileItemClicked();
                return true;
            case R.id.menu_home_item_clinics:
                showClinicsActivity();
                return true;
            case R.id.menu_home_item_media:
                showCreateMediaActivity();
                return true;
            case R.id.menu_home_item_alerts:
                alertsItemClicked();
                return true;
            case R.id.menu_home_item_settings:
                showSettingsActivity();
                return true;
            case R.id.menu_home_item_about:
                showAboutActivity();
                return true;
            case R.id.menu_home_item_tutorial:
                showTutorialActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCreateMediaActivity() {
        startActivity(new Intent(this, CreateMediaActivity.class));
    }

    private void profileItemClicked() {
        startActivity(new Intent(this, UserProfileActivity.class));
    }

    private void alertsItemClicked() {
        startActivity(new Intent(this, AlertsActivity.class));
    }

    private void showProfilePictureAlert() {
        Person person = ProfileManager.getSharedInstance().getPerson();
        // A null or empty thumbnail counts as having no profile picture.
        if (person.getThumbnail() == null || person.getThumbnail().isEmpty()) {
            boolean isProfilePictureAlertShown = UsageDataManager.getSharedInstance().isProfilePictureAlertShown();
            if (!isProfilePictureAlertShown) {
                // Stored before the dialog appears, so choosing No or dismissing the dialog still
                // stops it from coming back.
                UsageDataManager.getSharedInstance().setProfilePictureAlertShown(true);
                Common.createAlertDialog(this,
                        null,
                        getString(R.string.message_profile_picture),
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent showProfileActivityIntent = new Intent(HomeActivity.this, UserProfileActivity.class);
                                // Asks the profile screen to start on setting the profile image.
                                showProfileActivityIntent.putExtra("set_profile_image", true);
                                startActivity(showProfileActivityIntent);
                            }
                        },
                        "No",
                        null,
                        null,
                        null).show();
            }

        }
    }

    private void fetchUnreadMessages() {
        // Results arrive in messageManagerListener, which stores the count and redraws the
        // Messages badge.
        MessageManager.getSharedInstance().getUnreadMessagesFromCloud(
                clinicManager.getCurrentClinicId(),
                TherapistManager.getSharedInstance().getCurrentTherapistId(),
                messageManagerListener);
    }

    private void setUnreadAlertBadgeOnActionBar() {
        if (menu != null) {
            RelativeLayout alarmNotificationView = (RelativeLayout) menu.findItem(R.id.menu_home_item_alerts).getActionView();
            TextView alertBadgeTextView = (TextView) alarmNotificationView.findViewById(R.id.action_bar_alert_badge);
            int newAlertCount = UsageDataManager.getSharedInstance().getNewAlertCount();
            // A count above zero shows the number. Zero or less hides the badge with INVISIBLE,
            // which keeps its space in the action view.
            if (newAlertCount > 0) {
                alertBadgeTextView.setVisibility(View.VISIBLE);
                alertBadgeTextView.setText(String.valueOf(newAlertCount));
            } else {
                alertBadgeTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showChangePasswordScreen() {

        // Set before showing, so an onResume that runs while the dialog is visible does not open
        // it again.
        isChangePasswordDialogShowing = true;

        // The delegate is reattached on every show so the dialog's callbacks reach this activity.
        changePasswordDialogFragment.resetPasswordDelegate = resetPasswordDelegate;
        changePasswordDialogFragment.show(getSupportFragmentManager(), "ChangePasswordFragment");

    }

    /**
     * Receives the passwords typed into the change-password dialog and its dismissal.
     */
    ResetPasswordDialogFragment.ResetPasswordDelegate resetPasswordDelegate = new ResetPasswordDialogFragment.ResetPasswordDelegate() {
        @Override
        public void resetPassword(final String currentPassword, final String newPassword) {
            // Kept as a Context for the toasts that recreateLoginSession shows after its
            // asynchronous sign-in.
            final Context activity = HomeActivity.this;
            ProfileManager.getSharedInstance().updatePassword(currentPassword, newPassword,
                    new ProfileManager.ProfileManagerListener() {
                        @Override
                        public void onCompletion(AppError error) {

                            // Error codes 0 and 204 both count as success. The user is then signed
                            // in again with the new password before the dialog closes.
                            if (error.getErrorCode() == 0 ||
                                    error.getErrorCode() == 204) {
                                recreateLoginSession(activity, newPassword);
                            } else {
                                // Unauthorised access logs out at once. An unauthorised request
                                // shows the incorrect-password alert and logs out when it is
                                // confirmed. Code 400 shows a failure alert, and any other code
                                // shows nothing.
                                if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS) {
                                    UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);
                                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST) {
                                    Common.createAlertDialog(HomeActivity.this,
                                            getString(R.string.title_password_incorrct),
                                            getString(R.string.message_password_incorrct),
                                            "Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);
                                                }
                                            },
                                            null,
                                            null,
                                            null,
                                            null).show();
                                } else if (error.getErrorCode() == 400) {
                                    Common.createAlertDialog(HomeActivity.this,
                                            getString(R.string.title_password_failed),
                                            getString(R.string.message_password_failed),
                                            "Ok",
                                            null,
                                            null,
                                            null,
                                            null,
                                            null).show();
                                }
                            }
                        }
                    });
        }

        @Override
        public void changePasswordScreenDismissed() {
            // Leaving the dialog without a successful change finishes Home, so a restricted
            // session cannot stay on the home screen.
            if (!changePasswordDialogFragment.isChangePasswordSuccessful) {
                finish();
            }
        }
    };

    private void recreateLoginSession(final Context context, final String password) {
        progressDialog.show();
        // Signs in again with the stored username and the new password; the progress dialog stays
        // up until the callback.
        SignInManager.getSharedInstance().registerIHHTherapist(
                UserSessionManager.getSharedUserSessionManager().getUsername(),
                password,
                new SignInManager.SignInManagerListener() {
                    @Override
                    public void onCompletion(Object therapists, AppError error) {

                        progressDialog.dismiss();

                        if (error.getErrorCode() == 0) {

                            // Set before dismiss, whose onDismiss finishes Home unless the change succeeded.
                            changePasswordDialogFragment.isChangePasswordSuccessful = true;
                            changePasswordDialogFragment.dismiss();
                            // Cleared so later resumes and back presses behave normally again.
                            isChangePasswordDialogShowing = false;

                            String successString = context.getResources().getString(R.string.password_change_success);
                            Toast.makeText(context, successString, Toast.LENGTH_SHORT).show();

                            // Dismisses a second time only if the fragment is still attached.
                            if (changePasswordDialogFragment.isAdded()) {
                                changePasswordDialogFragment.dismiss();
                            }

                        } else {
                            // On failure the dialog stays open and isChangePasswordDialogShowing
                            // stays true.
                            String failureString = context.getResources().getString(R.string.password_change_failure);
                            Toast.makeText(context, failureString, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        if (isChangePasswordDialogShowing){
            // During a forced password change, back finishes Home at once and first disconnects
            // any call kept running in the background.
            if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && VideoChatManager.getSharedInstance().isVirtualCallInBackgroundEnable()){
                VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
            }
            finish();
        } else {
            // With a background call active, back asks for confirmation first. Choosing No passes
            // a null listener, so nothing happens and Home stays open.
            if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && VideoChatManager.getSharedInstance().isVirtualCallInBackgroundEnable()){
                Common.customAlertDialog(this, null, getString(R.string.virtual_visit_ongoing_message), "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.show();
                                if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null){
                                    VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                }
                                dialog.dismiss();
                                // Records that the user ended the call before the room is deleted
                                // on the server.
                                VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);
                                // The server room is deleted only when both the RTC room and its
                                // episode id are known. Home finishes in the delete callback
                                // whatever the error, otherwise it finishes right away.
                                if (VideoChatManager.getSharedInstance().getRTCRoom() != null && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null) {
                                    VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                        @Override
                                        public void onComplete(AppError error) {
                                            progressDialog.dismiss();
                                            VideoChatManager.getSharedInstance().roomDisconnect();
                                            finish();
                                        }
                                    });
                                } else {
                                    dialog.dismiss();
                                    progressDialog.dismiss();
                                    finish();
                                }
                            }
                        }, "No", null, null, null, false).show();
            } else {
                // With no background call, any ongoing room is ended before the default back
                // handling.
                VideoChatManager.getSharedInstance().endOngoingRoom();
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the clinics item unless the filtered list holds exactly one entry. For example, 1
     * subscribed entry hides it, while 0 or 3 show it. On a fetch error the listener is never
     * called.
     */
    private void shouldShowClinicsMenu(final ShouldShowClinicsListener shouldShowClinicsListener) {

        TherapistManager.getSharedInstance().getTherapists(
                new TherapistManager.TherapistFetchListener() {

                    @Override
                    public void onComplete(List<Therapist> therapistList) {

                        List<Therapist> subscribedTherapistList = clinicManager.filterSubscribedClinics(therapistList);

                        boolean shouldShowClinics = true;

                        if (subscribedTherapistList.size() == 1) {
                            shouldShowClinics = false;
                        }

                        shouldShowClinicsListener.onComplete(shouldShowClinics);
                    }

                    @Override
                    public void onError(AppError error) {

                    }
                }
        );
    }

    private void showOrHideClinicFromMenu() {
        // Uses the menu field assigned in onCreateOptionsMenu, which runs before the first
        // onPrepareOptionsMenu.
        final MenuItem clinicMenuItem = menu.findItem(R.id.menu_home_item_clinics);

        shouldShowClinicsMenu(new ShouldShowClinicsListener() {
            @Override
            public void onComplete(boolean shouldShowClinics) {
                clinicMenuItem.setVisible(shouldShowClinics);
            }
        });
    }

    private void setupViews() {
        getSupportActionBar().setIcon(R.drawable.icon_home);
        tabLayout = (TabLayout) findViewById(R.id.homeTabLayout);
        // One dialog fragment and one progress dialog are built for the activity's lifetime and
        // reused by later show calls.
        changePasswordDialogFragment = new ChangePasswordFragment();
        progressDialog = CustomProgressDialog.init(this);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ClinicRepository clinicRepository = new ClinicRepository();
            // Titles the action bar with the current clinic's name from the local repository; the
            // title is left unchanged when no clinic with that id is stored.
            Clinic selectedClinic = clinicRepository.getClinicById(new ClinicManager(this).getCurrentClinicId());
            if (selectedClinic != null) {
                actionBar.setTitle(selectedClinic.getName());
            }
        }
    }

    private void setupTabs() {
        final TabLayout tabLayout = this.tabLayout;
        if (AssociateUtil.isAssociate()) {
            // Tab 0 is added as selected before the listener is registered, so no selection
            // callback fires here. setLastSelectedTab in onResume places the first fragment.
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_patient_tab_bg_selected), true);
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_new_msg_tab_bg_unselected));
        } else {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_patient_tab_bg_selected), true);
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_new_msg_tab_bg_unselected));
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_activity_list_tab_bg_unselected));
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_resources_tab_bg_unselected));
        }
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    // Clearing the custom view first makes the selected-style layout fully replace
                    // the unselected one.
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_patient_tab_bg_selected);
                    // The saved tab is what onResume and showMessageBadge read, so it must be
                    // stored before setCurrentTabFragment and the badge redraw below.
                    UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.PATIENTS);
                }
                if (tab.getPosition() == 1) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_new_msg_tab_bg_selected);
                    UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.NEW_MESSAGES);
                }
                if (tab.getPosition() == 2) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_activity_list_tab_bg_selected);
                    UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.EXERCISE_LIST);
                }
                if(tab.getPosition() == 3) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_resources_tab_bg_selected);
                    UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.RESOURCES);
                }

                setCurrentTabFragment(tab.getPosition());
                // Only Patients (tip 1) and Exercises (tip 2) have tab tips, each shown once.
                // Positions 1 and 3 never open a tip.
                if ((tab.getPosition() == 0 && !UsageDataManager.getSharedInstance().isHomePatientTabTipShown())
                        || (tab.getPosition() == 2 && !UsageDataManager.getSharedInstance().isHomeExercisesTabTipShown())) {
                    showTipsScreen(tab.getPosition() == 0 ? 1 : 2);
                }
                // When tab 1 is selected or unselected its view is replaced with a layout that
                // carries no count, so the badge is rebuilt after every selection.
                showMessageBadge();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Each position gets back its unselected layout; tab 1's badge is restored by the
                // showMessageBadge call in onTabSelected.
                if (tab.getPosition() == 0) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_patient_tab_bg_unselected);
                }
                if (tab.getPosition() == 1) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_new_msg_tab_bg_unselected);
                }
                if (tab.getPosition() == 2) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_activity_list_tab_bg_unselected);
                }
                if(tab.getPosition() == 3) {
                    tab.setCustomView(null);
                    tab.setCustomView(R.layout.home_resources_tab_bg_unselected);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showTipsScreen(int tipType) {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", tipType);
        // The flag is set right after launching, so the tip counts as shown even if it is closed
        // at once. Tip types other than 0 to 2 start the screen but set no flag.
        startActivity(intent);
        switch (tipType){
            case 0:
                UsageDataManager.getSharedInstance().setHomeAllTabsTipShown(true);
                break;
            case 1:
                UsageDataManager.getSharedInstance().setHomePatientTabTipShown(true);
                break;
            case 2:
                UsageDataManager.getSharedInstance().setHomeExercisesTabTipShown(true);
                break;
        }
    }

    private void setupFragments() {

        // These instances are cached in the fields; tab switches reuse them instead of creating
        // new ones.
        patientsFragment = PatientsFragment.newInstance(null);
        newMessagesFragment = NewMessagesFragment.newInstance(null);
        exerciseListFragment = ExerciseListFragment.newInstance(null);
        resourcesFragment = ResourcesFragment.newInstance(null);

    }

    private void setCurrentTabFragment(int tabPosition) {
        // Positions outside 0 to 3 leave the container unchanged.
        switch (tabPosition) {
            case 0:
                replaceFragment(patientsFragment);
                break;
            case 1:
                replaceFragment(newMessagesFragment);
                break;
            case 2:
                replaceFragment(exerciseListFragment);
                break;
            case 3:
                replaceFragment(resourcesFragment);
                break;
        }
    }

    public void replaceFragment(Fragment fragment) {
        // Skipping a fragment that is already attached avoids replacing a tab with itself. replace
        // removes whatever fragment frame_container held before.
        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    private List<Fragment> generateFragmentPages() {
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(PatientsFragment.newInstance(null));
        fragmentList.add(NewMessagesFragment.newInstance(null));
        return fragmentList;
    }

    private void showClinicsActivity() {
        // Home finishes before the clinic picker opens, so it is not left behind the picker in the
        // back stack.
        finish();

        Intent intent = new Intent(this, ClinicPickerActivity.class);
        startActivity(intent);
    }

    private void showSettingsActivity() {

        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void showTutorialActivity() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    private void showAboutActivity() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public void handleNotificationTarget(PushNotificationManager.IntentType type, String data, String exerciseId, String additionalData, boolean isFromNotificationPay) {
        if(isFromNotificationPay) {
            // A notification tap re-reads the current clinic title before navigating.
            setupActionBar();
        }
        switch (type) {
            case MESSAGES:
                EpisodeManager episodeManager = new EpisodeManager(this);
                Episode episode = episodeManager.getEpisodeFromDatabaseById(data);
                // Opens the conversation only when the episode is in the local database; an
                // unknown id does nothing.
                if (episode != null) {
                    Intent messageViewScreen = new Intent(this, MessageViewActivity.class);
                    messageViewScreen.putExtra(MessageViewActivity.EPISODE_ID_INTENT, data);
                    messageViewScreen.putExtra("firstName", episode.getPatient().getFirstName());
                    messageViewScreen.putExtra("lastName", episode.getPatient().getLastName());
                    messageViewScreen.putExtra("description", episode.getDescription());
                    startActivity(messageViewScreen);
                }
                break;
            case METRICS:
                EpisodeManager metricsEpisodeManager = new EpisodeManager(this);
                Episode metricsEpisode = metricsEpisodeManager.getEpisodeFromDatabaseById(data);
                // Statistics open only for an episode found locally.
                if (metricsEpisode != null) {
                    Intent metricsViewScreen = new Intent(this, StatisticsActivity.class);
                    metricsViewScreen.putExtra("episode_id", data);
                    startActivity(metricsViewScreen);
                }
                break;
            case EPISODES:
                // Stored first so the following tab selection, or setLastSelectedTab, lands on
                // Patients.
                UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.PATIENTS);
                if(isFromNotificationPay) {
                    // Coming from a notification, a new fragment instance is shown instead of the
                    // cached one. The cached fragment's isAdded() check would skip the replace. The
                    // new instance replaces the cached one and gets the badge listener.
                    tabLayout.getTabAt(0).select();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, patientsFragment = PatientsFragment.newInstance(null));
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else {
                    setLastSelectedTab();
                }
                break;
            case THERAPIST_MESSAGES:
                // Stored first so both branches end on the New Messages tab.
                UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.NEW_MESSAGES);
                if(isFromNotificationPay) {
                    tabLayout.getTabAt(1).select();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, newMessagesFragment = NewMessagesFragment.newInstance(null));
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else {
                    setLastSelectedTab();
                }
                break;
            case EXERCISES:
                UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.EXERCISE_LIST);
                // The direct switch needs a third tab. An associate has two tabs, so
                // setLastSelectedTab maps EXERCISE_LIST to position 2, finds 2 is not below the
                // tab count of 2, and shows Patients.
                if(isFromNotificationPay && tabLayout.getTabCount() > 2) {
                    tabLayout.getTabAt(2).select();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, exerciseListFragment = ExerciseListFragment.newInstance(null));
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else {
                    setLastSelectedTab();
                }
                break;
            case EXERCISE_DETAIL:
                UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.EXERCISE_LIST);
                // The exercise tab is restored behind the detail screen, which then opens only if
                // the exercise is in the local database.
                setLastSelectedTab();
                ExerciseManager exerciseManager = new ExerciseManager(this);
                if (exerciseManager.getExerciseFromDatabaseById(exerciseId) != null) {
                    Intent intent = new Intent(HomeActivity.this, ExerciseDescriptionActivity.class);
                    intent.putExtra("exercise_id", exerciseId);
                    // Launched through the exercise-description launcher so the list is refreshed
                    // when the screen returns RESULT_OK.
                    exerciseDescActivityResultLauncher.launch(intent);
                }
                break;
            case PLAIN_RESOURCE_MATERIAL:
                Intent myFileIntent = new Intent(this, AlertsActivity.class);
                startActivity(myFileIntent);
                break;
            case URL:
                // additionalData is treated as a URL and opened in the browser.
                Common.loadURLInBrowser(this, additionalData);
                break;
            case HTML_CONTENT:
                Intent termntPrivacyIntent = new Intent(this, TermsAndPrivacyPolicyActivity.class);
                // The HTML string from the notification is passed on as-is for display.
                termntPrivacyIntent.putExtra("htmlContent", additionalData);
                startActivity(termntPrivacyIntent);
                break;
            case ALERTS:
                Intent alertsIntent = new Intent(this, AlertsActivity.class);
                startActivity(alertsIntent);
                break;
        }
        // Rebinds the badge listener because the EPISODES, THERAPIST_MESSAGES and EXERCISES cases
        // may have swapped in a new fragment.
        setBadgeListeners();
    }

    /**
     * Registered as a field initializer, so it exists before onCreate; registerForActivityResult
     * must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> exerciseDescActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any result, including back, returns to the Exercises tab. Only RESULT_OK
                // replaces the list with a new fragment, which then needs the badge listener.
                UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.EXERCISE_LIST);
                setLastSelectedTab();
                if (result.getResultCode() == Activity.RESULT_OK) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, exerciseListFragment = ExerciseListFragment.newInstance(null));
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    setBadgeListeners();
                }
            });

    /**
     * BADGES _ START
     * *
     */

    private void showMessageBadge() {
        // Rebuilds tab 1 from a freshly inflated layout that matches the saved tab, not the
        // TabLayout's own selection.
        TabLayout.Tab tabAt = tabLayout.getTabAt(1);
        View view = null;
        TextView textView = null;
        if (UsageDataManager.getSharedInstance().getSelectedTab() == UsageData.SelectedTab.NEW_MESSAGES) {
            view = getLayoutInflater().inflate(R.layout.home_new_msg_tab_bg_selected, tabAt.view, false);
            // The selected and unselected layouts use different ids for their badge, so the id
            // must match the layout inflated above.
            textView = (TextView) view.findViewById(R.id.selected_action_bar_alert_badge);
        } else {
            view = getLayoutInflater().inflate(R.layout.home_new_msg_tab_bg_unselected, tabAt.view, false);
            textView = (TextView) view.findViewById(R.id.unselected_action_bar_alert_badge);
        }
        int newMessagesCount = MessageManager.getSharedInstance().getNewMessageCount();
        // A count above zero shows the number; zero or less removes the badge with GONE.
        if (newMessagesCount > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(newMessagesCount));
        } else {
            textView.setVisibility(View.GONE);
        }
        // Clearing first makes the new view replace the old custom view entirely.
        tabAt.setCustomView(null);
        tabAt.setCustomView(view);
    }


    /**
     * BADGES _ END
     * *
     */

    public interface ShouldShowClinicsListener {
        void onComplete(boolean shouldShowClinics);
    }

    // GET NEW MESSAGES
    private final MessageManager.MessageFetchListener messageManagerListener = new MessageManager.MessageFetchListener() {
        @Override
        public void onComplete(List<Message> messageList) {
            // Recorded as fetched before the null check, so a null list still marks the data as
            // fetched but leaves the count unchanged.
            UsageDataManager.getSharedInstance().setNewMsgsDataFetched(true);
            if (messageList != null) {
                if (badgeListener != null) {
                    // The new-message count becomes the number of messages returned. For example,
                    // 3 messages give a Messages badge of 3 after the redraw.
                    MessageManager.getSharedInstance().setNewMessageCount(messageList.size());
                    badgeListener.onMessageBadgeUpdate();
                }
                if (patientsFragment != null) {
                    // The patient list is refreshed only when Patients is the saved tab.
                    if(UsageDataManager.getSharedInstance().getSelectedTab() == UsageData.SelectedTab.PATIENTS) {
                        patientsFragment.refreshPatientList();
                    }
                }
            }
        }

        @Override
        public void onError(AppError error) {

        }
    };

    /* NOTIFICATION */
    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tap that reaches an existing Home arrives here and takes the same route
        // as a launch in onCreate.
        super.onNewIntent(intent);
        System.out.println("onmsgreceived on new intent");
        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(Intent intent) {
        Bundle extraBundle = intent.getExtras();
        // Only bundles that carry the notification action key are handled. This activity is passed
        // both as the Context and as the listener that receives handleNotificationTarget.
        if (extraBundle != null && extraBundle.containsKey(PushNotificationManager.NotificationKey.KEY.getKeyAction())) {
            System.out.println("onmsgreceived handle notif");
            PushNotificationManager.getSharedInstance().setupNotificationNavigation(this, extraBundle, this);
        }
    }

    /**
     * Callbacks through which the fragments and AlertManager ask Home to redraw the Messages tab
     * badge or the action-bar alert badge.
     */
    public interface BadgeListener {
        void onMessageBadgeUpdate();

        void onAlertBadgeUpdate();
    }

    /**
     * Holds a reference to this activity through the inner class, which is why onDestroy detaches
     * it from AlertManager.
     */
    private BadgeListener badgeListener = new BadgeListener() {
        @Override
        public void onMessageBadgeUpdate() {
            showMessageBadge();
        }

        @Override
        public void onAlertBadgeUpdate() {
            setUnreadAlertBadgeOnActionBar();
        }
    };

    /**
     * Any result, including back, lets the current new-messages fragment refresh itself; the
     * fragment field is read when the result arrives.
     */
    ActivityResultLauncher<Intent> messageTappedActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                newMessagesFragment.getActivityResult();
            });

    public void onMessageTapped(Intent intent) {
        // Starts the given intent so its result comes back to the launcher above.
        messageTappedActivityResultLauncher.launch(intent);
    }

    /**
     * Shared by the exercise-description and wizard entry points; only RESULT_OK makes the
     * exercise list refresh.
     */
    ActivityResultLauncher<Intent> exerciseActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    exerciseListFragment.getActivityResult();
                } else {
                    // By pressing the back button
                    int resultCode = result.getResultCode();
                }
            });

    public void openExerciseDescriptionActivity(Intent intent) {
        exerciseActivityResultLauncher.launch(intent);
    }

    public void openWizardActivity(Intent intent) {
        exerciseActivityResultLauncher.launch(intent);
    }

    /**
     * Only RESULT_OK makes the resources fragment refresh; any other result leaves it as it was.
     */
    ActivityResultLauncher<Intent> resourceActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    resourcesFragment.getActivityResult();
                } else {
                    // By pressing the back button
                    int resultCode = result.getResultCode();
                }
            });

    public void createNewResourceOrOpenDetailResource(Intent intent) {
        resourceActivityResultLauncher.launch(intent);
    }
}
