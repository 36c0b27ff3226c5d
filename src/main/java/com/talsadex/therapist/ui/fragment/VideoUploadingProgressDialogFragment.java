package com.talsadex.therapist.ui.fragment;

/**
 * Upload progress of the wizard's media. The argument "selectedWizardType" names what is
 * uploaded; there is nothing to cancel.
 */
public class VideoUploadingProgressDialogFragment extends VideoProcessingProgressDialogFragment {

    @Override
    protected String getTitle() {
        String type = getArguments() != null ? getArguments().getString("selectedWizardType") : null;
        return type != null && type.startsWith("activity") ? "Uploading activity" : "Uploading exercise";
    }
}
