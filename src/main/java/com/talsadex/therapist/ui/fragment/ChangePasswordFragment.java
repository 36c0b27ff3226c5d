/*
 * Shows a dialog that collects a new password, checks it locally and passes it to
 * resetPasswordDelegate together with the password stored in the session. The show-password
 * checkbox switches both fields between masked and plain text, and it also hides the confirmation
 * field, which makes isMandatoryDataAdded and isDataValid skip that field. Input errors appear in
 * an alert and leave the dialog open. Every dismissal is reported through
 * changePasswordScreenDismissed, so the public resetPasswordDelegate must be set before the dialog
 * is shown.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UserSessionManager;

public class ChangePasswordFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String screenTitle = "Change Password View";
    private CheckBox showPasswordCheckbox;
    public ResetPasswordDialogFragment.ResetPasswordDelegate resetPasswordDelegate;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    public boolean isChangePasswordSuccessful=false;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // use a custom layout for the dialog
        Dialog dialog=new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps cannot close this dialog. The fragment itself stays cancelable, so back
        // cancels it and its dismissal ends the forced password change.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Inflated with no parent, so the cast holds only while the layout's root is a
        // LinearLayout.
        LinearLayout frl= (LinearLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_change_password, null, false);
        newPasswordEditText= (EditText)frl.findViewById(R.id.fragment_change_password_edittext_new_password);
        confirmPasswordEditText=(EditText)frl.findViewById(R.id.fragment_change_password_edittext_confirm_password);
        Button changePassButton=(Button)frl.findViewById(R.id.change_password_button);
        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new alert is built on each tap but shown only when validation fails; its Ok
                // button just closes the alert.
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity()).setTitle("Error").setPositiveButton("Ok", null);
                // Emptiness is checked before matching, so an empty form gets the "enter all"
                // message rather than the mismatch message.
                if(isMandatoryDataAdded()) {
                    if(isDataValid()) {
                        // The current password comes from the session, not from the user. The new
                        // password is passed trimmed, as the checks and sign-in trim it.
                        resetPasswordDelegate.resetPassword(UserSessionManager.getSharedUserSessionManager().getUserPassword(), newPasswordEditText.getText().toString().trim());
                    }
                    else {
                        builder.setMessage("Confirm password does not match the new password");
                        builder.show();
                    }
                }
                else {
                    builder.setMessage("Please enter all the password fields");
                    builder.show();
                }
            }
        });
        showPasswordCheckbox = (CheckBox) frl.findViewById(R.id.fragment_change_password_checkbox_show_password);
        showPasswordCheckbox.setOnCheckedChangeListener(this);
        dialog.setContentView(frl);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, cancel included, so the delegate is told even when no password
        // was submitted.
        resetPasswordDelegate.changePasswordScreenDismissed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // When checked, both fields show plain text and the confirmation field becomes INVISIBLE,
        // so it still takes space and the layout does not shift. Unchecking restores the masking
        // and the field, and text typed into the confirmation field is kept while it is hidden.
        if(b){
            this.newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD| InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setVisibility(View.INVISIBLE);
        }
        else{
            this.newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Trimmed length decides emptiness, so a field of only spaces counts as empty. With the
     * checkbox checked, only the new password is required, since the confirmation field is hidden.
     */
    private boolean isMandatoryDataAdded(){
        if(showPasswordCheckbox.isChecked()){
            if(newPasswordEditText.getText().toString().trim().length()==0)
                return false;
            else
                return true;
        }
        else {
            if(newPasswordEditText.getText().toString().trim().length()==0 || confirmPasswordEditText.getText().toString().trim().length()==0)
                return false;
            else
                return true;
        }
    }
    /**
     * Compares the trimmed texts, so "abc " matches "abc". With the checkbox checked there is
     * nothing to compare, and the data is always valid.
     */
    private boolean isDataValid(){
        if(!showPasswordCheckbox.isChecked()){
            if(newPasswordEditText.getText().toString().trim().equals(confirmPasswordEditText.getText().toString().trim()))
                return true;
            else
                return false;
        }
        else{
            return true;
        }
    }
}
