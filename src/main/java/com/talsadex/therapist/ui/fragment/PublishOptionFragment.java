/*
 * Asks the therapist where to publish content, offering three destinations and a cancel button in
 * a title-less dialog. The host context must implement PublishOptionSelectionDelegate, because
 * onAttach casts the context to that interface. Tapping a destination sends the matching enum
 * value to the host and then closes the dialog. Cancel closes it without calling the host.
 */
package com.talsadex.therapist.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;

/**
 * Pop up that asks the therapists to make a choice on publishing the content.
 */
public class PublishOptionFragment extends DialogFragment implements View.OnClickListener {

    private PublishOptionSelectionDelegate publishOptionSelectionDelegate;

    public enum PublishOptionSelection {
        MySaved,
        MyClinic,
        MyClinicGroup
    }

    public interface PublishOptionSelectionDelegate {
        void setSelection(PublishOptionSelection publishOptionSelection);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host context does not implement the
        // interface, so the dialog fails as soon as it is attached.
        publishOptionSelectionDelegate = (PublishOptionSelectionDelegate)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The title is removed here because the dialog window gets its content only after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View fragmentView = inflater.inflate(R.layout.fragment_choose_publish_option, container);
        Button selectButtonSaved,selectButtonClinic,selectButtonGroup,cancelButton;

        selectButtonSaved = (Button)fragmentView.findViewById(R.id.my_saved);
        selectButtonClinic = (Button)fragmentView.findViewById(R.id.my_clinic);
        selectButtonGroup = (Button)fragmentView.findViewById(R.id.my_clinic_group);
        cancelButton = (Button)fragmentView.findViewById(R.id.cancel);

        selectButtonSaved.setOnClickListener(this);
        selectButtonClinic.setOnClickListener(this);
        selectButtonGroup.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onClick(View view) {

        boolean isCancel = false;
        // The default matters only for ids not listed below; Cancel sets isCancel, so this value
        // is never reported for it.
        PublishOptionSelection selection = PublishOptionSelection.MySaved;
        switch (view.getId()) {
            case R.id.my_saved:
                selection = PublishOptionSelection.MySaved;
                break;
            case R.id.my_clinic:
                selection = PublishOptionSelection.MyClinic;
                break;
            case R.id.my_clinic_group:
                selection = PublishOptionSelection.MyClinicGroup;
                break;
            case R.id.cancel:
                isCancel = true;
                break;
        }

        if (!isCancel) {
            publishOptionSelectionDelegate.setSelection(selection);
        }
        // Dismissal comes after the delegate call, and it happens for every button, cancel
        // included.
        this.dismiss();
    }
}
