package com.talsadex.therapist.ui.customview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner-only progress dialog that back presses and outside taps cannot close.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog init(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
