package com.talsadex.therapist.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to go on with a person who already has the entered username. The "username" and
 * "firstName" (full name) arguments fill the message. The host activity must implement
 * {@link UserExistsButtonSelectionDelegate} and receives the answer.
 */
public class UserExistsFragment extends DialogFragment {

    public interface UserExistsButtonSelectionDelegate {
        void continueSelected(boolean continueSelected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UserExistsButtonSelectionDelegate delegate = (UserExistsButtonSelectionDelegate) getActivity();
        String message = "A user with the username " + getArguments().getString("username") + " ("
                + getArguments().getString("firstName") + ") already exists. Do you want to continue with this user?";
        return new AlertDialog.Builder(getActivity())
                .setTitle("User Exists")
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.continueSelected(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.continueSelected(false);
                    }
                })
                .create();
    }
}
