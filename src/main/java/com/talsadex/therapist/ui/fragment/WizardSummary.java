/*
 * Shows a read-only summary of an exercise being built in a multi-page wizard, and lets the user
 * preview each media item or jump back to a wizard page. onCreateView inflates the layout, binds
 * the views with this fragment as their shared click listener, and applies fonts. setData then
 * pulls the Exercise from the inherited delegate and fills the views, so it must run after the
 * view exists. The inEditMode flag decides whether media paths are checked on disk first and fall
 * back to server URLs loaded with Picasso. onClick routes each tap either to a viewer activity,
 * through an Intent with string extras, or to a delegate call for navigation, submission or
 * closing.
 */
package com.talsadex.therapist.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.AudioActivity;
import com.talsadex.therapist.ui.activity.ViewImageActivity;
import com.talsadex.therapist.ui.activity.ViewTextActivity;
import com.talsadex.therapist.ui.activity.ViewVideoActivity;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WizardSummary extends BaseExerciseFragment implements View.OnClickListener {

    /**
     * Taken from the delegate in setDataToViews and null until then; every path generator
     * dereferences it, so the click handlers depend on setData having run.
     */
    Exercise exercise;

    TextView exerciseName;

    private TextView goBackLabel;
    private TextView overviewVideoLabel;
    private TextView exerciseVideoLabel;
    private TextView stillsLabel;
    private TextView thumbnailLabel;
    private TextView anouncementLabel;
    TextView stillsCount;
    private LinearLayout exerciseVideoContainer;
    private LinearLayout overviewVideoContainer;
    private TextView instructionsTextView;
    private TextView cuesAndTipsTextView;
    private TextView nameLabel;
    private TextView titleLabel;
    private TextView infoLabel;
    /**
     * Set only by setData when it gets a non-null array, and nothing clears it, so once true it
     * stays true for this fragment instance. When true, local files are preferred and missing ones
     * fall back to server URLs.
     */
    private boolean inEditMode;

    ImageView overviewVideo;
    ImageView exerciseVideo;
    ImageView announcement;
    ImageView thumbnail;
    /**
     * Holds the four still views in slot order: index i here matches stills[i] of the exercise,
     * and updateStills, displayStill and the still click handlers all rely on that order.
     */
    List<ImageView> stillsImageViewList = new ArrayList<ImageView>();

    /**
     * Icons that send the user back to a wizard page through the delegate.
     */
    ImageView nameWizard;
    ImageView videoWizard;
    ImageView stillWizard;
    ImageView announcementWizard;
    ImageView instructionWizard;

    Button submitExercise;
    Button cancelButton;

    /**
     * Returns a fragment with no arguments; its exercise is supplied later through the delegate
     * when setData runs.
     */
    public static WizardSummary newInstance(String exerciseId) {
        WizardSummary fragment = new WizardSummary();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can hide the save item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_summary, container, false);
        // Views must be bound before fonts are applied, and both steps must finish before setData
        // writes into the views.
        setUpViews(view);
        setUpFonts();
        return view;
    }

    @Override
    public void setData(String[] strings) {
        // Any non-null array, even an empty one, switches to edit mode; null leaves the current
        // mode unchanged and still refreshes the views.
        if (strings != null)
            inEditMode = true;
        setDataToViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The save item comes from a menu inflated elsewhere; this page submits through its own
        // button, so the item is hidden whenever it is present.
        MenuItem saveItem = menu.findItem(R.id.wizardMenuItemSave);
        if (saveItem != null)
            saveItem.setVisible(false);
    }

    private void setUpViews(View view) {
        exerciseName = (TextView) view.findViewById(R.id.wizard_summary_tv_name);
        overviewVideo = (ImageView) view.findViewById(R.id.wizard_summary_iv_overview);
        exerciseVideo = (ImageView) view.findViewById(R.id.wizard_summary_iv_exercise);
        overviewVideoContainer = (LinearLayout) view.findViewById(R.id.summary_overview_video_container);
        exerciseVideoContainer = (LinearLayout) view.findViewById(R.id.summary_exercise_video_container);
        stillsCount = (TextView) view.findViewById(R.id.wizard_summary_tv_stills);
        overviewVideoLabel = (TextView) view.findViewById(R.id.summary_overview_video_label);
        exerciseVideoLabel = (TextView) view.findViewById(R.id.summary_exercise_video_label);
        stillsLabel = (TextView) view.findViewById(R.id.summary_stills_label);
        thumbnailLabel = (TextView) view.findViewById(R.id.summary_thumbnail_label);
        anouncementLabel = (TextView) view.findViewById(R.id.summary_announcement_label);
        goBackLabel = (TextView) view.findViewById(R.id.summary_go_back_label);
        nameLabel = (TextView) view.findViewById(R.id.wizard_summary_name);
        titleLabel = (TextView) view.findViewById(R.id.wizard_summary_header);
        infoLabel = (TextView) view.findViewById(R.id.wizard_summary_info);

        // Clearing first keeps the list at exactly four entries when the view is recreated,
        // because the list is a field that outlives the view.
        stillsImageViewList.clear();
        stillsImageViewList.add((ImageView) view.findViewById(R.id.wizard_summary_iv_still1));
        stillsImageViewList.add((ImageView) view.findViewById(R.id.wizard_summary_iv_still2));
        stillsImageViewList.add((ImageView) view.findViewById(R.id.wizard_summary_iv_still3));
        stillsImageViewList.add((ImageView) view.findViewById(R.id.wizard_summary_iv_still4));

        thumbnail = (ImageView) view.findViewById(R.id.wizard_summary_iv_thumbnail);
        cuesAndTipsTextView = (TextView) view.findViewById(R.id.wizardSummaryTipsTextView);
        instructionsTextView = (TextView) view.findViewById(R.id.wizardSummaryInstructionsTextView);
        announcement = (ImageView) view.findViewById(R.id.wizard_summary_tv_announcement);

        nameWizard = (ImageView) view.findViewById(R.id.wizard_summary_iv_wizard_name);
        videoWizard = (ImageView) view.findViewById(R.id.wizard_summary_iv_wizard_video);
        stillWizard = (ImageView) view.findViewById(R.id.wizard_summary_iv_wizard_stills);
        instructionWizard = (ImageView) view.findViewById(R.id.wizard_summary_iv_wizard_instructions);
        announcementWizard = (ImageView) view.findViewById(R.id.wizard_summary_iv_wizard_announcement);

        submitExercise = (Button) view.findViewById(R.id.wizard_summary_button_submit);
        cancelButton = (Button) view.findViewById(R.id.summary_cancel_button);

        // Every tappable view shares this fragment as its listener and onClick tells them apart by
        // id, so a new view needs both a listener here and a case there.
        nameWizard.setOnClickListener(this);
        videoWizard.setOnClickListener(this);
        stillWizard.setOnClickListener(this);
        instructionWizard.setOnClickListener(this);
        announcementWizard.setOnClickListener(this);

        cancelButton.setOnClickListener(this);

        for (ImageView imgView : stillsImageViewList)
            imgView.setOnClickListener(this);

        overviewVideo.setOnClickListener(this);
        exerciseVideo.setOnClickListener(this);
        thumbnail.setOnClickListener(this);
        cuesAndTipsTextView.setOnClickListener(this);
        instructionsTextView.setOnClickListener(this);
        announcement.setOnClickListener(this);
        submitExercise.setOnClickListener(this);
    }

    private void setUpFonts() {
        // The third argument selects a style from the font manager; every view here uses 1 except
        // the header, which uses 4.
        Fonts.getSharedFontsManager().setFont(getActivity(), overviewVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), exerciseVideoLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), stillsLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), thumbnailLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), anouncementLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), goBackLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), stillsCount, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), cuesAndTipsTextView, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), instructionsTextView, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), submitExercise, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), exerciseName, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), nameLabel, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), titleLabel, 4);
        Fonts.getSharedFontsManager().setFont(getActivity(), infoLabel, 1);
    }

    private void setDataToViews() {
        // Assumes the delegate already holds a non-null exercise. The order of the steps below
        // doesn't matter, because each one writes to different views.
        exercise = createExerciseDelegate.getExerciseObject();
        exerciseName.setText(exercise.getName());
        updateStills();
        displayThumbnail();
        displayOverviewVideoThumbnail();
        displayExerciseVideoThumbnail();
    }

    private void updateStills() {
        if (exercise.getStills() != null) {
            // Assumes at most four stills, one per view in stillsImageViewList. Views for missing
            // stills are hidden. For example, 2 stills display as "2 / 4", and
            // null stills as "0/4".
            stillsCount.setText(exercise.getStills().length + " / 4");
            // The loop runs over the four views, not over the array, so an array longer than four
            // shows only its first four items while the count reads, for example, "6 / 4".
            for (int i = 0; i < stillsImageViewList.size(); i++) {
                if (i >= exercise.getStills().length) {
                    // INVISIBLE rather than GONE keeps the slot's layout space, so the remaining
                    // slots don't shift.
                    stillsImageViewList.get(i).setVisibility(View.INVISIBLE);
                    continue;
                }
                stillsImageViewList.get(i).setVisibility(View.VISIBLE);
                displayStill(i, stillsImageViewList.get(i));
            }
        } else {
            stillsCount.setText("0/4");
            for (ImageView imgView : stillsImageViewList)
                imgView.setVisibility(View.INVISIBLE);
        }
    }

    private void displayThumbnail() {
        // generateThumbnailUri already returns the local path when that file exists, otherwise a
        // server URL. In edit mode the local case is set directly and the URL case goes through
        // Picasso; outside edit mode the result is always passed to setImageURI.
        if (inEditMode) {
            if (Common.checkIfLocalFile(generateThumbnailUri()))
                thumbnail.setImageURI(Uri.parse(generateThumbnailUri()));
            else
                Picasso.with(getActivity()).load(generateThumbnailUri()).fit().into(thumbnail);
        } else
            thumbnail.setImageURI(Uri.parse(generateThumbnailUri()));
    }

    private void displayStill(int index, ImageView imgView) {
        if (inEditMode) {
            // Example: stills {"a","b"}, index 1, edit mode. If .../wizard_files/image/b.jpg
            // exists it is shown directly; otherwise Picasso loads the media URL that
            // generateStillImageUri builds for "b".
            if (Common.checkIfLocalFile(generateLocalStillUri(exercise.getStills()[index])))
                imgView.setImageURI(Uri.parse(generateLocalStillUri(exercise.getStills()[index])));
            else
                Picasso.with(getActivity()).load(generateStillImageUri(index)).fit().into(imgView);
        } else
            imgView.setImageURI(Uri.parse(generateStillImageUri(index)));
    }

    private void displayExerciseVideoThumbnail() {
        // A null or empty video id hides the whole container. Otherwise the preview image is the
        // exercise thumbnail from generateThumbnailUri, not anything derived from the video.
        if (exercise.getExerciseVideo() == null || exercise.getExerciseVideo().equals("")) {
            exerciseVideoContainer.setVisibility(View.GONE);
        } else {
            exerciseVideoContainer.setVisibility(View.VISIBLE);
            if (inEditMode) {
                if (Common.checkIfLocalFile(generateThumbnailUri()))
                    exerciseVideo.setImageURI(Uri.parse(generateThumbnailUri()));
                else
                    Picasso.with(getActivity()).load(generateThumbnailUri()).fit().into(exerciseVideo);
            } else
                exerciseVideo.setImageURI(Uri.parse(generateThumbnailUri()));
        }
    }

    private void displayOverviewVideoThumbnail() {
        // Same rule as the exercise video: hidden for a null or empty id, otherwise the exercise
        // thumbnail is shown as the preview.
        if (exercise.getOverviewVideo() == null || exercise.getOverviewVideo().equals("")) {
            overviewVideoContainer.setVisibility(View.GONE);
        } else {
            overviewVideoContainer.setVisibility(View.VISIBLE);
            if (inEditMode) {
                if (Common.checkIfLocalFile(generateThumbnailUri()))
                    overviewVideo.setImageURI(Uri.parse(generateThumbnailUri()));
                else
                    Picasso.with(getActivity()).load(generateThumbnailUri()).fit().into(overviewVideo);
            } else
                overviewVideo.setImageURI(Uri.parse(generateThumbnailUri()));
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall to default and do nothing.
        switch (v.getId()) {
            case R.id.wizard_summary_iv_overview:
                overviewVideoClicked();
                break;
            case R.id.wizard_summary_iv_exercise:
                exerciseVideoClicked();
                break;
            case R.id.wizard_summary_tv_announcement:
                announcementClicked();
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
            // These cases only ask the delegate to switch pages; this fragment keeps no record of
            // the navigation.
            case R.id.wizard_summary_iv_wizard_name:
                createExerciseDelegate.navigateToNamePage();
                break;
            case R.id.wizard_summary_iv_wizard_video:
                createExerciseDelegate.navigateToVideoPage();
                break;
            case R.id.wizard_summary_iv_wizard_stills:
                createExerciseDelegate.navigateToStillsPage();
                break;
            case R.id.wizard_summary_iv_wizard_instructions:
                createExerciseDelegate.navigateToInstructionsPage();
                break;
            case R.id.wizard_summary_iv_wizard_announcement:
                createExerciseDelegate.navigateToAnnouncementPage();
                break;
            case R.id.wizard_summary_button_submit:
                submitClicked();
                break;
            case R.id.summary_cancel_button:
                cancelClicked();
                break;
            default:
                break;
        }
    }

    /**
     * Still slots map to zero-based indices, so still4 opens stills[3]. The index must be within
     * the stills array, because generateStillImageUri reads it without a bounds check.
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
        // The viewer gets the playable path or URL under "video" and the raw overview id under
        // "messageId".
        Intent intent = new Intent(getActivity(), ViewVideoActivity.class);
        intent.putExtra("video", generateOverviewVideoUri());
        intent.putExtra("messageId", exercise.getOverviewVideo());
        startActivity(intent);
    }

    private void exerciseVideoClicked() {
        Intent intent = new Intent(getActivity(), ViewVideoActivity.class);
        intent.putExtra("video", generateExerciseVideoUri());
        intent.putExtra("messageId", exercise.getExerciseVideo());
        startActivity(intent);
    }

    private void thumbnailClicked() {
        showImageActivity(generateThumbnailUri());
    }

    private void cuesAndTipsClicked() {
        Intent intent = new Intent(getActivity(), ViewTextActivity.class);
        // The viewer receives the tips text itself under "text"; instructionsClicked passes the
        // instructions the same way.
        intent.putExtra("text", exercise.getCuesAndTips());
        startActivity(intent);
    }

    private void instructionsClicked() {
        Intent intent = new Intent(getActivity(), ViewTextActivity.class);
        intent.putExtra("text", exercise.getInstructions());
        startActivity(intent);
    }

    private void announcementClicked() {
        Intent intent = new Intent(getActivity(), AudioActivity.class);
        intent.putExtra("audio", generateAnnouncementUri());
        // Unlike the video handlers, messageId here is the exercise id, not the announcement id.
        intent.putExtra("messageId", exercise.getExerciseId());
        startActivity(intent);
    }

    private void submitClicked() {
        // Submission and closing are left to the delegate; this fragment saves nothing itself.
        createExerciseDelegate.onExerciseSubmitted();
    }

    private void cancelClicked() {
        createExerciseDelegate.closeSummaryPage();
    }

    @Override
    public void onNavigate(boolean isLast) {
    }

    /**
     * Shared by the still and thumbnail taps; the viewer gets either a file path or a URL under
     * "image".
     */
    private void showImageActivity(String imageUri) {
        Intent intent = new Intent(getActivity(), ViewImageActivity.class);
        intent.putExtra("image", imageUri);
        startActivity(intent);
    }

    // In edit mode a still may not be on the device yet, so fall back to the server copy
    private String generateStillImageUri(int index) {
        // Trace for still "s1" in edit mode: the local path .../image/s1.jpg is used if that file
        // exists, otherwise the media URL for "s1". Outside edit mode the local path is returned
        // without a check.
        return inEditMode ? Common.checkIfLocalFile(generateLocalStillUri(exercise.getStills()[index])) ? generateLocalStillUri(exercise.getStills()[index]) : generateMediaUri(exercise.getStills()[index]) : generateLocalStillUri(exercise.getStills()[index]);
    }

    private String generateLocalStillUri(String imageName) {
        // Example: still "s1" gives <filesDir>//IHH/Therapist/Media/wizard_files/image/s1.jpg. The
        // path is only built here; no file is read or created.
        return getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/image/" + imageName + ".jpg";
    }

    private String generateOverviewVideoUri() {
        // In edit mode this returns the local path if it is set and the file is on disk, otherwise
        // the server URL for the overview id. Outside edit mode the stored local path is returned
        // as is, even when null.
        return inEditMode ? exercise.getOverviewVideoLocalPath() != null && Common.checkIfLocalFile(exercise.getOverviewVideoLocalPath()) ? exercise.getOverviewVideoLocalPath() : generateMediaUri(exercise.getOverviewVideo()) : exercise.getOverviewVideoLocalPath();
    }

    private String generateExerciseVideoUri() {
        // Same choice as for the overview video, using the exercise video's local path and id.
        return inEditMode ? exercise.getExerciseVideoLocalPath() != null && Common.checkIfLocalFile(exercise.getExerciseVideoLocalPath()) ? exercise.getExerciseVideoLocalPath() : generateMediaUri(exercise.getExerciseVideo()) : exercise.getExerciseVideoLocalPath();
    }

    private String generateAnnouncementUri() {
        // The local path acts as a folder prefix: path "/a/audio/" with announcement "x" gives
        // "/a/audio/x.wav". In edit mode the existence check is made on that prefix, not on the
        // full .wav file.
        return inEditMode ? exercise.getAnnouncementLocalPath() != null && Common.checkIfLocalFile(exercise.getAnnouncementLocalPath()) ? exercise.getAnnouncementLocalPath() + exercise.getAnnouncement() + ".wav" : generateMediaUri(exercise.getAnnouncement()) : exercise.getAnnouncementLocalPath() + exercise.getAnnouncement() + ".wav";
    }

    private String generateThumbnailUri() {
        // Unlike the other generators, this one checks the disk in both modes, so callers may get
        // either a local path or a server URL.
        String thumbnail = exercise.getThumbnail();
        if (Common.checkIfLocalFile(localImagePath(thumbnail)))
            return localImagePath(thumbnail);
        else
            return ThumbnailUrlGenerator.generateExerciseThumbnailUrl(exercise.getExerciseId(), thumbnail);
    }

    private String localImagePath(String filename) {
        // Thumbnails live under header_thumbnail, a separate folder from the stills; every name
        // gets a .jpg suffix.
        return getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/header_thumbnail/" + filename + ".jpg";
    }

    private String generateMediaUri(String messageId) {
        // The URL combines the app-wide base URL, this exercise's id and the given media id, so
        // exercise must already be set.
        return ThumbnailUrlGenerator.generateMediaUrl(Common.getFullBaseUrl(), exercise.getExerciseId(), messageId);
    }
}
