/*
 * Presents a titleless dialog of attachment choices and reports the chosen one to the host
 * activity. onAttach stores the host as the ImageOrVideoSelectionDelegate and onCreate reads an
 * optional PDF flag. onCreateView uses that flag and the video chat state to show or hide buttons,
 * then wires every button to onClick. onClick maps the tapped button to a
 * MessageViewActivity.ImageOrVideoSelection, passes it to the delegate unless Cancel was tapped,
 * and always dismisses.
 */
package com.talsadex.therapist.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.ui.activity.MessageViewActivity;

public class ImageOrVideoOptionFragment extends DialogFragment implements View.OnClickListener {
    private Boolean isPDFFlagEnabled = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ImageOrVideoSelectionDelegate or this cast throws
        // ClassCastException; it is stored here so onClick can report to it.
        imageOrVideoSelectionDelegate = (ImageOrVideoSelectionDelegate) context;
    }

    public interface ImageOrVideoSelectionDelegate {
        public void setSelection(MessageViewActivity.ImageOrVideoSelection selection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to false when the key is absent. onCreate runs before onCreateView, so the
            // flag is set by the time the PDF button's visibility is decided.
            isPDFFlagEnabled = getArguments().getBoolean("isPDFFlagEnabled", false);
        }
    }

    private ImageOrVideoSelectionDelegate imageOrVideoSelectionDelegate;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requests no title before the layout is inflated, since window features cannot be
        // requested once content exists.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_choose_image_or_video, container);
        // Make the selectPdfButton visible or invisible based on the flag
        Button selectPdfButton = view.findViewById(R.id.selectPdfButton);
        if (isPDFFlagEnabled) {
            selectPdfButton.setVisibility(View.VISIBLE);
        } else {
            selectPdfButton.setVisibility(View.GONE);
        }
        // While VideoChatManager reports an ongoing room, the video capture button and its divider
        // line are hidden. Choosing a video from the gallery stays available.
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
            ((Button) view.findViewById(R.id.captureVideoButton)).setVisibility(View.GONE);
            view.findViewById(R.id.videoViewLine).setVisibility(View.GONE);
        } else {
            ((Button) view.findViewById(R.id.captureVideoButton)).setVisibility(View.VISIBLE);
            view.findViewById(R.id.videoViewLine).setVisibility(View.VISIBLE);
        }
        ((Button) view.findViewById(R.id.addPresetButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.captureImageButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.selectImageButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.captureVideoButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.selectVideoButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.selectPdfButton)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Separates Cancel from real choices, so Cancel closes the dialog without telling the
        // delegate anything.
        Boolean cancel = false;
        // This initial value matters only for an id with no case, and every button wired in
        // onCreateView has its own case.
        MessageViewActivity.ImageOrVideoSelection selection = MessageViewActivity.ImageOrVideoSelection.ImageCapture;
        switch (view.getId()) {
            case R.id.captureImageButton:
                selection = MessageViewActivity.ImageOrVideoSelection.ImageCapture;
                break;
            case R.id.selectImageButton:
                selection = MessageViewActivity.ImageOrVideoSelection.ImageFromGallery;
                break;
            case R.id.captureVideoButton:
                selection = MessageViewActivity.ImageOrVideoSelection.VideoCapture;
                break;
            case R.id.selectVideoButton:
                selection = MessageViewActivity.ImageOrVideoSelection.VideoFromGallery;
                break;
            case R.id.cancelButton:
                cancel = true;
                break;
            case R.id.selectPdfButton:
                selection = MessageViewActivity.ImageOrVideoSelection.PdfFromFiles;
                break;
            case R.id.addPresetButton:
                selection = MessageViewActivity.ImageOrVideoSelection.AddPreset;
                break;
        }
        if (!cancel) {
            // The delegate gets the selection before dismiss runs, while the dialog is still
            // attached.
            imageOrVideoSelectionDelegate.setSelection(selection);
        }
        // Runs for every tap, including Cancel, so any button closes the dialog.
        dismiss();
    }

}
