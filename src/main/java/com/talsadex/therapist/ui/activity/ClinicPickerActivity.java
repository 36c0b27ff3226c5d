/*
 * Lets the user choose a clinic by tapping one of their therapist entries. It then stores the
 * chosen clinic and therapist, resets the sort and filter options and opens HomeActivity. The
 * therapist list is fetched from TherapistManager, narrowed to subscribed clinics, sorted by
 * clinic name and sized so that every row shows. A "dismissible" extra decides whether Back or a
 * tap on the root layout may close the screen. While a background video call is ongoing, switching
 * to a different clinic first asks for confirmation, then disconnects the call and deletes the
 * server room before the switch.
 */
package com.talsadex.therapist.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.AlertManager;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.PresetMessageManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.ui.adapters.ClinicListAdapter;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClinicPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * This same list is given to the adapter, so a tapped position indexes both the adapter and
     * this list.
     */
    private List<Therapist> therapists = new ArrayList<>();
    private ClinicListAdapter clinicListAdapter;
    private ListView clinicListView;
    /**
     * Stays false unless the launching intent carries "dismissible" set to true; while false, Back
     * and root taps are ignored.
     */
    private boolean dismissible;
    private RelativeLayout rootLayout;
    private ClinicManager clinicManager;
    private ImageView logoImageView;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the action bar on this screen.
        isActionBarNotPresent = true;
        // Must come after the flag is set, because BaseActivity.onCreate reads it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clinic_picker);
        clinicManager = new ClinicManager(this);


        setupViews();
        // The fetch is asynchronous; the dismissible check and the click listeners are set before
        // the data arrives.
        fetchClinicData();
        checkDismissible();
        setViewClickListeners();
    }

    @Override
    public void onBackPressed() {
        if (dismissible) {
            super.onBackPressed();
        }
    }

    private void setupViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.clinicPickerRoot);
        clinicListView = (ListView) findViewById(R.id.clinicPickerClinicsListView);
        logoImageView = (ImageView) findViewById(R.id.clinicPickerLogoImageView);
    }

    private void fetchClinicData() {
        TherapistManager.getSharedInstance().getTherapists(new TherapistManager.TherapistFetchListener() {
            @Override
            public void onComplete(List<Therapist> therapists) {
                // filterSubscribedClinics narrows the fetched therapists before they are appended
                // to the adapter's backing list.
                ClinicPickerActivity.this.therapists.addAll(clinicManager.filterSubscribedClinics(therapists));
                sortTherapistsByClinicName();

                clinicListAdapter = new ClinicListAdapter(ClinicPickerActivity.this, getLayoutInflater(), ClinicPickerActivity.this.therapists);
                clinicListView.setAdapter(clinicListAdapter);
                ViewGroup.LayoutParams layoutParams = clinicListView.getLayoutParams();
                // The list height is set to the row count times 60 dp, so every row is laid out
                // without inner scrolling; if 60 dp is 120 px, four rows give 480 px.
                layoutParams.height = (int) (clinicListAdapter.getCount() * Common.convertDpToPixel(60, ClinicPickerActivity.this));
                clinicListView.setLayoutParams(layoutParams);
            }

            // On error nothing is shown and the list view keeps no adapter.
            @Override
            public void onError(AppError error) {

            }
        });
    }

    private void checkDismissible() {
        Bundle extras = getIntent().getExtras();
        // A missing extra leaves dismissible at its default of false.
        if (extras != null && extras.containsKey("dismissible")) {
            dismissible = extras.getBoolean("dismissible");
        }
    }

    private void setViewClickListeners() {
        clinicListView.setOnItemClickListener(this);

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissible) {
                    finish();
                }
            }
        });
    }

    private void sortTherapistsByClinicName() {
        // Sorts case-insensitively by clinic name, so "alpha" comes before "Beta".
        if (therapists.size() > 0) {
            Collections.sort(therapists, new Comparator<Therapist>() {
                @Override
                public int compare(Therapist lhs, Therapist rhs) {
                    return lhs.getClinic().getName().compareToIgnoreCase(rhs.getClinic().getName());
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is cast to Therapist, and its clinic is the one being chosen.
        final Clinic clinic = ((Therapist) clinicListAdapter.getItem(position)).getClinic();

        // The confirmation path is taken only when a room is ongoing and calls may continue in the
        // background; otherwise the switch happens directly below.
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null && VideoChatManager.getSharedInstance().isVirtualCallInBackgroundEnable())
        {
            // Picking the clinic already selected keeps the call running and skips the dialog.
            if (clinicManager.getCurrentClinicId().equals(clinic.getId()))
            {
                selectAndSaveClinicDetails(clinic, position);
            } else {
                Common.customAlertDialog(
                        this,
                        null,
                        getString(R.string.virtual_visit_call_cancel_alert_message),
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The room is checked again because the call may have ended while
                                // the dialog was open; the user's cancellation is recorded before
                                // teardown.
                                if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null)
                                {
                                    VideoChatManager.getSharedInstance().getOnGoingRoom().disconnect();
                                    VideoChatManager.getSharedInstance().saveUserCancelCallStatus(true);

                                    dialog.dismiss();
                                    progressDialog = CustomProgressDialog.init(ClinicPickerActivity.this);
                                    progressDialog.show();

                                    // Deleting the server room needs both the RTC room and the
                                    // current episode id.
                                    if (VideoChatManager.getSharedInstance().getRTCRoom() != null && VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId() != null)
                                    {
                                        VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(VideoChatManager.getSharedInstance().getRTCRoom().getId(), VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId(), new VideoChatManager.DeleteRTCRoomListener() {
                                            @Override
                                            public void onComplete(AppError error)
                                            {
                                                // onComplete is handled the same way whatever error
                                                // it carries, so the clinic switch goes ahead even
                                                // if the delete failed.
                                                progressDialog.dismiss();
                                                VideoChatManager.getSharedInstance().roomDisconnect();

                                                selectAndSaveClinicDetails(clinic, position);
                                            }
                                        });
                                    } else {
                                        // Without an RTC room or episode id there is no server
                                        // room to delete, so the local room state is cleared and
                                        // the clinic switch goes ahead.
                                        progressDialog.dismiss();
                                        VideoChatManager.getSharedInstance().roomDisconnect();
                                        selectAndSaveClinicDetails(clinic, position);
                                    }
                                } else {
                                    // The room had already ended, so the switch goes ahead without
                                    // teardown.
                                    selectAndSaveClinicDetails(clinic, position);
                                    dialog.dismiss();
                                }
                            }
                        },
                        "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null,
                        null,
                        false
                ).show();
            }

        } else {
            // Moving to a different clinic ends any ongoing room; choosing the current clinic
            // leaves it running.
            if (!clinic.getId().equals(clinicManager.getCurrentClinicId())) {
                VideoChatManager.getSharedInstance().endOngoingRoom();
            }
            selectAndSaveClinicDetails(clinic, position);
        }
    }

    /**
     * Preset messages are reset and the clinic is saved before the therapist. The alerts count and
     * default filters are refreshed, then Home is opened and this screen finishes.
     */
    private void selectAndSaveClinicDetails(Clinic clinic, int position) {
        PresetMessageManager.resetManager();
        saveCurrentClinic(clinic);
        // Relies on the adapter and this method sharing one list, so position picks the therapist
        // that was tapped.
        saveCurrentTherapist(therapists.get(position));

        AlertManager.getSharedInstance().getNewAlertsCount();
        setDefaultExerciseFilter();
        setDefaultResourceFilter();
        startHomeActivity();
        finish();
    }

    private void setDefaultExerciseFilter() {
        // Both exercise and resource lists revert to name-ascending order with the "my saved"
        // filter.
        UsageDataManager.getSharedInstance().setExerciseSortOption(getResources().getString(R.string.name_ascending));
        UsageDataManager.getSharedInstance().setExerciseFilterOption(getResources().getString(R.string.my_saved));
    }

    private void setDefaultResourceFilter() {
        UsageDataManager.getSharedInstance().setResourceSortOption(getResources().getString(R.string.name_ascending));
        UsageDataManager.getSharedInstance().setResourceFilterOption(getResources().getString(R.string.my_saved));
    }

    private void saveCurrentTherapist(Therapist therapist) {
        TherapistManager.getSharedInstance().saveCurrentTherapistId(therapist.getTherapistId());
        UsageDataManager.getSharedInstance().setCurrentTherapistId(therapist.getTherapistId());
    }

    private void saveCurrentClinic(Clinic clinic) {
        // The episode sort resets to "most recent" only when a clinic was already stored and it
        // differs; a first selection keeps the existing option.
        if (clinicManager.getCurrentClinicId() != null) {
            if (!clinicManager.getCurrentClinicId().equals(clinic.getId())) {
                UsageDataManager.getSharedInstance().setEpisodeSortOption(getResources().getString(R.string.most_recent));
            }
        }
        clinicManager.saveCurrentClinicId(clinic.getId());
        // The clinic id is stored both in ClinicManager and in the usage data.
        UsageDataManager.getSharedInstance().setCurrentClinicId(clinic.getId());
    }

    private void startHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    private void getClinicGroupResources() {
        // Home opens in every branch. Clinic data is fetched from the server first only when a
        // clinic id is stored and that clinic has no group resource.
        if (!this.clinicManager.getCurrentClinicId().isEmpty()) {
            if (this.clinicManager.getClinicById(this.clinicManager.getCurrentClinicId()).getClinicGroupResource() == null) {
                this.clinicManager.getClinicDataFromServer(new ClinicManager.ClinicFetchListener() {
                    @Override
                    public void onComplete() {
                        startHomeActivity();
                        finish();
                    }

                    @Override
                    public void onError(AppError error) {
                        // The error is printed to standard output and Home still opens.
                        System.out.println(error);
                        startHomeActivity();
                        finish();
                    }
                });
            } else {
                startHomeActivity();
                finish();
            }
        } else {
            startHomeActivity();
            finish();
        }
    }

}
