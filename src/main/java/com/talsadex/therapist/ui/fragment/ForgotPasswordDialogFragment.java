/*
 * Shows a password reset dialog whose email field is prefilled from the fragment arguments.
 * onCreateDialog builds a titleless Dialog from the inflated layout and routes both buttons to
 * onClick. Reset validates the trimmed email, hides the keyboard and calls
 * SignInManager.forgotPassword with resetPasswordListener. The listener then either swaps the form
 * container for the success text or shows an alert built from the error code. The inflated root is
 * kept in a field so hideKeyboard can use its window token later.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.SignInManager;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.ErrorMessageStore;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ValidationUtil;

public class ForgotPasswordDialogFragment extends DialogFragment implements View.OnClickListener {
    private EditText emailEditText;
    private LinearLayout forgotPasswordContainer;
    private TextView resetPasswordSuccessTextView;
    private View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =new Dialog(getActivity());
        // The no-title feature must be requested before setContentView further down; Android
        // throws if a window feature is requested after content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        //inflate layout with null parent
        view = inflater.inflate(R.layout.fragment_forgot_password_dialog, null);
        forgotPasswordContainer = view.findViewById(R.id.forgotPasswordContainer);
        //views
        TextView descriptionTextView = view.findViewById(R.id.forgotPasswordDialogDescription);
        emailEditText = view.findViewById(R.id.forgotPasswordEmailEditText);
        // The caller must set an arguments Bundle, since getArguments() is dereferenced directly;
        // a Bundle without an "email" key yields null and leaves the field empty.
        String email = getArguments().getString("email");
        emailEditText.setText(email);
        resetPasswordSuccessTextView = view.findViewById(R.id.forgotPasswordTextSuccess);
        Button resetButton = view.findViewById(R.id.forgotPasswordResetButton);
        Button closeButton = view.findViewById(R.id.forgotPasswordCloseButton);
        //fonts
        Fonts.getSharedFontsManager();
        Fonts.setFont(getActivity(),descriptionTextView,2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(getActivity(),closeButton,1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(getActivity(),resetButton,1);
        //buttons
        resetButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Content is set only after all views are looked up and wired, so the returned dialog is
        // fully configured.
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.forgotPasswordCloseButton:{
                dismissDialog();
                break;
            }
            case R.id.forgotPasswordResetButton:{
                String email = emailEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(email) && ValidationUtil.emailIsValid(email)){
                    hideKeyboard();
                    resetPassword(email);
                }else {
                    // On invalid input the error shows on the field and the dialog stays open with
                    // no request sent.
                    emailEditText.setError("Enter a valid email");
                }
                break;
            }
            default: {

            }
        }
    }
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the root layout stored in the field, not the clicked button, because onClick's
        // parameter shadows that field.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    private void resetPassword(String email){
        SignInManager.getSharedInstance().forgotPassword(email,resetPasswordListener);
    }
    /**
     * SignInManager calls this listener with the outcome of forgotPassword; it is a field, so
     * every reset request shares the same instance.
     */
    private final SignInManager.SignInManagerListener resetPasswordListener = new SignInManager.SignInManagerListener() {
        @Override
        public void onCompletion(Object responseObject, AppError error) {
            // Error codes 0, 200 and 204 all count as success, so a 204 reply with no response
            // body still shows the success text.
            if (error.getErrorCode()==0 || error.getErrorCode()== 200 || error.getErrorCode()== 204){
                // The form is hidden and the success message shown inside the same dialog, which
                // stays up until Close is tapped.
                hideView(forgotPasswordContainer);
                showView(resetPasswordSuccessTextView);
            }else {
                // The alert is skipped when the fragment is no longer attached, because it needs
                // the activity as its context.
                if (getActivity()!=null){
                   Dialog dialog = Common.createAlertDialog(getActivity(),
                        "Could not reset password",ErrorMessageStore.getInstance().getUserFriendlyMessage(error.getErrorCode(),emailEditText.getText().toString().trim()),"Ok",null,null,
                        null,null,null);
                   dialog.show();
                }
            }
        }
    };

    private void dismissDialog(){
        dismiss();
    }

    private void showView(View view){
        view.setVisibility(View.VISIBLE);
    }
    private void hideView(View view){
        view.setVisibility(View.GONE);
    }
}
