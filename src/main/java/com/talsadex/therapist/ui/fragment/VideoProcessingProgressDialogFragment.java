/*
 * Shows a dialog that back and outside taps cannot dismiss, with a horizontal progress bar and the
 * percentage in its title. setProgress stores the value and posts updateProgress to the main
 * looper. updateProgress applies the value only once onCreateDialog has built alertDialog, and
 * onCreateDialog also calls it, so a value set earlier shows at once. Subclasses change only the
 * title text, through getTitle.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Shows how far a video crop has got. Cancel tells the listener, which stops the processing.
 */
public class VideoProcessingProgressDialogFragment extends DialogFragment {

    private VideoProcessingProgressListener videoProcessingProgressListener;
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    private int progress;

    public interface VideoProcessingProgressListener {
        void onDialogCancelled();
    }

    public void setVideoProcessingProgressListener(VideoProcessingProgressListener videoProcessingProgressListener) {
        this.videoProcessingProgressListener = videoProcessingProgressListener;
    }

    protected String getTitle() {
        return "Processing video";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        setCancelable(false);
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // 20 dp converted to pixels: a density of 2.0 gives 40 px on every side.
        int padding = (int) (getResources().getDisplayMetrics().density * 20.0f);
        progressBar.setPadding(padding, padding, padding, padding);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(progressBar);
        // The listener is read here, so it must be set before the dialog is created or there is no
        // Cancel button.
        if (videoProcessingProgressListener != null) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    videoProcessingProgressListener.onDialogCancelled();
                }
            });
        }
        alertDialog = builder.setTitle(getTitle() + " 0%").create();
        // Replaces the 0% title with the stored progress, which may have arrived before the dialog
        // existed.
        updateProgress();
        return alertDialog;
    }

    /**
     * percent is 0 to 100. It may arrive on any thread and before the dialog is built; the dialog
     * then starts from the latest value.
     */
    public void setProgress(int percent) {
        this.progress = percent;
        // Views are touched only on the main thread; the posted update reads progress when it
        // runs, so it shows whatever value was set last.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        });
    }

    private void updateProgress() {
        // Null until onCreateDialog runs; progressBar is assigned in that same call, so it is
        // non-null here too.
        if (alertDialog != null) {
            progressBar.setProgress(progress);
            alertDialog.setTitle(getTitle() + " " + progress + "%");
        }
    }
}
