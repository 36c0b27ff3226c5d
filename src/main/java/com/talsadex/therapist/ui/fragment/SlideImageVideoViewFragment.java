/*
 * Builds its slide in code from the parcelable "slide_image_video" argument. Media type 1 gives a
 * centred VideoView; any other type gives an ImageView loaded by Picasso from a local file or a
 * URL. Tapping a video toggles play and pause. Starting playback hides the host's navigation
 * buttons, and pausing by tap or reaching the end shows them again. The pager's hidden callback
 * and the fragment's onPause also pause a playing video, but they leave the buttons as they are.
 * The interaction listener is optional, and each call to it is null-checked.
 */
package com.talsadex.therapist.ui.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.talsadex.therapist.model.SlideImageVideo;
import com.talsadex.therapist.ui.customview.SlideImageVideoView;
import com.talsadex.therapist.utility.Common;

import java.io.File;

/**
 * One slide of SlideImageVideoView: an image, or a video that plays and pauses on tap. While a
 * video plays the pager's navigation buttons are hidden.
 */
public class SlideImageVideoViewFragment extends Fragment implements SlideImageVideoView.FragmentStateListener {

    private SlideImageVideo slideImageVideo;
    /**
     * Stays null for image slides, which is why every pause path checks it.
     */
    private VideoView videoView;
    private SlideImageViewFragmentInteraction slideImageViewFragmentInteraction;

    public interface SlideImageViewFragmentInteraction {
        void showNavigationButtons();

        void hideNavigationButtons();
    }

    public void setSlideImageViewFragmentInteraction(SlideImageViewFragmentInteraction slideImageViewFragmentInteraction) {
        this.slideImageViewFragmentInteraction = slideImageViewFragmentInteraction;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must carry this key, and the slide is read again each time the view is
        // created.
        slideImageVideo = getArguments().getParcelable("slide_image_video");
        FrameLayout frameLayout = new FrameLayout(getActivity());
        // mediaType 1 is a video slide, 0 an image slide (see ViewImageVideoActivity).
        if (slideImageVideo.getMediaType() == 1) {
            videoView = new VideoView(getActivity());
            // Full width and natural height, centred within the frame.
            frameLayout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The URI is set straight away, so preparing starts before any tap.
            videoView.setVideoURI(Uri.parse(slideImageVideo.getMediaUrl()));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Shows the first frame instead of a black box.
                    videoView.seekTo(1);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    showNavigationButtons();
                }
            });
            // The whole frame takes the tap, including the space around the video.
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView.isPlaying()) {
                        pauseVideo();
                    } else {
                        // After the video has finished, start plays it again from the beginning.
                        videoView.start();
                        if (slideImageViewFragmentInteraction != null) {
                            slideImageViewFragmentInteraction.hideNavigationButtons();
                        }
                    }
                }
            });
        } else {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Media not yet uploaded comes as a plain file path, which Picasso takes only as a File.
            String url = slideImageVideo.getMediaUrl();
            Picasso.with(getActivity()).load(Common.checkIfLocalFile(url) ? Uri.fromFile(new File(url)) : Uri.parse(url)).into(imageView);
        }
        return frameLayout;
    }

    private void pauseVideo() {
        // The buttons are shown even if nothing was playing.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        showNavigationButtons();
    }

    private void showNavigationButtons() {
        if (slideImageViewFragmentInteraction != null) {
            slideImageViewFragmentInteraction.showNavigationButtons();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pause keeps the playback position, so the next tap resumes from where the video stopped.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Nothing happens when the slide becomes visible; playback waits for a tap.
     */
    @Override
    public void onFragmentVisible(int position) {
    }

    /**
     * A video left playing stops when its slide is swiped away.
     */
    @Override
    public void onFragmentHidden(int position) {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }
}
