/*
 * Shows a just-recorded clip for review and lets the user keep it or retake it. newInstance puts
 * the listener in a static field and puts the time stamp, video tag and target directory in the
 * arguments; onCreateView reads the time and tag, and onResume builds the recording's path from
 * the time stamp and starts playback. Keeping the clip starts a square crop through
 * VideoProcessingHelper, forwards the crop's callbacks to the static listener, and passes the
 * output path to the hosting VideoActivity. Retaking calls the activity's onCancel and deletes the
 * recording. A one-shot layout listener sizes a bottom mask and places the MediaController, and
 * the mute flag is applied to the MediaPlayer received when the video prepares.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

public class VideoReviewFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = VideoReviewFragment.class.getSimpleName();

    public static final String VIDEO_KEY = "video";
    public static final String TIME_KEY = "time";
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";

    private Button useVideoButton;
    private FrameLayout videoFrame;
    private VideoView videoView;
    private Uri videoUri;
    private MediaController mediaController;
    private long systemTimeInMillis;
    private TextView retakeVideo;

    /**
     * Static, so every instance shares it: each newInstance call replaces it, and the crop
     * callbacks of any instance forward to the listener passed in last.
     */
    private static VideoProcessingListener videoProcessingListener; //For ffmpeg video conversions
    private String videoTag;
    private ImageView volumeButton;
    private Boolean volumeMute = false;
    private MediaPlayer mediaPlayer;

    /**
     * The listener goes only into the static field, not the Bundle, so a fragment the system
     * recreates from its saved arguments gets the time, tag and directory back but not the
     * listener.
     */
    public static Fragment newInstance(long systemTimeInMillis, String video, VideoProcessingListener listener, String targetDirectory) {
        Fragment fragment = new VideoReviewFragment();
        videoProcessingListener = listener;
        Bundle args = new Bundle();
        args.putLong(TIME_KEY, systemTimeInMillis);
        args.putString(VIDEO_KEY, video);
        args.putString(TARGET_DIRECTORY_KEY, targetDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_review, container, false);
        initializeViews(view);
        // getArguments() is non-null only when arguments were set, as newInstance does; the time
        // stamp names the recorded file and the tag names the cropped output.
        this.systemTimeInMillis = getArguments().getLong(TIME_KEY);
        videoTag = getArguments().getString(VIDEO_KEY);
        return view;
    }

    private void initializeViews(final View view) {
        //initializing views
        useVideoButton = (Button) view.findViewById(R.id.video_review_use);
        useVideoButton.setOnClickListener(this);
        videoFrame = (FrameLayout) view.findViewById(R.id.video_view_frame);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        retakeVideo = (TextView) view.findViewById(R.id.video_review_retake);
        volumeButton = (ImageView) view.findViewById(R.id.volumeButton);
        retakeVideo.setOnClickListener(this);
        SpannableString content = new SpannableString(retakeVideo.getText());
        // The span runs from 0 to the text's length, so the whole retake label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(content);

        //Setting video layout
        videoFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout, so real sizes are known. For a view 1080 px wide and 1920 px
                // tall the margin is (1920 - 1080) / 2 = 420; if the mask is not already 420 tall
                // it is set to twice that, 840, and the MediaController gets the same bottom
                // margin so it sits above the mask.
                int width = videoView.getWidth();
                int vidVerticalMargin = (videoView.getHeight() - width) / 2;
                View captureBottomMask = view.findViewById(R.id.video_capture_bottomMask);
                if (captureBottomMask.getHeight() != vidVerticalMargin) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) captureBottomMask.getLayoutParams();
                    int margin = vidVerticalMargin * 2;
                    params.height = margin;
                    initializeVideoView(margin);
                    captureBottomMask.setLayoutParams(params);
                    captureBottomMask.bringToFront();
                } else {
                    initializeVideoView(0);
                }
                // Removing the listener makes this run once; otherwise every later layout pass
                // would build another MediaController.
                videoFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        volumeButton.setImageResource(R.drawable.ic_volume_up_24);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag drives the icon and the player volume together; before the video
                // prepares, mute() changes no sound and the prepared listener applies it later.
                if (!volumeMute) {
                    volumeButton.setImageResource(R.drawable.ic_volume_off_24);
                    volumeMute = true;
                    mute();
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_up_24);
                    volumeMute = false;
                    unMute();

                }

            }
        });

        // mediaPlayer stays null until the video first prepares, so the mute state is applied
        // once it is ready.
        videoView.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            if (volumeMute) mute();
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch flips the volume button; showing it also schedules a hide after 3000
                // ms. Returning false leaves the event unconsumed, so the VideoView's own touch
                // handling still runs.
                if (volumeButton.getVisibility() == View.VISIBLE) {
                    volumeButton.setVisibility(View.GONE);
                } else {
                    volumeButton.setVisibility(View.VISIBLE);
                    volumeButton.postDelayed(new Runnable() {
                        public void run() {
                            volumeButton.setVisibility(View.GONE);
                        }
                    }, 3000);
                }

                return false;
            }
        });

    }

    private void initializeVideoView(int margin) {
        // A new MediaController is made on each call and anchored to the VideoView, and its bottom
        // margin lifts it clear of the mask.
        mediaController = new MediaController(getActivity());
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);
        FrameLayout.LayoutParams mediaControllerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mediaControllerParam.setMargins(0, 0, 0, margin);
        mediaController.setLayoutParams(mediaControllerParam);
    }

    private void refreshVideoView() {
        // Plays the unprocessed recording at filesDir/<targetDirectory>/<time>.mp4. For example,
        // time 123 in directory clips gives .../clips/123.mp4, the same file that retake deletes.
        videoUri = Uri.parse(getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        videoView.start();

    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.video_review_use) {
            // loadBinary stores the FFmpeg instance that stopCropping uses. The crop reads the
            // static VideoFragment.videoPath and recordingSize and writes <videoTag>.mp4 in the
            // target directory, and the activity is handed that path right away, without waiting
            // for onCompletion.
            VideoProcessingHelper.loadBinary(getActivity());

            VideoProcessingHelper.cropVideo(getActivity(), VideoFragment.recordingSize, VideoFragment.videoPath, getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + videoTag + ".mp4",
                    systemTimeInMillis, getArguments().getString(TARGET_DIRECTORY_KEY), new VideoProcessingListener() {
                        // The static listener is null when the system recreated this fragment
                        // without newInstance, e.g. after the process was killed.
                        @Override
                        public void onCompletion(boolean success) {
                            if (videoProcessingListener != null) {
                                videoProcessingListener.onCompletion(success);
                            }
                        }

                        @Override
                        public void onProgress(double progressInPer) {
                            if (videoProcessingListener != null) {
                                videoProcessingListener.onProgress(progressInPer);
                            }
                        }
                    });

            ((VideoActivity) getActivity()).returnVideoUri(Uri.parse(getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + videoTag + ".mp4"), true, false);
        }
        if (viewId == R.id.video_review_retake) {
            onRetakeClicked(view);
        }
    }

    /**
     * The activity's onCancel runs first, then the time-stamp recording is deleted if it exists;
     * the <videoTag>.mp4 path is left alone.
     */
    private void onRetakeClicked(View view) {
        ((VideoActivity) getActivity()).onCancel(view);
        VideoProcessingHelper.deleteVideo(getActivity().getFilesDir().toString() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");
    }

    public long getSystemTimeInMillis() {
        return systemTimeInMillis;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts from the file on every resume, and the mute flag and icon reset to
        // sound on, so the prepared listener then sees volumeMute false and applies no mute.
        refreshVideoView();
        volumeButton.setImageResource(R.drawable.ic_volume_up_24);
        volumeMute = false;
    }

    public void mute() {
        setVolume(0);
    }

    public void unMute() {
        setVolume(100);
    }

    private void setVolume(int percent) {
        final int maxVolume = 100;
        // Maps percent onto a log curve: volume = 1 - ln(100 - percent) / ln(100). A value of 0
        // gives 1 - 1 = 0.0, and 50 gives 1 - 3.91/4.61 ≈ 0.15. A value of 100 makes 100 - percent
        // zero, which takes the 0 branch instead of ln(0), so the result is 1.0.
        final float volume = (float) (1 - ((maxVolume - percent > 0 ? Math.log(maxVolume - percent) : 0) / Math.log(maxVolume)));
        // Before the video prepares there is no player, so the computed volume is dropped; the
        // prepared listener applies mute later if the flag is set.
        if (mediaPlayer == null) return;
        mediaPlayer.setVolume(volume, volume);
    }
}
