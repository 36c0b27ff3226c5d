/*
 * Shows a recorded video in a square preview and lets the user pick aspect fill or aspect fit
 * before handing the video back to VideoActivity. newInstance puts the source path, output name
 * and folder name in the arguments bundle and keeps the progress listener in a static field that
 * all instances share. onCreateView builds the views, colours the two mode buttons and adds a
 * VideoPlayerController for the current mode; a mode switch replaces that controller with a new
 * one. "Use" builds an output path under the app's files directory, starts compression (fit) or
 * scale-and-crop (fill) through VideoProcessingHelper, then calls returnVideoUri at once without
 * waiting for a processing callback.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.ui.customview.VideoPlayerController;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

import java.io.File;

/**
 * This fragment shows video options i.e either crop or compress video
 */
public class VideoAspectRatioFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = VideoAspectRatioFragment.class.getSimpleName();
    /**
     * Argument key for the output file name, given without extension; useVideoClicked appends
     * ".mp4".
     */
    public static final String VIDEO_KEY = "video";
    /**
     * Argument key for the source video path, read by both the player and the processing helpers.
     */
    public static final String KEY_VIDEO_PATH = "video_path";

    /**
     * Argument key for a folder name that is resolved against the app's internal files directory.
     */
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";

    private RelativeLayout videoPlayerContainer;
    /**
     * Static so newInstance can set it before an instance exists; each newInstance call replaces
     * it for every instance, and it is not kept in the arguments bundle.
     */
    private static VideoProcessingListener videoProcessingListener;

    /**
     * Starts false, so a newly created fragment shows aspect fill first.
     */
    private boolean isAspectFit; //false:aspect fill, true:aspect fit

    private Button aspectFillButton;
    private Button aspectFitButton;
    private Button useVideoButton;
    private TextView retakeVideo;
    private VideoPlayerController videoPlayerController;

    /**
     * Needs a matching VideoActivity host, because the click handlers cast getActivity() to that
     * class.
     */
    public static Fragment newInstance(String path, String videoName, VideoProcessingListener listener,
                                       String targetDirectory) {

        Fragment fragment = new VideoAspectRatioFragment();
        videoProcessingListener = listener;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VIDEO_PATH, path);
        bundle.putString(VIDEO_KEY, videoName);
        bundle.putString(TARGET_DIRECTORY_KEY, targetDirectory);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_aspect_ratio, container, false);
        setupViews(view);
        // Runs after setupViews, because it styles the button fields that setupViews assigns.
        changeButtonState(isAspectFit);
        initialiseVideoView(isAspectFit);
        return view;
    }

    private void setupViews(View rootView) {
        videoPlayerContainer = rootView.findViewById(R.id.video_player_frame_container);
        aspectFillButton = rootView.findViewById(R.id.video_aspect_fill);
        aspectFillButton.setOnClickListener(this);
        aspectFitButton = rootView.findViewById(R.id.video_aspect_fit);
        aspectFitButton.setOnClickListener(this);
        useVideoButton = rootView.findViewById(R.id.video_aspect_use);
        useVideoButton.setOnClickListener(this);
        retakeVideo = rootView.findViewById(R.id.video_aspect_retake);
        retakeVideo.setOnClickListener(this);

        // Underlines the whole label, from index 0 to its length, so the retake text looks like a
        // link.
        SpannableString textContent = new SpannableString(retakeVideo.getText());
        textContent.setSpan(new UnderlineSpan(), 0, textContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(textContent);
    }

    private void initialiseVideoView(boolean isAspectFit) {

        // Requires the arguments set by newInstance; getArguments() is dereferenced directly.
        videoPlayerController = new VideoPlayerController(getActivity(), getArguments().getString(KEY_VIDEO_PATH), isAspectFit);
        videoPlayerContainer.addView(videoPlayerController);
        // Each call registers a new one-shot layout listener, because a new controller is added
        // every time.
        setSizeOfVideoPlayerContainer(videoPlayerContainer);
    }

    /**
     * Makes the container square once its width is known after layout; for example, a width of
     * 1080 px sets the height to 1080 px.
     */
    private void setSizeOfVideoPlayerContainer(final RelativeLayout videoPlayerContainer) {
        ViewTreeObserver vto = videoPlayerContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayerContainer.getLayoutParams();
                params.height = videoPlayerContainer.getWidth();
                videoPlayerContainer.setLayoutParams(params);
                // Removed inside the callback, because setLayoutParams requests another layout
                // that would fire this listener again.
                videoPlayerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_aspect_fill) {
            // Tapping the mode that is already active does nothing, so the player is not rebuilt.
            if (!isAspectFit) {
                return;
            }

            isAspectFit = false;
            changeButtonState(isAspectFit);
            // The old controller is emptied and detached before initialiseVideoView adds a new
            // one, so the container holds only one player.
            videoPlayerController.removeAllViews();
            videoPlayerContainer.removeView(videoPlayerController);
            initialiseVideoView(isAspectFit);
        } else if (id == R.id.video_aspect_fit) {
            if (isAspectFit) {
                return;
            }

            isAspectFit = true;
            changeButtonState(isAspectFit);
            videoPlayerController.removeAllViews();
            videoPlayerContainer.removeView(videoPlayerController);
            initialiseVideoView(isAspectFit);
        } else if (id == R.id.video_aspect_use) {
            useVideoClicked();
        } else if (id == R.id.video_aspect_retake) {
            onRetakeClicked();
        }
    }

    private void onRetakeClicked() {
        // The host must be a VideoActivity; any other host throws a ClassCastException here.
        VideoActivity activity = ((VideoActivity) getActivity());
        activity.onRetakeVideo();
    }

    private void useVideoClicked() {
        // Creates the output folder before the target path is used, so the helper can write into
        // it.
        checkIfFolderPresent(getArguments().getString(TARGET_DIRECTORY_KEY));
        // With folder "videos" and name "clip", the result is "<filesDir>/videos/clip.mp4".
        String targetPath = getActivity().getFilesDir().toString()
                + "/"
                + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" +
                getArguments().getString(VIDEO_KEY) + ".mp4";
        /**
         * compresses the video when isAspectFit is true, crops it otherwise
         */
        if (isAspectFit) {
            compressVideo(targetPath);

        } else {
            scaleAndCropVideo(targetPath);
        }
        ((VideoActivity) getActivity()).returnVideoUri(Uri.parse(targetPath), false, isAspectFit);
    }

    private void compressVideo(String targetPath) {
        // Loads the processing binary before every operation, not just once per fragment.
        VideoProcessingHelper.loadBinary(getActivity());
        // Wraps the static listener so that callbacks reach whichever listener is current when
        // they arrive.
        VideoProcessingHelper.compressVideo(
                getActivity(),
                getArguments().getString(KEY_VIDEO_PATH),
                targetPath,
                new VideoProcessingListener() {
                    @Override
                    public void onCompletion(boolean isSuccess) {
                        // Forwards to the static listener, which is null when newInstance received
                        // null or the system recreated this fragment without it.
                        if (videoProcessingListener != null) {
                            videoProcessingListener.onCompletion(isSuccess);
                        }
                    }

                    @Override
                    public void onProgress(double progress) {
                        // Progress values pass through unchanged; this code does not check their
                        // range.
                        if (videoProcessingListener != null) {
                            videoProcessingListener.onProgress(progress);
                        }
                    }
                });

    }

    private void scaleAndCropVideo(String targetPath) {
        VideoProcessingHelper.loadBinary(getActivity());
        // Unlike compression, this call also receives the folder name.
        VideoProcessingHelper.scaleAndCropVideo(
                getActivity(),
                getArguments().getString(KEY_VIDEO_PATH),
                targetPath,
                getArguments().getString(TARGET_DIRECTORY_KEY),
                new VideoProcessingListener() {
                    @Override
                    public void onCompletion(boolean isSuccess) {
                        if (videoProcessingListener != null) {
                            videoProcessingListener.onCompletion(isSuccess);
                        }
                    }

                    @Override
                    public void onProgress(double progress) {
                        if (videoProcessingListener != null) {
                            videoProcessingListener.onProgress(progress);
                        }
                    }
                });
    }

    /**
     * mkdirs also creates any missing parent directories; its boolean result is not checked.
     */
    private void checkIfFolderPresent(String folderName) {
        File targetDirectory = new File(getActivity().getFilesDir().toString(), folderName);
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
    }

    /**
     * changes aspect fill/fit button states
     **/
    private void changeButtonState(boolean isAspectFit) {
        // The selected button is filled green with white text, and the other one gets the outline
        // drawable with green text.
        if (isAspectFit) {
            aspectFitButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            aspectFitButton.setTextColor(getResources().getColor(R.color.colorWhite));

            Drawable drawable = getResources().getDrawable(R.drawable.aspect_ratio_button_background);
            // Mutated so that this button's copy does not share drawable state with other users of
            // the same resource.
            drawable.mutate();
            aspectFillButton.setBackground(drawable);
            aspectFillButton.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            aspectFillButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            aspectFillButton.setTextColor(getResources().getColor(R.color.colorWhite));

            Drawable drawable = getResources().getDrawable(R.drawable.aspect_ratio_button_background);
            drawable.mutate();
            aspectFitButton.setBackground(drawable);
            aspectFitButton.setTextColor(getResources().getColor(R.color.colorGreen));
        }
    }
}
