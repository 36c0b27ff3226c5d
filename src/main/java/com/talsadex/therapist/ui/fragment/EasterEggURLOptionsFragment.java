/*
 * Offers a dialog of URL choices and reports the tapped one to the host activity. The host must
 * implement EasterEggURLSelectionDelegate, because onAttach casts it without a check. Four buttons
 * map to the production, feature, qa and others values of LoginActivity.URLSelection, while the
 * cancel button reports nothing. Every click, cancel included, dismisses the dialog.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;
import com.talsadex.therapist.ui.activity.LoginActivity;

public class EasterEggURLOptionsFragment extends DialogFragment implements View.OnClickListener {
    private EasterEggURLSelectionDelegate easterEggURLSelectionDelegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface throws ClassCastException here, during
        // attach.
        easterEggURLSelectionDelegate = (EasterEggURLSelectionDelegate)context;
    }

    public interface EasterEggURLSelectionDelegate {
        public void setSelection(LoginActivity.URLSelection urlSelection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = this.getDialog();
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // only after onCreateView returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.fragment_choose_easter_egg_url, container);

        Button productionButton = (Button)root.findViewById(R.id.easter_egg_productionButton);
        productionButton.setOnClickListener(this);

        Button featureButton = (Button)root.findViewById(R.id.easter_egg_featureButton);
        featureButton.setOnClickListener(this);

        Button qaButton = (Button)root.findViewById(R.id.easter_egg_qaButton);
        qaButton.setOnClickListener(this);

        Button othersButton = (Button)root.findViewById(R.id.easter_egg_othersButton);
        othersButton.setOnClickListener(this);

        Button cancelButton = (Button)root.findViewById(R.id.easter_egg_cancelButton);
        cancelButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        boolean cancel = false;
        // Defaults to production, so a click from an unlisted id still reports production; the
        // cancel button sets the cancel flag instead.
        LoginActivity.URLSelection selection = LoginActivity.URLSelection.production;
        switch (v.getId()) {
            case R.id.easter_egg_productionButton:
                selection = LoginActivity.URLSelection.production;
                break;

            case R.id.easter_egg_featureButton:
                selection = LoginActivity.URLSelection.feature;
                break;

            case R.id.easter_egg_qaButton:
                selection = LoginActivity.URLSelection.qa;
                break;

            case R.id.easter_egg_othersButton:
                selection = LoginActivity.URLSelection.others;
                break;

            case R.id.easter_egg_cancelButton:
                cancel = true;
                break;

            default:
                break;
        }
        if(!cancel) {
            easterEggURLSelectionDelegate.setSelection(selection);
        }
        // Dismisses after reporting, so the delegate runs while the dialog is still showing.
        dismiss();
    }
}
