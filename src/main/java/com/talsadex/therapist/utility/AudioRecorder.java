/*
 * Records microphone audio to an app-private file with Android's MediaRecorder, reporting start
 * success through a callback and an optional maximum-duration event. Either startRecording
 * overload takes audio focus, configures the recorder, makes the target directory, then prepares
 * and starts. stopRecording stops, resets and releases the recorder, gives focus back and clears
 * it. The recording flag guards both paths, so a second start while recording does nothing and a
 * stop while idle returns false.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements MediaRecorder.OnInfoListener {

    private String outputFile = null;
    private Context context;
    private MediaRecorder myAudioRecorder;
    private boolean recording = false;
    /**
     * Limit in milliseconds passed to MediaRecorder.setMaxDuration; zero or a negative value
     * disables both the limit and the info listener.
     */
    private int maxDuration = 0;
    private AudioMaxDurationReached audioMaxDurationReached;

    /**
     * wizardFile picks which fixed messageAudio.wav path the one-argument startRecording writes
     * to; every such recording overwrites that same path.
     */
    public AudioRecorder(Context context, int maxDuration, AudioMaxDurationReached audioMaxDurationReached, boolean wizardFile) {
        if (wizardFile == true) {
            this.outputFile = context.getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/messageAudio.wav";
        } else {
            this.outputFile = context.getFilesDir().toString() + "//IHH/Therapist/Media/messageAudio.wav";
        }
        this.context = context;
        this.maxDuration = maxDuration;
        this.audioMaxDurationReached = audioMaxDurationReached;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording(RecordingStartedListener recordingStartedListener) {
        try {
            if (!recording) {
                // Set before any setup, so a repeated call during start is ignored by the check
                // above.
                recording = true;
                AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // A null listener means focus changes caused by other apps are not reported back.
                mgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                Toast.makeText(context, "Started audio recording", Toast.LENGTH_SHORT).show();
                myAudioRecorder = new MediaRecorder();

                // The order is source, format, encoder, output file, then prepare and start;
                // MediaRecorder throws IllegalStateException if these calls come out of order.
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                // A null folder makes the default wizard audio directory under the app files
                // directory.
                createOutputFileDirectory(null);


                myAudioRecorder.setOutputFile(this.outputFile);

                System.out.println("audio recording start");

                if (maxDuration > 0) {
                    //set max duration here
                    myAudioRecorder.setMaxDuration(maxDuration);
                    // This object receives MediaRecorder info events, which are handled in onInfo.
                    myAudioRecorder.setOnInfoListener(this);
                }


                myAudioRecorder.prepare();
                myAudioRecorder.start();
                // Failures in prepare or start land in the catches below, which report false to
                // the same listener.
                recordingStartedListener.onRecordingStarted(true);
            }
        } catch (IllegalStateException e) {
            System.out.println("audio recording exception" + e.toString());
            e.printStackTrace();
            recordingStartedListener.onRecordingStarted(false);
        } catch (IOException e) {
            e.printStackTrace();
            recordingStartedListener.onRecordingStarted(false);
        }
    }

    /**
     * Writes to a per-message file. Folder "notes" and id "abc" give <files dir>/notes/abc.wav,
     * and a null folder puts abc.wav in the wizard audio directory.
     */
    public void startRecording(String localMessageId, String folderDirectory, RecordingStartedListener recordingStartedListener) {
        try {
            if (!recording) {
                recording = true;
                AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


                Toast.makeText(context, "Started audio recording", Toast.LENGTH_SHORT).show();
                myAudioRecorder = new MediaRecorder();

                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Called with the same folder as getOutputFileDirectory, so the file's parent
                // exists before setOutputFile.
                createOutputFileDirectory(folderDirectory);

                myAudioRecorder.setOutputFile(getOutputFileDirectory(localMessageId, folderDirectory));

                System.out.println("audio recording start");

                if (maxDuration > 0) {
                    //set max duration here
                    myAudioRecorder.setMaxDuration(maxDuration);
                    myAudioRecorder.setOnInfoListener(this);
                }


                myAudioRecorder.prepare();
                myAudioRecorder.start();
                recordingStartedListener.onRecordingStarted(true);
            }
        } catch (IllegalStateException e) {
            System.out.println("audio recording exception" + e.toString());
            e.printStackTrace();
            recordingStartedListener.onRecordingStarted(false);
        } catch (IOException e) {
            e.printStackTrace();
            recordingStartedListener.onRecordingStarted(false);
        }
    }

    /**
     * Must stay in step with createOutputFileDirectory, which builds the same parent path from the
     * same folder argument.
     */
    private String getOutputFileDirectory(String localMessageId, String folderPath) {
        if (folderPath != null) {
            return context.getFilesDir().toString() + "/" + folderPath + "/" + localMessageId + ".wav";
        } else {
            return context.getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/" + localMessageId + ".wav";
        }
    }

    //Creating File
    private void createOutputFileDirectory(String folderPath) {
        String outputFileDirectory;
        if (folderPath != null) {
            outputFileDirectory = context.getFilesDir().toString() + "/" + folderPath;
        } else {
            outputFileDirectory = context.getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/audio/";
        }
        File directory = new File(outputFileDirectory);

        if (!directory.exists()) {
            directory.mkdirs();
        }
    }


    /**
     * Returns true only when recording was active and MediaRecorder.stop succeeded.
     */
    public boolean stopRecording() {
        boolean stopResult = false;
        if (recording) {
            System.out.println("audio recording stop");
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // typically after a very short recording, and the catch reports that as too short.
                myAudioRecorder.stop();
                stopResult = true;
                Toast.makeText(context, "Stopped audio recording", Toast.LENGTH_SHORT).show();
                System.out.println("audio recording stopped");
            } catch (RuntimeException stopException) {
                stopResult = false;
                Toast.makeText(context, "The duration was too short to record.", Toast.LENGTH_SHORT).show();
                System.out.println("audio recording stop runtime exception");
                stopException.printStackTrace();
            }
            // Reset and release run whether or not stop succeeded, so the native recorder is freed
            // and the next start builds a new one.
            myAudioRecorder.reset();
            myAudioRecorder.release();
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);

            myAudioRecorder = null;
            recording = false;
        }
        return stopResult;
    }

    /**
     * Valid only while recording; the recorder field is null before the first start and after
     * stopRecording.
     */
    public int getMaxAmplitude() {
        return myAudioRecorder.getMaxAmplitude();
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Other info codes are ignored; the callback fires only when the configured maximum
        // duration is hit.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

            Log.v("Audio Record", "Maximum Duration Reached");
            if (audioMaxDurationReached != null) {
                audioMaxDurationReached.onAudioMaxDurationReached();
            }
        }
    }

    public interface AudioMaxDurationReached {
        void onAudioMaxDurationReached();
    }

    public interface RecordingStartedListener {
        void onRecordingStarted(boolean status);
    }
}
