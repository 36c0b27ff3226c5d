/*
 * Runs the wizard step where the user records a spoken announcement, plays it back and re-records
 * it. Pressing the record icon checks the audio permission and then starts the recorder under a
 * new UUID name, the tick timer and a 10 ms amplitude loop. Lifting the finger, pausing the
 * fragment or reaching the recorder's limit stops the recording, loads the file into the player
 * and reports the path and name to the delegate. setData and onNavigate instead point the shared
 * filePath and fileName at an existing announcement, either a local directory or a server media
 * URL. Each state change ends by syncing the Next button and page indicator through
 * toggleNextButton.
 */
package com.talsadex.therapist.ui.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.CancelWebServiceManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.SoundEffectsManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.TipsActivity;
import com.talsadex.therapist.ui.customview.AudioVisualizer;
import com.talsadex.therapist.utility.AudioPlayer;
import com.talsadex.therapist.utility.AudioRecordTimer;
import com.talsadex.therapist.utility.AudioRecorder;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.utility.WizardValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Implements the click, touch, timer-tick, playback-complete and max-duration callbacks itself, so
 * every UI and recorder event comes back to this one fragment.
 */
public class WizardAnnouncement extends BaseExerciseFragment implements View.OnClickListener, AudioRecordTimer.TickListener, View.OnTouchListener, AudioPlayer.AudioPlaybackCompleteListener, AudioRecorder.AudioMaxDurationReached {

    private LinearLayout announcementWaveformContainer;
    private LinearLayout announcementRerecordContainer;
    private LinearLayout announcementRecordContainer;
    private LinearLayout announcementTimerContainer;
    private TextView announcementTextView;
    private TextView announcementTextViewClickAndHold;
    private TextView textViewAnnouncementDesc;
    private TextView announcementTitle;
    private TextView timerTextView;

    private TextView reRecordTextView;
    Button next;

    private ImageView recordImageView;
    private ImageButton playButton;

    /**
     * The recorder, timer and player are built in onStart rather than onCreateView, so they are
     * new each time the fragment starts, and onPause relies on them already existing.
     */
    private AudioRecorder audioRecorder;
    private AudioRecordTimer audioRecordTimer;
    private AudioPlayer audioPlayer;
    /**
     * Either a local directory ending in a slash, which is joined with fileName and ".wav", or a
     * full server media URL from generateServerFilePath that already names the file.
     */
    private String filePath;
    /**
     * Announcement name without extension; startRecording replaces it with a fresh UUID for every
     * new recording.
     */
    private String fileName;
    /**
     * Appended to the audio directory to create Android's marker file that keeps the media scanner
     * out of that folder.
     */
    private String NOMEDIA = ".nomedia";

    /**
     * One instance is reused for every tick, so if two ticks arrive before it runs, the timer
     * shows only the later time.
     */
    private final MainThreadRunnable mainThreadRunnable = new MainThreadRunnable();

    /**
     * Main-looper handler that runs the updateVisualizer loop; it must exist before
     * startRecording's listener posts to it.
     */
    private Handler handler;

    private AudioVisualizer audioVisualizer;
    private ImageView waveformImageView;
    private SeekBar seekBar;

    /**
     * Chooses which exercise field toggleNextButton validates and whether onNavigate shows edit or
     * create views.
     */
    private boolean inEditMode;

    /**
     * Milliseconds between amplitude samples, so the visualizer gets about 100 samples per second
     * while recording.
     */
    public static final int REPEAT_INTERVAL = 10;
    /**
     * Passed to checkPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_announcement, container, false);
        setUpViews(view);
        setFonts();
        handler = new Handler(Looper.getMainLooper());

        // Start with the static waveform image.
        setupAudioVisualizer();
        // Sets the initial Next and indicator state from whatever announcement the delegate's
        // exercise already holds.
        toggleNextButton();

        if (!UsageDataManager.getSharedInstance().isWizardAnnouncementTipShown()) {
            showTipsScreen();
        }
        return view;
    }

    /**
     * Sets up the audio visualizer and seek bar accordingly.
     */
    private void setupAudioVisualizer() {
        showWaveformView(WaveformType.WAVEFORM_IMAGE);
    }

    /**
     * Called to display the tips screen to the user.
     */
    private void showTipsScreen() {
        Intent intent = new Intent(getActivity(), TipsActivity.class);
        intent.putExtra("tipType", 10);
        startActivity(intent);
        // The flag is set right after launching, so the tip appears at most once even if the user
        // leaves it at once.
        UsageDataManager.getSharedInstance().setWizardAnnouncementTipShown(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        audioRecorder = new AudioRecorder(getActivity(), 90000, this, true);
        audioRecordTimer = new AudioRecordTimer(this);
        audioPlayer = new AudioPlayer();
        audioPlayer.setAudioPlaybackCompleteListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused, and a recording still held when the fragment loses focus is finished
        // by stopRecording, because no ACTION_UP may arrive after this.
        if (audioPlayer.isPlaying())
            audioPlayer.pause();
        stopRecording();
    }

    @Override
    public void setData(String[] params) {
        // params[0] is the announcement name; any call to setData switches the fragment to edit
        // mode.
        fileName = params[0];
        inEditMode = true;

        // Determine the file path to be used for this fragment.
        // If this file was available on the device, path is that of the device's directory.
        // Otherwise, path is that of the server's.
        if (createExerciseDelegate.getExerciseObject().getAnnouncementLocalPath() != null)
            filePath = getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
        else
            filePath = generateServerFilePath();
        showEditModeData();
        toggleNextButton();
    }

    @Override
    public void onNavigate(boolean inEditMode) {
        this.inEditMode = inEditMode;
        Exercise exercise = createExerciseDelegate.getExerciseObject();

        // If in create mode and exercise has no audio, don't perform anything.
        if (!inEditMode && exercise.getAnnouncementLocalPath() == null) return;
        fileName = exercise.getAnnouncement();

        // Determine the file path to be used for this fragment.
        // If this file was available on the device, path is that of the device's directory.
        // Otherwise, path is that of the server's.
        if (exercise.getAnnouncementLocalPath() != null)
            filePath = getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
        else
            filePath = generateServerFilePath();
        if (inEditMode)
            showEditModeData();
        else
            showCreateModeData();
        toggleNextButton();
    }

    private void toggleNextButton() {
        String audioFileName;
        // Edit mode validates the local path when it is set and non-empty, and otherwise the
        // server announcement name; for example, a null local path and announcement "abc"
        // validates "abc". Create mode only accepts a local recording.
        if(inEditMode) {
           audioFileName = (createExerciseDelegate.getExerciseObject().getAnnouncementLocalPath() == null || createExerciseDelegate.getExerciseObject().getAnnouncementLocalPath().equals("")) ?
                    createExerciseDelegate.getExerciseObject().getAnnouncement() :
                    createExerciseDelegate.getExerciseObject().getAnnouncementLocalPath();
        } else {
            audioFileName = createExerciseDelegate.getExerciseObject().getAnnouncementLocalPath();
        }
        if (WizardValidationUtil.isAnnouncementFragmentValid(audioFileName))  {
            next.setEnabled(true);
            createExerciseDelegate.enablePageIndicator(true,4, false);
        } else  {
            next.setEnabled(false);
            createExerciseDelegate.enablePageIndicator(false, 4, false);
        }
        // The save button is refreshed whether or not validation passed.
        createExerciseDelegate.toggleSaveButtonState();
    }

    /**
     * Generate the server path for playing the audio file.
     *
     * @return the server path
     */
    private String generateServerFilePath() {
        String url = Constants.getBaseUrl();
        // A "/" is inserted only when the base URL contains no "com/"; for example, a base ending
        // in ".com" gets ".com/" plus the suffix, while one ending in ".com/" is joined directly.
        url = url + (url.contains("com/")?"":"/") + Constants.getAPISuffix();
        // The returned URL already names the file, which is why showEditModeData can fall back to
        // playing filePath on its own.
        return ThumbnailUrlGenerator.generateMediaUrl(url, createExerciseDelegate.getExerciseObject().getExerciseId(), fileName);
    }

    /**
     * Show all corresponding views for edit mode.
     */
    private void showEditModeData() {
        // With no announcement name, the step returns to the empty record state with Next
        // disabled.
        if (fileName == null || fileName.isEmpty()) {
            enableView(next, false);
            hideView(playButton);
            hideView(announcementWaveformContainer);
            hideView(announcementRerecordContainer);
            showView(announcementRecordContainer);
        } else {
            String announcementPath = filePath + fileName + ".wav";
            // If the joined path counts as local, that file is played; otherwise filePath is
            // treated as the complete server URL.
            if (Common.checkIfLocalFile(announcementPath))
                prepareAudioPlayer(announcementPath);
            else
                prepareAudioPlayer(filePath);

            showView(playButton);
            hideView(announcementRecordContainer);
            showView(announcementWaveformContainer);
            showView(announcementRerecordContainer);
            enableView(next, true);
        }
    }

    /**
     * Show all corresponding views for create mode.
     */
    private void showCreateModeData() {
        // Reached only from onNavigate in create mode after its early return, so a local path
        // exists and filePath is the local directory.
        String announcementPath = filePath + fileName + ".wav";
        prepareAudioPlayer(announcementPath);

        showView(playButton);
        hideView(announcementRecordContainer);
        showView(announcementWaveformContainer);
        showView(announcementRerecordContainer);
        enableView(next, true);
    }

    /**
     * Initialize views.
     */
    private void setUpViews(View view) {
        announcementWaveformContainer = (LinearLayout) view.findViewById(R.id.announcementWaveformContainer);
        announcementRerecordContainer = (LinearLayout) view.findViewById(R.id.announcementRerecordContainer);
        announcementRecordContainer = (LinearLayout) view.findViewById(R.id.announcementRecordContainer);
        announcementTimerContainer = (LinearLayout) view.findViewById(R.id.announcementTimerContainer);
        recordImageView = (ImageView) view.findViewById(R.id.announcementImageViewRecord);
        reRecordTextView = (TextView) view.findViewById(R.id.announcementTextRerecord);
        timerTextView = (TextView) view.findViewById(R.id.announcementRecordingTimer);
        announcementTextView = (TextView) view.findViewById(R.id.wizard_announcement_desc);
        announcementTextViewClickAndHold = (TextView) view.findViewById(R.id.announcementTextViewClickAndHold);
        textViewAnnouncementDesc = (TextView) view.findViewById(R.id.textViewAnnouncementDesc);
        announcementTitle = (TextView) view.findViewById(R.id.wizard_announcement_title);
        waveformImageView = (ImageView) view.findViewById(R.id.announcement_waveform_image);
        audioVisualizer = (AudioVisualizer) view.findViewById(R.id.announcement_audio_visualizer);
        seekBar = (SeekBar) view.findViewById(R.id.announcement_seek_bar);
        playButton = (ImageButton) view.findViewById(R.id.announcementPlayButton);
        next = (Button) view.findViewById(R.id.announcement_wizard_button_next);

        // A touch listener rather than a click is used so that pressing starts recording and
        // releasing stops it.
        recordImageView.setOnTouchListener(this);
        reRecordTextView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        next.setOnClickListener(this);
        announcementTextView.setText(R.string.announcement_instructions_activity);
    }

    private void setFonts() {
        Fonts.getSharedFontsManager().setFont(this.getActivity(), announcementTextViewClickAndHold, 1);
        Fonts.getSharedFontsManager().setFont(this.getActivity(), textViewAnnouncementDesc, 1);
        Fonts.getSharedFontsManager().setFont(this.getActivity(), reRecordTextView, 2);
        Fonts.getSharedFontsManager().setFont(this.getActivity(), next, 1);
        Fonts.getSharedFontsManager().setFont(this.getActivity(), announcementTitle, 1);
    }

    public static WizardAnnouncement newInstance(String title) {
        return new WizardAnnouncement();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.announcement_wizard_button_next:
                nextButtonClicked();
                break;
            case R.id.announcementPlayButton:
                playButtonClicked();
                break;
            case R.id.announcementTextRerecord:
                reRecordTapped();
                break;
        }
    }

    /**
     * Handle when the user taps the Next button.
     */
    private void nextButtonClicked() {
        // Passes filePath and fileName, as last set by a recording, setData or onNavigate, to the
        // delegate.
        createExerciseDelegate.enablePageIndicator(true,4, true);
        createExerciseDelegate.onAnnouncementRecorded(filePath, fileName);
    }

    /**
     * Handle when the user taps the re-record button.
     */
    private void reRecordTapped() {
        // Remove recorded audio and allow user to re-record.
        // Cancel any pending upload of the previous announcement.
        CancelWebServiceManager.getInstance().cancelWebServiceCall(fileName);
        // The name is removed from the delegate before the file is deleted, so the later
        // toggleNextButton sees no announcement.
        createExerciseDelegate.removeAnnouncementName(fileName);
        // When filePath is a server URL, the joined path names no local file and nothing is
        // deleted.
        deleteExistingFile();
        enableView(next, false);
        hideView(playButton);
        hideView(announcementWaveformContainer);
        hideView(announcementRerecordContainer);
        showView(announcementRecordContainer);
        // Clears the old amplitudes so the next recording's waveform starts empty.
        audioVisualizer.clear();
        toggleNextButton();
    }


    private void playButtonClicked() {
        // Toggle between pausing and playing the loaded audio from the start.
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            showWaveformView(WaveformType.WAVEFORM_IMAGE_OR_VISUALIZER);
        } else {
            // Every play restarts from the beginning instead of resuming where it paused.
            audioPlayer.seekTo(0);
            audioPlayer.start();
            showWaveformView(WaveformType.WAVEFORM_SEEK_BAR);
            // The seek bar counts whole seconds; for example, a 7500 ms clip gives a max of 7 and
            // progress moves in one-second steps because of the integer division.
            seekBar.setMax(audioPlayer.getAudioDuration() / 1000);
            final Handler mHandler = new Handler(Looper.getMainLooper());
            //Make sure you update Seekbar on UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (audioPlayer != null) {
                        int mCurrentPosition = audioPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(mCurrentPosition);
                    }
                    // The runnable posts itself again every 1000 ms while the clip plays, so the
                    // seek bar follows playback in one-second steps. A pause, the end of the clip
                    // or leaving the screen ends it; the next play starts it again.
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            });
        }
    }


    private void recordButtonTapped() {
        // If the permission is not already granted, this press only requests it;
        // onRequestPermissionsResult does nothing for this code, so the user must press again
        // after granting.
        RuntimePermissionManager.getInstance().checkPermissions(getActivity(), this, Constants.AUDIO_PERMISSIONS, Constants.AUDIO_PERMISSION_NAMES, AUDIO_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(getActivity(), Constants.AUDIO_PERMISSIONS)) {
            startRecording();
            showView(announcementWaveformContainer);
            startTimer();
        }
    }

    /**
     * Deletes the existing file on the device from the currently recorded announcement.
     */
    private void deleteExistingFile() {
        // Uses the same filePath, fileName and ".wav" join as playback, so it removes only the
        // announcement currently named.
        String fPath = filePath + fileName + ".wav";
        File file = new File(fPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void startRecording() {
        SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
        // The previous name is replaced without touching its file; reRecordTapped deletes the old
        // file before the record icon is shown again.
        fileName = UUID.randomUUID().toString();
        AudioRecorder.RecordingStartedListener recordingStartedListener = new AudioRecorder.RecordingStartedListener() {
            @Override
            public void onRecordingStarted(boolean inProgress) {
                // The visualizer loop starts only once the recorder reports that recording is
                // actually in progress.
                if (inProgress)
                    handler.post(updateVisualizer);
            }
        };
        audioRecorder.startRecording(fileName, null, recordingStartedListener);
    }


    private void startTimer() {
        audioRecordTimer.startTimer(1000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the touch stream coming to this view, so the
        // matching ACTION_UP or ACTION_CANCEL arrives here to stop recording.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                recordButtonTapped();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                userLiftedFingerFromRecordIcon();
                return true;
        }
        return false;
    }

    /**
     * Samples the recorder's peak amplitude every REPEAT_INTERVAL ms and reposts itself; it ends
     * by itself once isRecording turns false, and the stop paths also remove it explicitly.
     */
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            if (audioRecorder.isRecording())  // if we are already recording
            {
                // get the current amplitude
                int x = audioRecorder.getMaxAmplitude();
                showWaveformView(WaveformType.WAVEFORM_VISUALIZER);
                audioVisualizer.addAmplitude(x);   // update the VisualizeView
                audioVisualizer.invalidate();
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };


    private void userLiftedFingerFromRecordIcon() {
        // Does nothing when no recording is running, for example when an ACTION_UP follows
        // onAudioMaxDurationReached, which has already stopped it.
        if (audioRecorder.isRecording()) {
            SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_stop);
            stopTimer();
            final boolean recordingError = audioRecorder.stopRecording();
            // When stopRecording returns true, the new file becomes the announcement; otherwise
            // only the play button and waveform are hidden.
            if (recordingError) {
                // Points filePath at the same local audio directory that setData and onNavigate
                // use, replacing any server URL from edit mode.
                filePath = getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
                addNoMediaFile(filePath);
                String announcementPath = filePath + fileName + ".wav";
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(announcementPath);
                    // Synchronous prepare, unlike prepareAudioPlayer, so the clip can be played as
                    // soon as the play button appears.
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                createExerciseDelegate.setExerciseAnnouncementName(filePath, fileName);
                showView(playButton);
                hideView(announcementRecordContainer);
                showView(announcementRerecordContainer);
                enableView(next, true);
                // Stops any visualizer post still queued.
                handler.removeCallbacks(updateVisualizer);

            } else {
                hideView(playButton);
                hideView(announcementWaveformContainer);
            }
        }
        // Runs on every release, including when nothing was recording.
        toggleNextButton();

    }

    /**
     * Finishes a recording in the same way as userLiftedFingerFromRecordIcon, but without the stop
     * sound or toggleNextButton, for use from onPause.
     */
    private void stopRecording() {
        if (audioRecorder.isRecording()) {
            stopTimer();
            final boolean recordingError = audioRecorder.stopRecording();
            if (recordingError) {
                filePath = getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
                addNoMediaFile(filePath);
                String announcementPath = filePath + fileName + ".wav";
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(announcementPath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                createExerciseDelegate.setExerciseAnnouncementName(filePath, fileName);
                showView(playButton);
                hideView(announcementRecordContainer);
                showView(announcementRerecordContainer);
                enableView(next, true);
                handler.removeCallbacks(updateVisualizer);

            } else {
                hideView(playButton);
                hideView(announcementWaveformContainer);
            }
        }
    }

    private void addNoMediaFile(String noMediaPath) {
        try {
            File noMediaFile = new File(noMediaPath + NOMEDIA);
            // Creates the marker only once per directory.
            if (noMediaFile.exists())
                return;
            else {
                // The parent directory is created first, because createNewFile cannot create
                // missing directories; any failure is only printed.
                noMediaFile.getParentFile().mkdirs();
                noMediaFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Formats milliseconds as mm:ss; for example, 75500 ms gives 75 s, which is 1 minute and 15
     * seconds, shown as "01:15".
     */
    private void setAudioDuration(int duration) {
        int valueInSeconds = duration / 1000;
        int minutes = valueInSeconds / 60;
        int seconds = valueInSeconds % 60;
        timerTextView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
    }


    private void prepareAudioPlayer(String announcementPath) {
        // Resetting first lets the same player be loaded with a new source each time.
        audioPlayer.reset();
        try {
            audioPlayer.setDataSource(announcementPath);
            // Preparation is asynchronous, so the timer text shows the clip's duration only when
            // the prepared listener fires.
            audioPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }

        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setAudioDuration(audioPlayer.getAudioDuration());
            }
        });
    }

    private void stopTimer() {
        audioRecordTimer.stopTimer();
    }


    /**
     * No handling is needed at the end of playback: the seek-bar runnable stops itself once
     * isPlaying is false.
     */
    @Override
    public void onComplete() {
    }

    @Override
    public void onTick(String currentTime) {
        mainThreadRunnable.setTime(currentTime);
        // Skipped when the fragment has no activity, which avoids touching views while it is
        // detached.
        if (getActivity() != null)
            getActivity().runOnUiThread(mainThreadRunnable);
    }


    /**
     * Moves the latest tick text onto the UI thread, because timerTextView may only be changed
     * there.
     */
    private class MainThreadRunnable implements Runnable {
        private String time;

        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public void run() {
            timerTextView.setText(time);
        }
    }

    /**
     * Enums describing the different types of views for the waveform.
     */
    public enum WaveformType {
        WAVEFORM_IMAGE,
        WAVEFORM_VISUALIZER,
        WAVEFORM_SEEK_BAR,
        WAVEFORM_IMAGE_OR_VISUALIZER,
    }

    /**
     * Shows only the appropriate view for the audio waveform.
     *
     * @param type the type of view to show.
     */
    private void showWaveformView(WaveformType type) {
        // Each explicit case makes one of the three views visible and hides the other two, so only
        // one is ever shown.
        switch (type) {
            case WAVEFORM_IMAGE:
                waveformImageView.setVisibility(View.VISIBLE);
                audioVisualizer.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                break;
            case WAVEFORM_VISUALIZER:
                audioVisualizer.setVisibility(View.VISIBLE);
                waveformImageView.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                break;
            case WAVEFORM_SEEK_BAR:
                seekBar.setVisibility(View.VISIBLE);
                waveformImageView.setVisibility(View.GONE);
                audioVisualizer.setVisibility(View.GONE);
                break;
            case WAVEFORM_IMAGE_OR_VISUALIZER:
                // Goes through setupAudioVisualizer, which selects WAVEFORM_IMAGE; falling into
                // default only breaks.
                setupAudioVisualizer();
            default:
                break;
        }
    }


    private void showView(View view) {

        view.setVisibility(View.VISIBLE);

    }

    private void hideView(View view) {

        view.setVisibility(View.GONE);

    }

    /**
     * Every enable change also refreshes the delegate's save button, so it follows the Next
     * button.
     */
    private void enableView(View view, boolean enable) {

        view.setEnabled(enable);
        createExerciseDelegate.toggleSaveButtonState();

    }

    @Override
    public void onAudioMaxDurationReached() {
        userLiftedFingerFromRecordIcon();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Audio permission results need no handling here, because the next press checks the
            // permission again; other codes go to the superclass.
            case AUDIO_PERMISSION_REQUEST_CODE: {
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
