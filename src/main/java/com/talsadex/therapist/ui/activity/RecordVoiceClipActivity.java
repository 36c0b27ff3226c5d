/*
 * Records a voice clip while the user holds the record image, lets them replay it, and returns its
 * file path to the caller. Pressing starts three things: the recorder, a timer whose ticks write
 * the elapsed time into a text view, and a 10 ms loop that feeds amplitudes into the visualizer.
 * Lifting the finger, reaching the recorder's maximum duration, or pausing the activity stops
 * recording and the timer and ends the polling. It then prepares the player on the saved file and
 * swaps the record control for play, re-record and use controls. The directory and file name come
 * from intent extras and are shared by the recorder, the .nomedia marker and the playback path.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.SoundEffectsManager;
import com.talsadex.therapist.ui.customview.AudioVisualizer;
import com.talsadex.therapist.utility.AudioPlayer;
import com.talsadex.therapist.utility.AudioRecordTimer;
import com.talsadex.therapist.utility.AudioRecorder;
import com.talsadex.therapist.utility.Constants;

import java.io.File;
import java.io.IOException;

public class RecordVoiceClipActivity extends BaseActivity
        implements View.OnClickListener, View.OnTouchListener,
        AudioRecorder.AudioMaxDurationReached, AudioRecordTimer.TickListener, AudioPlayer.AudioPlaybackCompleteListener {


    /**
     * Results carrying this request code are consumed without any action, so granting permission
     * in the dialog does not start recording; the user must press again.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 100;

    /**
     * Selects which one of the image, visualizer or seek bar views is visible;
     * WAVEFORM_IMAGE_OR_VISUALIZER has no case of its own in showWaveformView and falls to the
     * default, which shows the image.
     */
    public enum WaveformType {
        WAVEFORM_IMAGE, WAVEFORM_VISUALIZER, WAVEFORM_SEEK_BAR, WAVEFORM_IMAGE_OR_VISUALIZER
    }

    /**
     * The directory is placed under the app's internal files directory, and the file name is given
     * without extension because ".wav" is appended when the playback path is built.
     */
    public static final String INTENT_EXTRA_TARGET_DIRECTORY = "directory";
    public static final String INTENT_EXTRA_FILENAME = "filename";
    /**
     * Each visualizer poll reschedules itself with this delay, so roughly 100 amplitude samples
     * per second are taken while recording.
     */
    public static final int REPEAT_INTERVAL = 10; // The amount of time in milliseconds between changes to the AudioVisualizer

    private Button buttonUseVoiceClip;
    private LinearLayout recordVoiceWaveformContainer;
    private AudioVisualizer audioVisualizer;
    private ImageView waveformImageView;
    private SeekBar seekBar;
    private TextView timerTextView;
    private ImageButton playButton;
    private LinearLayout recordVoiceRecordContainer;
    private TextView recordVoiceRerecordContainer;
    private ImageView imageViewRecord;

    private AudioRecordTimer audioRecordTimer;
    private AudioRecorder audioRecorder;
    private AudioPlayer audioPlayer;
    /**
     * Main-looper handler that posts, repeats and removes updateVisualizer, so every visualizer
     * update runs on the UI thread.
     */
    private Handler handler;

    private String fileName;
    private String directoryPath;
    /**
     * Set only after a successful stop, to filesDir/directoryPath/fileName.wav; it is null before
     * then and is what useVoiceClipClicked returns.
     */
    private String filePath;

    /**
     * Marker file name written into the recording directory; Android's media scanner skips
     * directories that contain it.
     */
    private String NOMEDIA = ".nomedia";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow enabled here is handled in onOptionsItemSelected as a cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_record_voice_clip);

        // Check for directory path & filename
        if (getIntent().getExtras() != null) {
            // Each extra is read only when its key is present, otherwise the field stays null.
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_TARGET_DIRECTORY)) {
                directoryPath = getIntent().getStringExtra(INTENT_EXTRA_TARGET_DIRECTORY);
            }
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_FILENAME)) {
                fileName = getIntent().getStringExtra(INTENT_EXTRA_FILENAME);
            }
        }
        // Views must be bound before setupAudioVisualizer, which toggles their visibility.
        setupViews();

        handler = new Handler(Looper.getMainLooper());
        setupAudioVisualizer();

        // The activity is passed as the max-duration callback; reaching the limit routes to
        // userLiftedFingerFromRecordIcon exactly like a finger lift.
        audioRecorder = new AudioRecorder(this, 90000, this, false);
        audioRecordTimer = new AudioRecordTimer(this);
        audioPlayer = new AudioPlayer();
        // Completion comes back to onComplete, which does nothing, so the seek bar stays visible
        // after the clip ends.
        audioPlayer.setAudioPlaybackCompleteListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation returns RESULT_CANCELED with no data, unlike the use button, which
            // returns RESULT_OK with the path.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the activity pauses playback and finalizes any recording in progress, so the
        // take is saved and the controls switch as on a normal stop.
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_PERMISSION_REQUEST_CODE:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // View.OnClickListener
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_voice_button_use_voice_clip:
                useVoiceClipClicked();
                break;
            case R.id.record_voice_play_button:
                playButtonClicked();
                break;
            case R.id.record_voice_text_re_record:
                reRecordTapped();
                break;
        }
    }



    // View.OnTouchListener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recordButtonTapped();
                // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture;
                // without it ACTION_UP and ACTION_CANCEL would not arrive and the stop path would
                // not run.
                return true;
            case MotionEvent.ACTION_UP:
            // CANCEL is treated like UP so a gesture taken over by a parent view still ends the
            // recording.
            case MotionEvent.ACTION_CANCEL:
                userLiftedFingerFromRecordIcon();
                return true;
            default:
                return false;
        }
    }

    // AudioMaxDurationReached Delegate
    @Override
    public void onAudioMaxDurationReached() {
        // Reached the max. recording time. Stop the recording.
        userLiftedFingerFromRecordIcon();
    }


    // AudioRecordTimer.TickListener
    @Override
    public void onTick(String time) {

        // Set the text
        mainThreadRunnable.setTime(time);
        // One shared runnable serves every tick: the text is stored first, then run on the UI
        // thread, immediately if already there; if ticks outpace the UI thread, only the latest
        // time is shown.
        runOnUiThread(mainThreadRunnable);
    }


    // Audio Complete Listener
    @Override
    public void onComplete() {
    }


    /**
     * The record image gets a touch listener rather than a click listener because recording lasts
     * exactly as long as the press.
     */
    private void setupViews() {

        // Setup "use voice clip" container
        buttonUseVoiceClip = (Button) findViewById(R.id.record_voice_button_use_voice_clip);
        buttonUseVoiceClip.setOnClickListener(this);

        // Setup "record" container
        imageViewRecord = (ImageView) findViewById(R.id.record_voice_imageview_record);
        imageViewRecord.setOnTouchListener(this);

        // Setup Waveform containers
        recordVoiceWaveformContainer = (LinearLayout) findViewById(R.id.record_voice_waveform_container);
        recordVoiceRerecordContainer = (TextView) findViewById(R.id.record_voice_text_re_record);
        recordVoiceRerecordContainer.setOnClickListener(this);

        recordVoiceRecordContainer = (LinearLayout) findViewById(R.id.record_voice_record_container);
        waveformImageView = (ImageView) findViewById(R.id.record_voice_waveform_image);
        audioVisualizer = (AudioVisualizer) findViewById(R.id.record_voice_audio_visualizer);
        seekBar = (SeekBar) findViewById(R.id.record_voice_seek_bar);
        timerTextView = (TextView) findViewById(R.id.record_voice_recording_timer);
        playButton = (ImageButton) findViewById(R.id.record_voice_play_button);
        playButton.setOnClickListener(this);
    }

    private void setupAudioVisualizer() {
        showWaveformView(WaveformType.WAVEFORM_IMAGE);
    }

    private void useVoiceClipClicked() {

        // User tapped the use voice clip button.
        Intent intent = new Intent();
        // The caller reads the result under this key; the value is whatever the last successful
        // stop set.
        intent.putExtra("audio_path", filePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void recordButtonTapped() {
        // Check to see if we've already been granted permission.
        // If not trigger a permission request, otherwise start the recording.
        RuntimePermissionManager.getInstance().checkPermissions(this, Constants.AUDIO_PERMISSIONS,
                Constants.AUDIO_PERMISSION_NAMES, AUDIO_PERMISSION_REQUEST_CODE);
        // checkPermissions may open a request whose answer arrives later, so on a first press
        // without permission this check fails and nothing starts.
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.AUDIO_PERMISSIONS)) {
            startRecording();
            showView(recordVoiceWaveformContainer);
            startTimer();
        }
    }

    private void startRecording() {
        SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);

        // Polling begins only when the recorder reports success, so a failed start leaves the
        // static image showing.
        AudioRecorder.RecordingStartedListener listener = new AudioRecorder.RecordingStartedListener() {
            @Override
            public void onRecordingStarted(boolean success) {
                if (success) {
                    handler.post(updateVisualizer);
                }
            }
        };
        audioRecorder.startRecording(fileName, directoryPath, listener);
    }

    private void startTimer() {
        audioRecordTimer.startTimer(1000);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    // Runnable which polls the audio recorder max amplitude to update the visualizer.
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself: once the recorder stops, this pass does not reschedule. Each
            // pass also forces the visualizer to be the visible view.
            if (audioRecorder.isRecording()) {
                int amplitude = audioRecorder.getMaxAmplitude();
                showWaveformView(WaveformType.WAVEFORM_VISUALIZER);
                audioVisualizer.addAmplitude(amplitude); // update the VisualizeView
                audioVisualizer.invalidate(); // refresh the VisualizerView
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    /**
     * Leaves exactly one of the three views visible and sets the other two to GONE.
     */
    private void showWaveformView(WaveformType waveformType) {
        switch (waveformType) {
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
            default:
                // Any type without its own case falls back to the image view through
                // setupAudioVisualizer.
                setupAudioVisualizer();
                break;
        }
    }

    /**
     * Same stop sequence as userLiftedFingerFromRecordIcon but without the sound effect, used from
     * onPause; when nothing is recording it does nothing.
     */
    private void stopRecording() {
        if (audioRecorder.isRecording()) {
            stopTimer();
            if (audioRecorder.stopRecording()) {

                // The marker goes into the recording directory, creating the directory if needed,
                // before the player opens the file.
                addNoMediaFile(getFilesDir().toString() + "/" + directoryPath);

                // For example, directoryPath "clips" and fileName "note" give
                // <filesDir>/clips/note.wav.
                filePath = getFilesDir().toString() + "/" + directoryPath + "/" + fileName + ".wav";
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(filePath);
                    // If preparing fails, the error is logged and the play and use controls stay
                    // hidden.
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    hideView(playButton);
                    hideView(recordVoiceWaveformContainer);
                    enableView(buttonUseVoiceClip, false);
                    return;
                }

                showView(playButton);
                hideView(recordVoiceRecordContainer);
                showView(recordVoiceRerecordContainer);
                enableView(buttonUseVoiceClip, true);
                // Polling would stop on its own once isRecording is false; removing callbacks also
                // drops a pass already queued.
                handler.removeCallbacks(updateVisualizer);
            } else {
                // Do not show waveform view
                hideView(playButton);
                hideView(recordVoiceWaveformContainer);
            }
        }
    }

    private void playButtonClicked() {

        if (!audioPlayer.isPlaying()) {
            // Playback always restarts from the beginning rather than resuming where a pause left
            // it.
            audioPlayer.seekTo(0);
            audioPlayer.start();
            showWaveformView(WaveformType.WAVEFORM_SEEK_BAR);

            // The seek bar counts whole seconds: a 7,500 ms clip gives a max of 7, and progress is
            // the position divided by 1000 in the same way.
            seekBar.setMax((audioPlayer.getAudioDuration() / 1000));
            final Handler mHandler = new Handler(Looper.getMainLooper());
            // Runs once on the UI thread, then reposts itself every second through mHandler while
            // the player is playing, so the loop ends after a pause or at the end of the clip.
            RecordVoiceClipActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (audioPlayer != null) {
                        int mCurrentPosition = audioPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(mCurrentPosition);
                    }
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            });
        } else {
            // Pause Clip
            audioPlayer.pause();
            // This type falls to the default case, so pausing shows the static image.
            showWaveformView(WaveformType.WAVEFORM_IMAGE_OR_VISUALIZER);
        }
    }

    /**
     * Returns the controls to their pre-recording state and clears the collected amplitudes; the
     * previous file and filePath are kept until the next successful stop replaces them.
     */
    private void reRecordTapped() {
        enableView(buttonUseVoiceClip, false);
        hideView(playButton);
        hideView(recordVoiceWaveformContainer);
        hideView(recordVoiceRerecordContainer);
        showView(recordVoiceRecordContainer);
        audioVisualizer.clear();
    }

    private void stopTimer() {
        audioRecordTimer.stopTimer();
    }

    private void enableView(View view, boolean shouldEnable) {
        view.setEnabled(shouldEnable);
    }

    private void userLiftedFingerFromRecordIcon() {
        if (audioRecorder.isRecording()) { // User is currently recording.

            // The stop uses the same sound resource as the start.
            SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
            stopTimer();
            if (audioRecorder.stopRecording()) {

                addNoMediaFile(getFilesDir().toString() + "/" + directoryPath);

                filePath = getFilesDir().toString() + "/" + directoryPath + "/" + fileName + ".wav";
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(filePath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    hideView(playButton);
                    hideView(recordVoiceWaveformContainer);
                    enableView(buttonUseVoiceClip, false);
                    return;
                }

                showView(playButton);
                hideView(recordVoiceRecordContainer);
                showView(recordVoiceRerecordContainer);
                enableView(buttonUseVoiceClip, true);
                handler.removeCallbacks(updateVisualizer);
            } else {
                // Do not show waveform view
                hideView(playButton);
                hideView(recordVoiceWaveformContainer);
            }
        }
    }

    /**
     * Any exception is only logged, so a missing marker does not block the playback setup that
     * follows.
     */
    private void addNoMediaFile(String inputPath) {
        try {
            // The marker file is placed inside the input folder.
            File f = new File(inputPath, NOMEDIA);
            if (!f.exists()) {
                // The parent is inputPath itself, so mkdirs creates the recording directory, and
                // any missing parents, before the marker is created.
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single instance shared by all onTick calls; its time field holds the most recent tick's
     * text.
     */
    private final MainThreadRunnable mainThreadRunnable = new MainThreadRunnable();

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
}
