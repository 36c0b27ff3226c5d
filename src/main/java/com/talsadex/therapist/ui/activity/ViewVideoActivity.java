/*
 * Plays one video, either from a local path or from a URL that MessageManager resolves first, and
 * shows a loading animation until playback starts. onCreate wires the views, the listeners and the
 * video source. The prepared callback stores the MediaPlayer, and the mute toggle then drives that
 * player through setVolume. volumeMute is shared by the toggle, the prepared callback and
 * onResume, so a mute chosen before the player is ready is applied once it is prepared.
 */
package com.talsadex.therapist.ui.activity;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.utility.Common;

public class ViewVideoActivity extends BaseActivity {

    /**
     * Copied into the inherited screenName at the end of onCreate.
     */
    private static final String screenTitle = "Video Settings View";
    private VideoView videoView;
    private ImageView volumeButton;
    private MediaPlayer mediaPlayer;
    private LinearLayout loadingIndicatorContainer;
    private AnimationDrawable loadingAnimation;
    /**
     * Remembers the chosen mute state, because the MediaPlayer may not exist yet when the button
     * is tapped.
     */
    private Boolean volumeMute = false;
    private MediaController mediaController;
    private ImageView loadingIndicatorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are read unconditionally, so the starting Intent must carry a bundle with
        // the "video" and "messageId" strings.
        String videoUrl = getIntent().getExtras().getString("video");
        String messageID = getIntent().getExtras().getString("messageId");
        hideVirtualVisitFAB = getIntent().getBooleanExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, false);

        videoView = (VideoView) findViewById(R.id.videoPlayerView);
        volumeButton = (ImageView) findViewById(R.id.volumeButton);
        loadingIndicatorContainer = (LinearLayout) findViewById(R.id.msg_video_loading_indicator_container);
        loadingIndicatorImage = (ImageView) findViewById(R.id.msg_video_loading_indicator_image);
        // The image's background in the layout must be an AnimationDrawable, or this cast fails.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingIndicatorContainer.setVisibility(View.VISIBLE);
        loadingAnimation.start();

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The player only exists from this point on, and setVolume does nothing before it,
                // so a mute requested earlier is reapplied here.
                ViewVideoActivity.this.mediaPlayer = mediaPlayer;
                if (volumeMute) {
                    mute();
                }
            }
        });

        volumeButton.setImageResource(R.drawable.ic_volume_up_24);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(!volumeMute)
               {
                   volumeButton.setImageResource(R.drawable.ic_volume_off_24);
                   volumeMute= true;
                   mute();
               }
                else
               {
                   volumeButton.setImageResource(R.drawable.ic_volume_up_24);
                    volumeMute=false;
                    unMute();
               }
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each touch toggles the volume button, and showing it also schedules it to hide
                // again after 3000 ms.
                if(volumeButton.getVisibility()==View.VISIBLE)
                {
                    volumeButton.setVisibility(View.GONE);
                }
                else
                {
                    volumeButton.setVisibility(View.VISIBLE);

                    volumeButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            volumeButton.setVisibility(View.GONE);
                        }
                    },3000);
                }
                // Returning false lets VideoView handle the touch as well, which shows its
                // MediaController.
                return false;
            }
        });

        // A remote source needs a playable URL fetched first, while a local one plays at once.
        boolean isLocalFile = Common.checkIfLocalFile(videoUrl);
        if(!isLocalFile){

            MessageManager.getSharedInstance().fetchVideoFileUrl(videoUrl, messageID, new MessageManager.MessageManagerFileDownloadListener() {
                @Override
                public void onCompletion(final String fileUrl) {

                    loadingAnimation.stop();
                    loadingIndicatorContainer.setVisibility(View.INVISIBLE);
                    Uri videoUri = Uri.parse(fileUrl);
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(videoUri);

                    videoView.requestFocus();
                    videoView.start();

                }
            });

        }else{

            loadingAnimation.stop();
            loadingIndicatorContainer.setVisibility(View.INVISIBLE);
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoUri);

            videoView.requestFocus();
            videoView.start();

        }

        screenName = screenTitle;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        // Home closes the activity, but the event is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void mute() {
        setVolume(0);
    }

    public void unMute() {
        setVolume(100);
    }

    // Maps a 0-100 level onto a logarithmic player volume between 0 and 1
    private void setVolume(int value) {
        // Example: unMute passes 100, so volumeLevel is 0, the log term is 0 and volume is 1.0.
        // mute passes 0, so volumeLevel is 100, log(100)/log(100) is 1 and volume is 0. A value of
        // 50 gives 1 - ln 50 / ln 100, about 0.15.
        int volumeLevel = 100 - value;
        float volume = (float)(1.0 - (volumeLevel > 0 ? Math.log(volumeLevel) : 0.0) / Math.log(100.0));
        // The volume is computed first but only applied once a prepared player exists.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the toggle to its unmuted icon and state.
        volumeButton.setImageResource(R.drawable.ic_volume_up_24);
        volumeMute= false;
    }
}
