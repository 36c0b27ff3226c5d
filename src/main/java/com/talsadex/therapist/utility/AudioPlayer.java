package com.talsadex.therapist.utility;

import android.media.MediaPlayer;

/**
 * MediaPlayer for recorded voice clips that reports the end of playback to one listener.
 */
public class AudioPlayer extends MediaPlayer {

    private AudioPlaybackCompleteListener audioPlaybackCompleteListener;

    public AudioPlayer() {
        super();
        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (audioPlaybackCompleteListener != null) {
                    audioPlaybackCompleteListener.onComplete();
                }
            }
        });
    }

    public void setAudioPlaybackCompleteListener(AudioPlaybackCompleteListener audioPlaybackCompleteListener) {
        this.audioPlaybackCompleteListener = audioPlaybackCompleteListener;
    }

    /**
     * @return the length of the prepared clip in milliseconds
     */
    public int getAudioDuration() {
        return getDuration();
    }

    public interface AudioPlaybackCompleteListener {
        void onComplete();
    }
}
