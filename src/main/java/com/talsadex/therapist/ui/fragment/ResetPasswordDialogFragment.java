/*
 * Builds an alert dialog whose body is three password fields stacked in a padded vertical layout.
 * Pressing Change checks the fields, then either opens a separate error alert or calls
 * resetPassword. In both cases the standard positive button closes the change-password dialog
 * itself. Every dismissal, Cancel included, reaches the delegate through onDismiss.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog for changing the password: current password, new password and its confirmation. A
 * valid entry goes to resetPasswordDelegate, which makes the request.
 */
public class ResetPasswordDialogFragment extends DialogFragment {

    /**
     * Must be assigned before the dialog is shown.
     */
    public ResetPasswordDelegate resetPasswordDelegate;

    public interface ResetPasswordDelegate {
        void resetPassword(String currentPassword, String newPassword);

        void changePasswordScreenDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels; the top padding gets half of it and the bottom none.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        final EditText currentPasswordEditText = addPasswordField(layout, "Current password");
        final EditText newPasswordEditText = addPasswordField(layout, "New password");
        final EditText confirmPasswordEditText = addPasswordField(layout, "Confirm new password");

        return new AlertDialog.Builder(getActivity())
                .setTitle("Change Password")
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String currentPassword = currentPasswordEditText.getText().toString();
                        String newPassword = newPasswordEditText.getText().toString();
                        // The error alert is built before the checks and shown only if one fails.
                        // It opens as its own dialog while this one closes.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Error").setPositiveButton("Ok", null);
                        // Fields are trimmed first, so a field holding only spaces counts as
                        // empty.
                        if (currentPassword.trim().isEmpty() || newPassword.trim().isEmpty() || confirmPasswordEditText.getText().toString().trim().isEmpty()) {
                            builder.setMessage("Please enter all the password fields").show();
                        } else if (!newPassword.trim().equals(confirmPasswordEditText.getText().toString().trim())) {
                            // Reached when the trimmed new and confirm texts differ, so "abc " and
                            // "abc" count as a match.
                            builder.setMessage("Confirm password does not match the new password").show();
                        } else {
                            // The current password goes on exactly as typed, while the new one is
                            // trimmed: "  pw1 " is sent as "pw1".
                            resetPasswordDelegate.resetPassword(currentPassword, newPassword.trim());
                        }
                    }
                })
                .create();
    }

    private EditText addPasswordField(LinearLayout layout, String hint) {
        EditText editText = new EditText(getActivity());
        editText.setHint(hint);
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(editText);
        return editText;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs however the dialog closes, so the delegate learns of every close and not
        // only of Cancel.
        if (resetPasswordDelegate != null) {
            resetPasswordDelegate.changePasswordScreenDismissed();
        }
    }
}
