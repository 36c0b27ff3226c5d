/*
 * Shows a read-only summary of an exercise or activity that a multi-page wizard has built, before
 * it is saved. onCreateDialog binds the views, routes every click to this fragment, hides sections
 * according to the delegate's kind flags, and then fills in the name, stills, thumbnail and video
 * previews from the delegate's exercise object. Tapping a preview opens a viewer activity with a
 * URI from the helper methods, which choose between a file under the app's files directory and a
 * server URL. The edit icons send the user back to a wizard page, and submit and cancel report to
 * the delegate; all three then dismiss the dialog. The delegate, and edit mode if it is needed,
 * must be set through the setters before the dialog is created.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.AudioActivity;
import com.talsadex.therapist.ui.activity.ViewImageActivity;
import com.talsadex.therapist.ui.activity.ViewTextActivity;
import com.talsadex.therapist.ui.activity.ViewVideoActivity;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.CreateExerciseDelegate;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the single click listener for every tappable view in the dialog, so onClick has to
 * tell the sources apart by view id.
 */
public class WizardSummaryDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView titleLabel;
    private TextView infoLabel;
    private TextView nameLabel;
    private TextView overviewVideoLabel;
    private TextView exerciseVideoLabel;
    private TextView stillsLabel;
    private TextView thumbnailLabel;
    private TextView anouncementLabel;
    private TextView goBackLabel;
    private LinearLayout overviewVideoContainer;
    private LinearLayout exerciseVideoContainer;
    private LinearLayout layoutStills;
    private LinearLayout layoutAnnouncement;

    private TextView cuesAndTipsTextView;
    private TextView instructionsTextView;

    /**
     * Assigned from the delegate in setDataToViews. Every URI helper and click handler reads it,
     * so they only work once the dialog has been created.
     */
    Exercise exercise;
    /**
     * When true, any piece of media may be either a local file or on the server, and the helpers
     * check for a local file first. When false, local paths are used without any check, except for
     * the thumbnail.
     */
    private boolean inEditMode;
    /**
     * Must be set before onCreateDialog runs, because setUpViews calls it straight away to choose
     * labels and hidden sections.
     */
    private CreateExerciseDelegate createExerciseDelegate;

    TextView exerciseName;
    /**
     * Holds the four still previews in order, so index i matches exercise.getStills()[i] and
     * wizard_summary_iv_still(i+1).
     */
    List<ImageView> stillsImageViewList = new ArrayList<>();
    ImageView overviewVideo;
    ImageView exerciseVideo;
    ImageView announcement;
    TextView stillsCount;
    ImageView thumbnail;

    ImageView nameWizard;
    ImageView videoWizard;
    ImageView stillWizard;
    ImageView instructionWizard;
    ImageView annoucementWizard;
    Button submitExercise;
    Button cancelButton;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView adds the content, which is why
        // this call comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_fragment_wizard_summary);

        // The order matters: setUpFonts and setDataToViews use fields that setUpViews assigns, and
        // setUpViews itself reads the delegate.
        setUpViews(dialog);
        setUpFonts();
        setDataToViews();
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim amount of zero leaves the screen behind the dialog undimmed.
        windowParams.dimAmount = 0.00f;
        window.setAttributes(windowParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The size is set here, once the dialog window exists, rather than in onCreateDialog. The
        // dialog is as wide as the display and 80dp shorter than it. For example, on a
        // 1920-pixel-tall display where the conversion gives 240 pixels, the dialog is 1680 pixels
        // tall.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = (int) (displayMetrics.heightPixels -
                Common.convertDpToPixel(80, getActivity()));
        getDialog().getWindow().setLayout(width, height);
    }

    private void setUpViews(Dialog dialog) {
        exerciseName = dialog.findViewById(R.id.wizard_summary_tv_name);
        overviewVideo = dialog.findViewById(R.id.wizard_summary_iv_overview);
        exerciseVideo = dialog.findViewById(R.id.wizard_summary_iv_exercise);
        overviewVideoContainer = dialog.findViewById(R.id.summary_overview_video_container);
        exerciseVideoContainer = dialog.findViewById(R.id.summary_exercise_video_container);
        layoutAnnouncement = dialog.findViewById(R.id.summary_layout_announcement);
        layoutStills = dialog.findViewById(R.id.summary_layout_stills);

        stillsCount = dialog.findViewById(R.id.wizard_summary_tv_stills);

        overviewVideoLabel = dialog.findViewById(R.id.summary_overview_video_label);
        exerciseVideoLabel = dialog.findViewById(R.id.summary_exercise_video_label);
        stillsLabel = dialog.findViewById(R.id.summary_stills_label);
        thumbnailLabel = dialog.findViewById(R.id.summary_thumbnail_label);
        anouncementLabel = dialog.findViewById(R.id.summary_announcement_label);
        goBackLabel = dialog.findViewById(R.id.summary_go_back_label);
        nameLabel = dialog.findViewById(R.id.wizard_summary_name);
        titleLabel = dialog.findViewById(R.id.wizard_summary_header);
        infoLabel = dialog.findViewById(R.id.wizard_summary_info);

        // Cleared before refilling so that a dialog created again for the same fragment does not
        // keep image views from an earlier dialog.
        stillsImageViewList.clear();
        stillsImageViewList.add((ImageView) dialog.findViewById(R.id.wizard_summary_iv_still1));
        stillsImageViewList.add((ImageView) dialog.findViewById(R.id.wizard_summary_iv_still2));
        stillsImageViewList.add((ImageView) dialog.findViewById(R.id.wizard_summary_iv_still3));
        stillsImageViewList.add((ImageView) dialog.findViewById(R.id.wizard_summary_iv_still4));

        thumbnail = dialog.findViewById(R.id.wizard_summary_iv_thumbnail);

        cuesAndTipsTextView = dialog.findViewById(R.id.wizardSummaryTipsTextView);
        instructionsTextView = dialog.findViewById(R.id.wizardSummaryInstructionsTextView);
        announcement = dialog.findViewById(R.id.wizard_summary_tv_announcement);

        nameWizard = dialog.findViewById(R.id.wizard_summary_iv_wizard_name);
        videoWizard = dialog.findViewById(R.id.wizard_summary_iv_wizard_video);
        stillWizard = dialog.findViewById(R.id.wizard_summary_iv_wizard_stills);
        instructionWizard = dialog.findViewById(R.id.wizard_summary_iv_wizard_instructions);
        annoucementWizard = dialog.findViewById(R.id.wizard_summary_iv_wizard_announcement);

        submitExercise = dialog.findViewById(R.id.wizard_summary_button_submit);

        cancelButton = dialog.findViewById(R.id.summary_cancel_button);


        // Every tappable view, including the four stills below, is wired to this fragment's
        // onClick.
        nameWizard.setOnClickListener(this);
        videoWizard.setOnClickListener(this);
        stillWizard.setOnClickListener(this);
        instructionWizard.setOnClickListener(this);
        annoucementWizard.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        for (ImageView iv : stillsImageViewList){
            iv.setOnClickListener(this);
        }

        overviewVideo.setOnClickListener(this);
        exerciseVideo.setOnClickListener(this);
        thumbnail.setOnClickListener(this);
        cuesAndTipsTextView.setOnClickListener(this);
        instructionsTextView.setOnClickListener(this);
        announcement.setOnClickListener(this);
        submitExercise.setOnClickListener(this);

        // The default wording says "exercise". The activity branch below replaces it with
        // "activity".
        infoLabel.setText(getResources().getString(R.string.wizard_summary_info,"exercise"));

        // This check picks the save button text; the next check picks which sections to hide.
        if(createExerciseDelegate.isActivity() ){
            submitExercise.setText(getResources().getString(R.string.save_activity));
        } else{
            submitExercise.setText(getResources().getString(R.string.save_exercise));
        }

        // Activities lose the exercise video, the announcement and the cues and tips. A video
        // activity then reuses the overview container as its single video and drops the stills. An
        // image activity relabels the stills as images and drops the count and both videos. Views
        // hidden here are never shown again, because the display methods only ever hide
        // containers.
        if(createExerciseDelegate.isActivity()){


            infoLabel.setText(getResources().getString(R.string.wizard_summary_info,"activity"));

            exerciseVideoContainer.setVisibility(View.GONE);
            annoucementWizard.setVisibility(View.GONE);
            cuesAndTipsTextView.setVisibility(View.GONE);
            layoutAnnouncement.setVisibility(View.GONE);

            titleLabel.setText(R.string.text_activity_complete_title);

            if(createExerciseDelegate.isVideoActivity()){
                overviewVideoLabel.setText(R.string.label_summary_video);
                stillWizard.setVisibility(View.GONE);
                layoutStills.setVisibility(View.GONE);
            } else if(createExerciseDelegate.isImageActivity()){
                stillsLabel.setText(R.string.label_images);
                stillsCount.setVisibility(View.GONE);
                overviewVideoContainer.setVisibility(View.GONE);
                exerciseVideoContainer.setVisibility(View.GONE);
                videoWizard.setVisibility(View.GONE);
            }

        } else if(createExerciseDelegate.isQuickExercise()){
            annoucementWizard.setVisibility(View.GONE);
            cuesAndTipsTextView.setVisibility(View.GONE);
            layoutAnnouncement.setVisibility(View.GONE);

            titleLabel.setText(R.string.text_exercise_quick_title);
        }

    }

    private void setUpFonts() {
        Fonts.getSharedFontsManager().setFont(getActivity(),overviewVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),exerciseVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),stillsLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),thumbnailLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),anouncementLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),goBackLabel, 1);

        Fonts.getSharedFontsManager().setFont(getActivity(),stillsCount, 1);


        Fonts.getSharedFontsManager().setFont(getActivity(),cuesAndTipsTextView, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),instructionsTextView, 1);

        Fonts.getSharedFontsManager().setFont(getActivity(),submitExercise, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(),exerciseName, 1);

        Fonts.getSharedFontsManager().setFont(getActivity(),nameLabel, 1);
        // Only the header uses font code 4; every other label, text view and the submit button
        // uses code 1.
        Fonts.getSharedFontsManager().setFont(getActivity(),titleLabel, 4);
        Fonts.getSharedFontsManager().setFont(getActivity(),infoLabel, 1);

    }

    private void setDataToViews() {
        // The exercise is fetched once here and cached in the field that every later helper and
        // click handler reads.
        exercise = createExerciseDelegate.getExerciseObject();
        exerciseName.setText(exercise.getName());

        updateStills();
        displayThumbnail();

        displayOverviewVideoThumbnail();
        displayExerciseVideoThumbnail();

    }

    private void updateStills() {

        // With three stills the count reads "3 / 4", the first three previews are made visible and
        // loaded, and the fourth keeps its layout visibility. With null the count reads "0/4" and
        // no preview is touched.
        if (exercise.getStills() != null) {
            stillsCount.setText(exercise.getStills().length + " / 4");
            for (int i = 0; i < exercise.getStills().length; i++) {
                stillsImageViewList.get(i).setVisibility(View.VISIBLE);
                displayStill(i, stillsImageViewList.get(i));
            }
        } else {
            stillsCount.setText("0/4");
        }
    }

    private void displayThumbnail() {

        // generateThumbnailUri already returns either the local header thumbnail path or a remote
        // thumbnail URL. In edit mode, the check repeats that choice: local files go to
        // setImageURI, and URLs go to the image loader, which fits the image to the view. Outside
        // edit mode, the string is parsed straight into setImageURI.
        if (inEditMode) {
            if (Common.checkIfLocalFile(generateThumbnailUri())) {
                thumbnail.setImageURI(Uri.parse(generateThumbnailUri()));
            } else {
                Common.getImageLoader(getActivity())
                        .load(generateThumbnailUri())
                        .fit()
                        .into(thumbnail);
            }
        } else {
            thumbnail.setImageURI(Uri.parse(generateThumbnailUri()));
        }

    }

    private void displayStill(int i, ImageView stillImageView) {

        if (inEditMode) {
            // Checks the local still file for this id. If there is none, generateStillImageUri(i)
            // repeats the check and gives the server media URL for the image loader.
            if (Common.checkIfLocalFile(generateLocalStillUri(exercise.getStills()[i]))) {
                stillImageView.setImageURI(Uri.parse(generateLocalStillUri(exercise.getStills()[i])));
            } else {
                Common.getImageLoader(getActivity())
                        .load(generateStillImageUri(i))
                        .fit()
                        .into(stillImageView);
            }
        } else {
            stillImageView.setImageURI(Uri.parse(generateStillImageUri(i)));
        }

    }

    private void displayExerciseVideoThumbnail() {
        // A null or empty video id hides the whole container. Otherwise the preview shows the
        // exercise's thumbnail image, chosen with the same local-or-remote logic as
        // displayThumbnail, not a frame taken from the video.
        if (exercise.getExerciseVideo() == null || exercise.getExerciseVideo().equals("")) {
            exerciseVideoContainer.setVisibility(View.GONE);
        } else {
            if (inEditMode) {
                if (Common.checkIfLocalFile(generateThumbnailUri())) {
                    exerciseVideo.setImageURI(Uri.parse(generateThumbnailUri()));
                } else {
                    Common.getImageLoader(getActivity())
                            .load(generateThumbnailUri())
                            .fit()
                            .into(exerciseVideo);
                }
            } else {
                exerciseVideo.setImageURI(Uri.parse(generateThumbnailUri()));
            }
        }
    }

    private void displayOverviewVideoThumbnail() {
        // Same steps as displayExerciseVideoThumbnail, but keyed on the overview video id and its
        // own container.
        if (exercise.getOverviewVideo() == null || exercise.getOverviewVideo().equals("")) {
            overviewVideoContainer.setVisibility(View.GONE);
        } else {
            if (inEditMode) {
                if (Common.checkIfLocalFile(generateThumbnailUri())) {
                    overviewVideo.setImageURI(Uri.parse(generateThumbnailUri()));
                } else {
                    Common.getImageLoader(getActivity())
                            .load(generateThumbnailUri())
                            .fit()
                            .into(overviewVideo);
                }
            } else {
                overviewVideo.setImageURI(Uri.parse(generateThumbnailUri()));
            }
        }
    }

    @Override
    public void onClick(View view) {

        // View ids from the dialog layout pick the handler. Ids that are not listed are ignored.
        switch (view.getId()) {

            case R.id.wizard_summary_iv_overview:
                overviewVideoClicked();
                break;
            case R.id.wizard_summary_iv_exercise:
                exerciseVideoClicked();
                break;
            case R.id.wizard_summary_iv_thumbnail:
                thumbnailClicked();
                break;
            case R.id.wizardSummaryTipsTextView:
                cuesAndTipsClicked();
                break;
            case R.id.wizardSummaryInstructionsTextView:
                instructionsClicked();
                break;
            case R.id.wizard_summary_tv_announcement:
                announcementClicked();
                break;

            // The delegate is told about the submit before the dialog closes, so it still sees the
            // exercise as it was summarised.
            case R.id.wizard_summary_button_submit:
                submitClicked();
                dismissDialog();
                break;

            case R.id.summary_cancel_button:
                cancelClicked();
                dismissDialog();
                break;

            case R.id.wizard_summary_iv_still1:
                onStill1Clicked();
                break;
            case R.id.wizard_summary_iv_still2:
                onStill2Clicked();
                break;
            case R.id.wizard_summary_iv_still3:
                onStill3Clicked();
                break;
            case R.id.wizard_summary_iv_still4:
                onStill4Clicked();
                break;

            // Each edit icon resets the delegate's page indicators first, then moves to the
            // matching wizard page, then closes the summary.
            case R.id.wizard_summary_iv_wizard_name:
                createExerciseDelegate.resetPageIndicators();
                createExerciseDelegate.navigateToNamePage();
                dismissDialog();
                break;

            case R.id.wizard_summary_iv_wizard_video:
                createExerciseDelegate.resetPageIndicators();
                createExerciseDelegate.navigateToVideoPage();
                dismissDialog();
                break;

            case R.id.wizard_summary_iv_wizard_stills:
                createExerciseDelegate.resetPageIndicators();
                createExerciseDelegate.navigateToStillsPage();
                dismissDialog();
                break;

            case R.id.wizard_summary_iv_wizard_instructions:
                createExerciseDelegate.resetPageIndicators();
                createExerciseDelegate.navigateToInstructionsPage();
                dismissDialog();
                break;

            case R.id.wizard_summary_iv_wizard_announcement:
                createExerciseDelegate.resetPageIndicators();
                createExerciseDelegate.navigateToAnnouncementPage();
                dismissDialog();
                break;
        }
    }



    /**
     * The four still handlers map the buttons, numbered from 1, to stills indexes 0 to 3.
     */
    private void onStill4Clicked() {
        showImageActivity(generateStillImageUri(3));
    }

    private void onStill3Clicked() {
        showImageActivity(generateStillImageUri(2));
    }

    private void onStill2Clicked() {
        showImageActivity(generateStillImageUri(1));
    }

    private void onStill1Clicked() {
        showImageActivity(generateStillImageUri(0));
    }

    private void overviewVideoClicked() {
        Intent viewVideoIntent = new Intent(getActivity(), ViewVideoActivity.class);
        // ViewVideoActivity receives the playable URI as "video" and the video's media id as
        // "messageId".
        viewVideoIntent.putExtra("video", generateOverviewVideoUri());
        viewVideoIntent.putExtra("messageId", exercise.getOverviewVideo());
        startActivity(viewVideoIntent);
    }

    private void exerciseVideoClicked() {
        Intent viewVideoIntent = new Intent(getActivity(), ViewVideoActivity.class);
        viewVideoIntent.putExtra("video", generateExerciseVideoUri());
        viewVideoIntent.putExtra("messageId", exercise.getExerciseVideo());
        startActivity(viewVideoIntent);
    }

    private void thumbnailClicked() {
        showImageActivity(generateThumbnailUri());
    }

    private void cuesAndTipsClicked() {
        Intent viewTextIntent = new Intent(getActivity(), ViewTextActivity.class);
        viewTextIntent.putExtra("text", exercise.getCuesAndTips());
        startActivity(viewTextIntent);
    }

    private void instructionsClicked() {
        Intent viewTextIntent = new Intent(getActivity(), ViewTextActivity.class);
        viewTextIntent.putExtra("text", exercise.getInstructions());
        startActivity(viewTextIntent);
    }

    private void announcementClicked() {
        Intent viewAudioIntent = new Intent(getActivity(), AudioActivity.class);
        viewAudioIntent.putExtra("audio", generateAnnouncementUri());
        // Unlike the video handlers, the audio viewer gets the exercise id, not a media id, as
        // "messageId".
        viewAudioIntent.putExtra("messageId", exercise.getExerciseId());
        startActivity(viewAudioIntent);
    }

    private void submitClicked() {
        // Activities are marked report-only on the delegate's shared exercise object before
        // onExerciseSubmitted, so the flag is already set when the delegate handles the submit.
        if (createExerciseDelegate.isActivity()) {
            createExerciseDelegate.getExerciseObject().setReportOnly(true);
        }
        createExerciseDelegate.onExerciseSubmitted();
    }

    private void cancelClicked() {
        createExerciseDelegate.closeSummaryPage();
    }

    /**
     * Shared by the thumbnail and still handlers: ViewImageActivity reads the path or URL from the
     * "image" extra.
     */
    private void showImageActivity(String url) {
        Intent viewImageIntent = new Intent(getActivity(), ViewImageActivity.class);
        viewImageIntent.putExtra("image", url);
        startActivity(viewImageIntent);
    }

    // Media Uri generator helper methods

    private String generateStillImageUri(int stillImageNumber) {
        // In edit mode, returns the local still path if that file exists, and otherwise the
        // image-loader media URL for the same id. Outside edit mode, it always returns the local
        // path, whether or not the file exists.
        if (inEditMode) {
            return Common.checkIfLocalFile(generateLocalStillUri(exercise.getStills()[stillImageNumber])) ?
                    generateLocalStillUri(exercise.getStills()[stillImageNumber]) : generateMediaUriForPicasso(exercise.getStills()[stillImageNumber]);
        } else {
            return generateLocalStillUri(exercise.getStills()[stillImageNumber]);
        }
    }

    private String generateLocalStillUri(String imageId) {
        // Local stills live under the app's files directory as wizard_files/image/<id>.jpg.
        return getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/image/" + imageId + ".jpg";
    }

    private String generateOverviewVideoUri() {
        if (inEditMode) {
            // In edit mode, the stored local path is used only if it is not null and the file
            // exists; otherwise the server URL is built from the video id. Outside edit mode, the
            // stored local path is returned unchanged and may be null.
            return (exercise.getOverviewVideoLocalPath() == null ||
                    !Common.checkIfLocalFile(exercise.getOverviewVideoLocalPath())) ?
                    generateMediaUri(exercise.getOverviewVideo()) : exercise.getOverviewVideoLocalPath();
        } else {
            return exercise.getOverviewVideoLocalPath();
        }
    }

    private String generateExerciseVideoUri() {
        if (inEditMode) {
            return (exercise.getExerciseVideoLocalPath() == null ||
                    !Common.checkIfLocalFile(exercise.getExerciseVideoLocalPath())) ?
                    generateMediaUri(exercise.getExerciseVideo()) : exercise.getExerciseVideoLocalPath();
        } else {
            return exercise.getExerciseVideoLocalPath();
        }
    }

    private String generateAnnouncementUri() {
        if (inEditMode) {
            // The stored local path acts as a prefix: with prefix "/a/" and id "x1" the result is
            // "/a/x1.wav". In edit mode, the existence check runs on the stored path itself, and a
            // failed check falls back to the server URL built from the announcement id.
            return (exercise.getAnnouncementLocalPath() == null ||
                    !Common.checkIfLocalFile(exercise.getAnnouncementLocalPath())) ?
                    generateMediaUri(exercise.getAnnouncement()) : exercise.getAnnouncementLocalPath() + exercise.getAnnouncement() + ".wav";
        } else {
            return exercise.getAnnouncementLocalPath() + exercise.getAnnouncement() + ".wav";
        }
    }

    /**
     * Unlike the other helpers, this ignores inEditMode. It prefers the local header thumbnail
     * whenever that file exists, and otherwise gives a remote thumbnail URL built from the
     * exercise id and thumbnail id.
     */
    private String generateThumbnailUri() {
        String thumbnailImageId = exercise.getThumbnail();
        return Common.checkIfLocalFile(localImagePath(thumbnailImageId)) ? localImagePath(thumbnailImageId) :
                ThumbnailUrlGenerator.generateExerciseThumbnailUrlForPicasso(exercise.getExerciseId(), thumbnailImageId); }

    private String localImagePath(String thumbnailImageId) {
        // Local header thumbnails live under wizard_files/header_thumbnail/<id>.jpg, separately
        // from the stills.
        return getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/header_thumbnail/" + thumbnailImageId + ".jpg";
    }

    private String generateMediaUri(String mediaId) {
        // Builds the plain media URL from the base URL, exercise id and media id. The video and
        // announcement helpers use this one.
        return ThumbnailUrlGenerator.generateMediaUrl(Common.getFullBaseUrl(), exercise.getExerciseId(), mediaId);
    }

    private String generateMediaUriForPicasso(String mediaId) {
        // The image-loader variant of the media URL, used only for stills that have no local file.
        return ThumbnailUrlGenerator.generateMediaUrlForPicasso(Common.getFullBaseUrl(), exercise.getExerciseId(), mediaId);
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * Must be called before the dialog is created, because setUpViews and setDataToViews both
     * depend on the delegate.
     */
    public void setCreateExerciseDelegate(CreateExerciseDelegate createExerciseDelegate) {
        this.createExerciseDelegate = createExerciseDelegate;
    }

    /**
     * Read during view setup and again on each click, so it should be set before the dialog is
     * shown.
     */
    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }
}
