package com.talsadex.therapist.ui.customview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog that back presses cannot close, with a "Please wait..." text beside the spinner.
 */
public class CustomProgressDialogWithText extends ProgressDialog {

    public CustomProgressDialogWithText(Context context) {
        super(context);
    }

    public static ProgressDialog init(Context context) {
        CustomProgressDialogWithText dialog = new CustomProgressDialogWithText(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Please wait...");
        return dialog;
    }
}
