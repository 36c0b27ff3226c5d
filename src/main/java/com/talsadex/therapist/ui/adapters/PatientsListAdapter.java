package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.ui.customview.SwipeDetector;
import com.talsadex.therapist.utility.Common;

/**
 * The Patients tab list. Cards are bound like the episode chooser's, with names ordered by the
 * Patients tab's own sort option. A tap opens the episode, or reports a paper-only patient. While
 * swiping is on (the leads filter), a right-to-left swipe offers to convert the lead to a patient.
 */
public class PatientsListAdapter extends PrivateExercisePatientListAdapter {

    private final Context context;
    private final PatientListListener patientListListener;
    private boolean shouldSwipe;

    public interface PatientListListener {
        void onPatientTapped(Episode episode);

        void onConvertTapped(Episode episode);

        void onPaperPatientTapped();

        /**
         * Called when the last row is shown.
         */
        void onLastItemReached();
    }

    public PatientsListAdapter(Context context, PatientListListener patientListListener) {
        super(context, null);
        this.context = context;
        this.patientListListener = patientListListener;
    }

    public void setShouldSwipe(boolean shouldSwipe) {
        this.shouldSwipe = shouldSwipe;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final Episode episode = (Episode) getItem(position);
        final Patient patient = episode.getPatient();

        String sortOption = UsageDataManager.getSharedInstance().getEpisodeSortOption();
        if (patient != null && (context.getString(R.string.last_name_ascending).equals(sortOption) || context.getString(R.string.last_name_descending).equals(sortOption))) {
            ((TextView) view.findViewById(R.id.homepatients_text_title)).setText(patient.getLastName() + ", " + patient.getFirstName());
        } else if (patient != null) {
            ((TextView) view.findViewById(R.id.homepatients_text_title)).setText(patient.getFirstName() + " " + patient.getLastName());
        }

        // The detector is set on every bind, so a recycled row follows the current swipe setting.
        final SwipeDetector swipeDetector = new SwipeDetector();
        View rowLayout = view.findViewById(R.id.homepatients_relativelayout);
        rowLayout.setOnTouchListener(shouldSwipe ? swipeDetector : null);
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeDetector.getAction() == SwipeDetector.Action.RL) {
                    showConvertAlert(episode);
                } else if (!swipeDetector.swipeDetected()) {
                    // A patient with no linked person is paper-only.
                    if (patient != null && patient.getPerson() == null) {
                        patientListListener.onPaperPatientTapped();
                    } else {
                        patientListListener.onPatientTapped(episode);
                    }
                }
            }
        });

        if (position == getCount() - 1) {
            patientListListener.onLastItemReached();
        }
        return view;
    }

    private void showConvertAlert(final Episode episode) {
        Common.createAlertDialog(context, "Convert Lead", "Convert this lead to a patient?", "Convert",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        patientListListener.onConvertTapped(episode);
                    }
                }, "Cancel", null, null, null).show();
    }
}
