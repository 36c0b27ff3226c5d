/*
 * Plays one video file on a SurfaceView inside a RelativeLayout and drives a MediaController, with
 * this view acting as its MediaPlayerControl. init inflates a fit or fill layout and registers for
 * surface callbacks, and surfaceCreated then builds the MediaPlayer and controller and starts
 * async preparation. onPrepared resizes the surface once, attaches and shows the controller,
 * starts playback, and moves the controller's anchor after layout. surfaceDestroyed releases the
 * player and nulls it, which the playback-control methods check before delegating.
 * handleAspectRatio stores containerHeight, which repositionMediaControls then reads.
 */
package com.talsadex.squarevideo.ui.customview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.talsadex.squarevideo.R;

/* This class does the job of the built in android VideoView and adds with it a MediaController widget
 * to provide play pause and seek controls and displaying the duration of the video.
 * */
public class VideoPlayerController extends RelativeLayout implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl{

    private Context context;
    /**
     * Set true only by the path constructor and cleared by handleAspectRatio, so onPrepared
     * resizes the surface at most once per instance; the other constructors leave it false, along
     * with isAspectFit.
     */
    private boolean shouldChangeAspectRatio;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder videoHolder;
    private SurfaceView videoPlayerSurfaceView;
    private LayoutInflater layoutInflater;
    private MediaController mediaController;

    private View mediaAnchorView;
    private boolean isAspectFit;
    private String videoPath;

    /**
     * Side length in pixels of the visible video area, written by handleAspectRatio and used both
     * as the anchor's width and to compute its top margin.
     */
    private int containerHeight;

    public VideoPlayerController(Context context, String videoPath, boolean isAspectFit){
        super(context);
        this.context = context;
        this.videoPath = videoPath;
        this.isAspectFit = isAspectFit;
        this.shouldChangeAspectRatio = true;
        layoutInflater = LayoutInflater.from(context);
        // init must run after isAspectFit is assigned, because it reads the flag to pick which
        // layout to inflate.
        init();
    }

    public VideoPlayerController(Context context) {
        super(context);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public VideoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public VideoPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    private void init(){
        if(isAspectFit)
            layoutInflater.inflate(R.layout.video_player_controller_fit_layout, this, true);
        else
            layoutInflater.inflate(R.layout.video_player_controller_fill_layout, this, true);
        videoPlayerSurfaceView = findViewById(R.id.video_player_surface_view);
        videoHolder = videoPlayerSurfaceView.getHolder();
        // Registering this callback ties the player's lifetime to the surface: the player is
        // created in surfaceCreated and released in surfaceDestroyed.
        videoHolder.addCallback(this);
        mediaAnchorView = findViewById(R.id.video_player_controller_anchor_view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A fresh player and controller are made each time the surface appears, and
            // prepareAsync returns at once so playback only begins later in onPrepared. Any
            // exception here is printed and swallowed.
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(context);
            mediaPlayer.setDisplay(videoHolder);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Hides the controls, then stops, resets and releases the player and nulls it, so the
        // control methods below fall back to their defaults instead of touching a released
        // instance.
        mediaController.hide();
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mediaController.show();
        // Returning false leaves the touch unconsumed; the only effect is to show the controls.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(shouldChangeAspectRatio){
            handleAspectRatio(isAspectFit);
        }
        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.setAnchorView(mediaAnchorView);
        mp.start();
        mediaController.show();
        // The controller's height is unknown until it is laid out, so the anchor is moved in a
        // one-shot global layout listener that removes itself after the first pass.
        mediaController.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Get the height of the mediacontroller
                int controllerHeight = mediaController.getHeight();
                repositionMediaControls(controllerHeight);
                mediaController.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Places the anchor as a containerHeight-wide strip whose top edge sits one controller height
     * above the bottom of the video area. For example, containerHeight 1080 and controllerHeight
     * 150 give a 1080-wide anchor with a 930 top margin. The cast differs per branch because the
     * anchor's parent type differs between the fit and fill layouts.
     */
    private void  repositionMediaControls(int controllerHeight){
        if(isAspectFit){
            RelativeLayout.LayoutParams linkProfileParams = (RelativeLayout.LayoutParams) mediaAnchorView.getLayoutParams();
            linkProfileParams.width = containerHeight;
            linkProfileParams.setMargins(0, containerHeight - controllerHeight,0,0);
            mediaAnchorView.setLayoutParams(linkProfileParams);
        }
        else {
            FrameLayout.LayoutParams linkProfileParams = (FrameLayout.LayoutParams) mediaAnchorView.getLayoutParams();
            linkProfileParams.width = containerHeight;
            linkProfileParams.setMargins(0, containerHeight - controllerHeight,0,0);
            mediaAnchorView.setLayoutParams(linkProfileParams);
        }
    }

    /**
     * Fit scales the video to lie inside the surface's current box, while fill scales it to cover
     * the box and recentres the overflow with a negative translation. With a 1080x1080 view and a
     * 1920x1080 video (ratio about 1.778), fit gives 1080x607, and fill gives 1920x1080 shifted
     * left by 960-540=420.
     */
    public void handleAspectRatio(boolean isAspectFit){
        shouldChangeAspectRatio = false;
        if(isAspectFit) {
            int viewHeight = videoPlayerSurfaceView.getHeight();
            int viewWidth = videoPlayerSurfaceView.getWidth();
            float videoWidth = mediaPlayer.getVideoWidth();
            float videoHeight = mediaPlayer.getVideoHeight();
            float aspectRatio = videoWidth / videoHeight;
            ViewGroup.LayoutParams params = videoPlayerSurfaceView.getLayoutParams();
            if(videoWidth > videoHeight){
                params.width = viewWidth;
                params.height = (int) (viewHeight / aspectRatio);
                containerHeight = viewWidth;
            }else {
                params.width = (int) (viewWidth * aspectRatio);
                params.height = viewHeight;
                containerHeight = viewHeight;
            }
            videoPlayerSurfaceView.setLayoutParams(params);
        }
        else {
            int viewHeight = videoPlayerSurfaceView.getHeight();
            int viewWidth = videoPlayerSurfaceView.getWidth();
            float videoWidth = mediaPlayer.getVideoWidth();
            float videoHeight = mediaPlayer.getVideoHeight();
            float aspectRatio = videoWidth / videoHeight;
            ViewGroup.LayoutParams params = videoPlayerSurfaceView.getLayoutParams();
            if(videoWidth > videoHeight){
                params.width = (int) (viewWidth * aspectRatio);
                params.height = viewHeight;
                int translationForLandscape = (params.width / 2) - (params.height / 2);
                videoPlayerSurfaceView.setLayoutParams(params);
                videoPlayerSurfaceView.setTranslationX(-translationForLandscape);
                containerHeight = viewHeight;
            }else {
                params.width = viewWidth;
                params.height = (int) (viewHeight / aspectRatio);
                // Portrait mirror of the landscape case: a 1080x1920 video in a 1080x1080 view
                // becomes 1080x1920 and is shifted up by 420.
                int translationForPortrait = (params.height / 2) -  (params.width / 2);
                videoPlayerSurfaceView.setLayoutParams(params);
                videoPlayerSurfaceView.setTranslationY(-translationForPortrait);
                containerHeight = viewWidth;
            }
        }
    }

    @Override
    public void start() {
        // Each control method checks for a null player, so the controller can call it before the
        // surface exists or after it is destroyed.
        if(mediaPlayer != null)
            mediaPlayer.start();
    }

    @Override
    public void pause() {
        if(mediaPlayer != null)
            mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        if(mediaPlayer != null)
            return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        return 0;
    }


    @Override
    public void seekTo(int pos) {
        if(mediaPlayer != null)
            mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        if(mediaPlayer != null)
            return mediaPlayer.isPlaying();
        return false;
    }

    /**
     * No buffering progress is reported, and pausing and seeking in both directions are always
     * allowed.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 rather than the player's own audio session id.
        return 0;
    }

}
