/*
 * Builds a wizard header inside a RelativeLayout from one layout, with a title and cancel and save
 * buttons. The host can set the title, show or hide and enable the buttons, and receive clicks
 * through two small listener interfaces. Each click listener is wrapped in a View.OnClickListener
 * that only forwards the tap.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talsadex.therapist.R;

public class WizardActionBar extends RelativeLayout {

    private TextView actionBarTitle;
    private Button actionBarButtonCancel;
    private Button actionBarButtonSave;


    public WizardActionBar(Context context) {
        super(context);
        initViews(context);
    }

    public WizardActionBar(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0 so that initViews runs once, through the three-argument
        // constructor.
        this(context, attrs, 0);
    }

    public WizardActionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.wizard_action_bar, this);
        actionBarTitle = findViewById(R.id.wizard_action_bar_title);
        actionBarButtonCancel = findViewById(R.id.wizard_action_bar_button_cancel);
        actionBarButtonSave = findViewById(R.id.wizard_action_bar_button_save);
    }

    public void setActionBarTitle(String title) {
        actionBarTitle.setText(title);
    }

    public void setActionBarCancelClickListener(final CancelClickListener cancelClickListener) {
        actionBarButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called without a null check, so the listener passed in must not be null.
                cancelClickListener.onCancelClicked();
            }
        });
    }

    public void setActionBarSaveVisibility(boolean visibility) {
        // INVISIBLE rather than GONE keeps the save button's space in the layout while hiding it.
        int visibilityState = visibility ? View.VISIBLE : View.INVISIBLE;
        actionBarButtonSave.setVisibility(visibilityState);
    }

    public void setActionBarSaveClickListener(final SaveClickListener saveClickListener) {
        actionBarButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the cancel handler, this forwards the tap without a null check, so
                // saveClickListener must not be null.
                saveClickListener.onSaveClicked();
            }
        });
    }

    public void enableCancelButton(boolean enable) {
        // A disabled button ignores taps, so the forwarded listener is not called while it is off.
        actionBarButtonCancel.setEnabled(enable);
    }

    public void enableSaveButton(boolean enable) {
        actionBarButtonSave.setEnabled(enable);
    }

    public interface CancelClickListener {
        void onCancelClicked();
    }

    public interface SaveClickListener {
        void onSaveClicked();
    }
}
