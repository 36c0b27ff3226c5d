/*
 * Plays one audio message and lets the user drive it through a MediaController whose controls are
 * answered by this activity's own MediaPlayerControl methods, each of which delegates to a single
 * MediaPlayer. onCreate reads the "audio" and "messageId" extras and shows a loading animation. If
 * a file exists at the audio path it is played at once; otherwise MessageManager is asked for a
 * file URI, which is played in its completion callback. Audio focus is requested in onResume and
 * given up in onPause, and the player is stopped and released in onDestroy.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.UserAppSettingsManager;

import java.io.File;

/**
 * Implementing MediaPlayerControl lets the controller's buttons and progress bar call back into
 * this activity rather than into the MediaPlayer directly.
 */
public class AudioActivity extends BaseActivity implements MediaController.MediaPlayerControl
{

    private static final String screenTitle = "Audio View";
    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    /**
     * Bound to the main looper, so the controller and the toast are touched on the main thread
     * whichever thread the posting callback runs on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public static final String DEBUG_TAG = "AudioActivity";
    private LinearLayout loadingIndicatorContainer;
    private ImageView loadingIndicatorImage;
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // audioPath is either a local file path, which is played directly, or a value handed to
        // MessageManager together with messageId to obtain a playable file URI.
        String audioPath = getIntent().getExtras().getString("audio");
        String messageId = getIntent().getExtras().getString("messageId");

        mMediaPlayer = new MediaPlayer();
        mMediaController = new MediaController(this);
        mMediaController.setMediaPlayer(this);
        mMediaController.setAnchorView(findViewById(R.id.audioView));
        // Once the player reports it is prepared, the controller is shown for 10000 ms through the
        // main-thread handler.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // show controller for 10 seconds
                        mMediaController.show(10000);
                    }
                });
            }
        });

        loadingIndicatorContainer = (LinearLayout) findViewById(R.id.msg_audio_loading_indicator_container);
        loadingIndicatorImage = (ImageView) findViewById(R.id.msg_audio_loading_indicator_image);
        // The cast only succeeds when the layout gives this image view an AnimationDrawable
        // background; any other drawable type throws ClassCastException here.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();

        // The indicator is shown before the source is known; on the local-file branch it is hidden
        // again straight away.
        loadingIndicatorContainer.setVisibility(View.VISIBLE);
        loadingAnimation.start();

        // Only an existing file at audioPath takes the direct branch; a remote URL or a missing
        // path goes through fetchAudioFileUrl.
        if (!checkIfLocalFile(audioPath))
        {
            MessageManager.getSharedInstance().fetchAudioFileUrl(audioPath, messageId, new MessageManager.MessageManagerFileDownloadListener()
            {
                @Override
                public void onCompletion(String fileUri)
                {
                    // The spinner is hidden before playback is attempted. If setDataSource or
                    // prepare throws, the exception is printed and a message is shown to the user.
                    loadingAnimation.stop();
                    loadingIndicatorContainer.setVisibility(View.INVISIBLE);
                    try
                    {
                        // MediaPlayer requires this order: setDataSource, then prepare, then
                        // start. The synchronous prepare() blocks until the source is ready, and
                        // calling start before it would throw IllegalStateException.
                        mMediaPlayer.setDataSource(fileUri);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        showPlaybackError();
                    }
                }
            });
        } else
        {
            loadingAnimation.stop();
            loadingIndicatorContainer.setVisibility(View.INVISIBLE);
            try
            {
                // The same sequence as the remote branch, using the local path directly; prepare()
                // blocks the main thread while the file is read.
                mMediaPlayer.setDataSource(audioPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e)
            {
                e.printStackTrace();
                showPlaybackError();
            }
        }

        screenName = screenTitle;

    }

    /**
     * Posting through mHandler means this can be called from the download callback as well as from
     * onCreate.
     */
    private void showPlaybackError()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(AudioActivity.this, "Unable to play this audio message.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean checkIfLocalFile(String url)
    {
        File audioFile = new File(url);
        if(audioFile.exists()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar Up arrow closes this screen; the item is still passed to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // stop then release frees the player's native resources; the controller is hidden so its
        // popup is not left over a finished activity.
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaController.hide();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With background music disabled, full AUDIOFOCUS_GAIN is requested. With it enabled,
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK is requested so other audio may continue at reduced
        // volume. The null listener means focus changes are never reported back; the logged result
        // is 1 when the request is granted.
        if (!UserAppSettingsManager.getSharedInstance().backgroundMusicEnabled())
        {
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Log.d(DEBUG_TAG, "Request Status:" + result);
        } else
        {
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            Log.d(DEBUG_TAG, "Request Status:" + result);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Abandons the focus requested in onResume; the null listener matches the one used for the
        // request.
        audioManager.abandonAudioFocus(null);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Returning false for both seek directions makes the controller disable its rewind and
        // fast-forward buttons.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // This reports playback progress, not buffering: position 30000 ms of 120000 ms gives
        // 30000*100/120000 = 25. A zero duration returns 0 to avoid dividing by zero.
        if (mMediaPlayer.getDuration() != 0)
            return (mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration());
        else
            return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // Pausing only while playing avoids calling pause() on a player that is already paused or
        // stopped.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        mMediaPlayer.seekTo(i);
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 instead of asking the player for its session id.
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controller with its default timeout; returning false leaves the
        // event unconsumed.
        mMediaController.show();
        return false;
    }
}
