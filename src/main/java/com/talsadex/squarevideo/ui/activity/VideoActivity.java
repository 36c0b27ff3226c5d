package com.talsadex.squarevideo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.fragment.VideoFragment;
import com.talsadex.squarevideo.ui.fragment.VideoReviewFragment;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

/** This is the main activity which manages all the fragments ( VideoFragment and  VideoReviewFragment)
 * The fragments are injected into the fragment container view from this activity as required.
 * After a video is capture or chosen and the review is complete, the activity is destroyed and control
 * returns to the parent activity with the video's Uri.
 **/

public class VideoActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_VIDEO_TAG = "video_tag";
    /**
     * onCreate reads these keys, so callers must pass the extras under these constants.
     */
    public static final String INTENT_EXTRA_DIRECTORY = "vidoe_directory";

    private VideoFragment videoFragment;
    private String videoDirectory = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Get the video directory
        videoDirectory = getIntent().getStringExtra(INTENT_EXTRA_DIRECTORY);
        // On recreation the fragment manager restores the fragment itself, and videoFragment is
        // looked up by its tag.
        if(savedInstanceState == null){
            videoFragment = (VideoFragment) VideoFragment.newInstance(getIntent().getStringExtra(INTENT_EXTRA_VIDEO_TAG), getIntent().getStringExtra(INTENT_EXTRA_DIRECTORY));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, videoFragment, VideoFragment.TAG)
                    .commit();
        } else {
            videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG);
        }
    }

    /**
     * The caller receives the Uri as the intent data, plus the "isCaptured" and "isAspectFit"
     * boolean extras.
     */
    public void returnVideoUri(Uri uri, boolean isCaptured, boolean isAspectFit){
        Intent intent = new Intent();
        intent.setData(uri);
        intent.putExtra("isCaptured", isCaptured);
        intent.putExtra("isAspectFit", isAspectFit);

        // If this activity is embedded in a parent, the result is set on the parent so that it
        // reaches the caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * The View parameter lets this be bound from an XML onClick. Popping leaves the review screen.
     */
    public void onCancel(View view){
        getSupportFragmentManager().popBackStack();
    }

    public void onRetakeVideo(){
        // The pop must come first so that VideoFragment is current again before its gallery picker
        // opens.
        getSupportFragmentManager().popBackStack();
        videoFragment.showGalleryPicker();
    }

    /**
     * Call this method to set the listener callback to get the progress of video processing.
     * @param processingListener - an instance of the VideoProcessingListener
     */

    public static void setVideoProcessingListener(VideoProcessingListener processingListener){
        VideoFragment.setVideoProcessingListener(processingListener);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof VideoReviewFragment){
            VideoReviewFragment videoReviewFragment = (VideoReviewFragment) fragment;
            // There is no separator between the files dir and videoDirectory, so videoDirectory
            // must begin with "/". For example, "/videos" and 12345 give
            // ".../files/videos/12345.mp4".
            VideoProcessingHelper.deleteVideo(getFilesDir().toString() + videoDirectory+ "/" + videoReviewFragment.getSystemTimeInMillis() + ".mp4");
        }
        else if(fragment instanceof VideoFragment){
            VideoFragment videoFragment = (VideoFragment) fragment;
            VideoProcessingHelper.deleteVideo(getFilesDir().toString() + videoDirectory+ "/" + videoFragment.getSystemTimeInMillis() + ".mp4");
        }

        // The file is deleted before super runs, while the fragment is still in the container.
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume and enter keys are consumed on both down and up, so the system volume
                // never changes here. Only ACTION_DOWN with VideoFragment current triggers it,
                // once per press.
                if (keyAction == KeyEvent.ACTION_DOWN && fragment instanceof  VideoFragment) {
                    VideoFragment videoFragment = (VideoFragment) fragment;
                    videoFragment.myOnKeyDown();
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (keyAction == KeyEvent.ACTION_DOWN && fragment instanceof  VideoFragment) {
                    VideoFragment videoFragment = (VideoFragment) fragment;
                    videoFragment.myOnKeyDown();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
