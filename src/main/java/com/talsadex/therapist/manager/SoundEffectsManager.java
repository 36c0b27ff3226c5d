/*
 * Plays short interface sound effects through a SoundPool. On first use the single instance builds
 * the pool for the running API level and reads the music stream volume once. It then loads nine
 * raw resources, mapping each resource id to the pool's sound id. playSound looks up that id and
 * plays it only while the user's sound-effects setting is on. resetManager releases the pool, so
 * the next access rebuilds everything.
 */
package com.talsadex.therapist.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;

import java.util.HashMap;

public class SoundEffectsManager {

    private static final String DEBUG_TAG = "SoundEffectsManager";

    private static SoundEffectsManager sharedManager = null;

    //Name of the sounds...
    public static final int SOUND_EFFECT_AUDIO_RECORD_START = R.raw.audio_record_start;
    public static final int SOUND_EFFECT_AUDIO_RECORD_STOP = R.raw.audio_record_stop;
    public static final int SOUND_EFFECT_CHECKBOX_CHECKED = R.raw.checkbox_checked;
    public static final int SOUND_EFFECT_CHECKBOX_UNCHECKED = R.raw.checkbox_unchecked;
    public static final int SOUND_EFFECT_COUNTDOWN_DONE = R.raw.countdown_done;
    public static final int SOUND_EFFECT_COUNTDOWN_TICK = R.raw.countdown_tick;
    public static final int SOUND_EFFECT_EXERCISE_DONE = R.raw.exercise_done;
    public static final int SOUND_EFFECT_FEEDBACK_COMPLETED = R.raw.feedback_complete;
    public static final int SOUND_EFFECT_MAIL_SENT_WHOOSH = R.raw.mail_sent_whoosh;

    private Context managerContext;

    //Audio manager and volume levels used for playing the sound effects, set in loadSoundEffects().
    private AudioManager audioManager;
    float actVolume;
    float maxVolume;
    /**
     * Captured once at creation as actVolume / maxVolume. Example: current 6 of max 15 gives 0.4,
     * used for both channels. Later volume changes are not read again until the manager is reset.
     */
    float volume;

    private SoundPool soundPool;
    /**
     * Maps a raw resource id, such as SOUND_EFFECT_COUNTDOWN_TICK, to the sound id returned by
     * SoundPool.load. Only the ids loaded in loadSoundPoolMap have entries.
     */
    private HashMap<Integer, Integer> soundPoolMap;

    //Get the sound manager instance.
    public static SoundEffectsManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new SoundEffectsManager();
            sharedManager.managerContext = IHHTherapistApplication.getAppContext();
            // loadSoundEffects must run first, because loadSoundPoolMap loads into the soundPool
            // it creates.
            sharedManager.loadSoundEffects();
            sharedManager.loadSoundPoolMap();
        }

        return sharedManager;
    }

    //Reset the sound manager
    public static void resetManager() {
        // Release frees the pool's loaded sounds. The next getSharedManager builds a new pool,
        // reloads the sounds and rereads the volume.
        if (sharedManager != null && sharedManager.soundPool != null) {
            sharedManager.soundPool.release();
        }
        sharedManager = null;
    }

    //To load the sound effects in the manager
    private void loadSoundEffects() {
        audioManager = ((AudioManager) managerContext.getSystemService(Context.AUDIO_SERVICE));
        actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;

        //Load the sounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    private void loadSoundPoolMap() {
        soundPoolMap = new HashMap<Integer, Integer>();
        // SoundPool.load works asynchronously, so a sound played right after creation may not be
        // ready yet.
        soundPoolMap.put(R.raw.audio_record_start, soundPool.load(managerContext, R.raw.audio_record_start, 1));
        soundPoolMap.put(R.raw.audio_record_stop, soundPool.load(managerContext, R.raw.audio_record_stop, 1));
        soundPoolMap.put(R.raw.checkbox_checked, soundPool.load(managerContext, R.raw.checkbox_checked, 1));
        soundPoolMap.put(R.raw.checkbox_unchecked, soundPool.load(managerContext, R.raw.checkbox_unchecked, 1));
        soundPoolMap.put(R.raw.countdown_done, soundPool.load(managerContext, R.raw.countdown_done, 1));
        soundPoolMap.put(R.raw.countdown_tick, soundPool.load(managerContext, R.raw.countdown_tick, 1));
        soundPoolMap.put(R.raw.exercise_done, soundPool.load(managerContext, R.raw.exercise_done, 1));
        soundPoolMap.put(R.raw.feedback_complete, soundPool.load(managerContext, R.raw.feedback_complete, 1));
        soundPoolMap.put(R.raw.mail_sent_whoosh, soundPool.load(managerContext, R.raw.mail_sent_whoosh, 1));
    }

    //To make sound pool instance for OS version below Lollipop...
    @SuppressWarnings("deprecation")
    private void createOldSoundPool() {
        // The legacy constructor allows at most one stream at a time, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
    }

    //To make sound pool instance for appropriate OS versions >= lollipop.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // The builder is given only the attributes, so the maximum stream count stays at the
        // builder's default.
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
    }

    private boolean isEnabled() {
        // Read on every play, so a settings change takes effect from the next sound.
        return UserAppSettingsManager.getSharedInstance().soundEffectsEnabled();
    }

    //Method to play the sounds..
    public void playSound(int soundEffect) {
        if (isEnabled()) {
            // soundEffect must be one of the SOUND_EFFECT_ constants. Any other id has no map
            // entry, and its null unboxes to a NullPointerException. The sound plays once (loop 0)
            // at normal rate 1f with priority 1.
            soundPool.play(soundPoolMap.get(soundEffect), volume, volume, 1, 0, 1f);
        }
    }
}
