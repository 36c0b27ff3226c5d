/*
 * Downloads a list of progress image URLs one at a time, then plays the bitmaps as a slideshow
 * with a short fade per frame and a button that pauses, continues or replays it.
 * downloadTimeLapseImages starts a chain: downloadBitmapAsync fetches one image on a background
 * thread, and onDownloadComplete, back on the main thread, stores it and queues the next index
 * until the last. timeLapseIndex and timeLapseProgressOnGoing are the shared playback state;
 * animate advances the index from its animation end callback and stops when the flag is false. If
 * no image arrives, a dialog offers retry or leaving.
 */
package com.talsadex.therapist.ui.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ProgressManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.ImageLoader;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Displays the time-lapse images provided by the ProgressManager.
 * It's responsibilities include:
 * <ul>
 * <li>play the images One by One</li>
 * <li>replay</li>
 * <li>pause</li>
 * </ul>
 */
public class TimeLapseImagesActivity extends BaseActivity {

    private ImageView imageView;
    private Button replayButton;
    private TextView currentValue;
    private Handler timeLapseHandler = new Handler(Looper.getMainLooper());
    private Runnable runnable;
    /**
     * URLs taken from ProgressManager in onCreate; their indices drive the download chain.
     */
    private List<String> timeLapseImageList = new ArrayList<>();
    /**
     * Holds only the bitmaps that arrived, so its size can be smaller than the URL list and is
     * what playback counts.
     */
    private List<Bitmap> timeLapseImageBitmapList = new ArrayList<>();
    /**
     * Next frame to show; advanced in the animation end callback and reset to 0 when playback
     * reaches the last frame.
     */
    private int timeLapseIndex = 0;
    /**
     * True while playback should keep advancing; animate does nothing while it is false.
     */
    private Boolean timeLapseProgressOnGoing = false;
    private ImageView progressLoader;
    private LinearLayout progressIndicatorContainer;
    private AnimationDrawable loadingAnimation;
    private List<Target> targets = new ArrayList<>();
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();
    /**
     * One thread runs the downloads, and each next download is queued only after the previous
     * result is handled, so images are fetched strictly in order.
     */
    ExecutorService executors = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_time_lapse_images);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.imageView = (ImageView) findViewById(R.id.time_lapse_image);
        this.replayButton = (Button) findViewById(R.id.replay_button);
        this.currentValue = (TextView) findViewById(R.id.value_tv);
        this.progressLoader = (ImageView) findViewById(R.id.time_lapse_progress_loading_indicator);
        this.progressIndicatorContainer = (LinearLayout) findViewById(R.id.timeLapseProgressLoadingIndicatorView);

        this.timeLapseImageList.clear();
        this.timeLapseImageList.addAll(ProgressManager.getSharedInstance().getTimeLapseImages());

        downloadTimeLapseImages();

        this.replayButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // While playing at a nonzero index, a tap pauses: the flag is cleared so the
                // animate call returns at once, though the frame already animating still moves the
                // index on. Otherwise a tap sets the flag and resumes from timeLapseIndex, which
                // is 0 after a finished run, so it replays.
                if (timeLapseProgressOnGoing) {
                    if (timeLapseIndex != 0) {
                        replayButton.setText(getString(R.string.time_lapse_continue));
                        timeLapseProgressOnGoing = false;
                        animate(timeLapseIndex);
                    } else {
                        timeLapseIndex = 0;
                    }
                } else {
                    replayButton.setText(getString(R.string.time_lapse_pause));
                    timeLapseProgressOnGoing = true;
                    animate(timeLapseIndex);
                }
            }
        });
    }

    /**
     * Menu click
     *
     * @param item The menu item that was clicked.
     * @return the result of the superclass handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress loader and starts downloading the time-lapse images one after another.
     */
    private void downloadTimeLapseImages() {
        this.showProgressLoader();
        // An empty URL list goes straight to the failure dialog: -1 equals size minus one for an
        // empty list, and no bitmap was collected.
        if (timeLapseImageList.isEmpty()) {
            // Nothing to download: the download phase ends at once (last index -1).
            onDownloadComplete(null, -1);
            return;
        }
        downloadBitmapAsync(0);
    }

    /**
     * The URL is passed through Common.getRedirectQueryParamUrl and fetched with the session's
     * authorization headers at 200 by 200. Whatever bitmap the listener has stored when
     * fetchImageBitmap returns is handed to onDownloadComplete; null counts as a failed image.
     */
    public void downloadBitmapAsync(int counter) {

        Runnable downloadTask = new Runnable() {
            public void run() {
                // A one-element array lets the anonymous listener write a value the enclosing run
                // method can read.
                final Bitmap[] currentBitMap = {null};
                ImageLoader loader = new ImageLoader(TimeLapseImagesActivity.this, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
                loader.fetchImageBitmap(Common.getRedirectQueryParamUrl(timeLapseImageList.get(counter)), 200, 200, new ImageLoader.BitmapFetchedListener() {
                    @Override
                    public void bitmapFetched(Bitmap bitmap) {
                        if (bitmap != null) {
                            currentBitMap[0] = bitmap;
                        }

                    }
                }, TimeLapseImagesActivity.this);
                onDownloadComplete(currentBitMap[0], counter);
            }
        };
        executors.submit(downloadTask);
    }

    /**
     * Example with three URLs: results for counters 0 and 1 queue downloads 1 and 2, and counter 2
     * equals size minus one, so the loader is hidden and playback starts if at least one bitmap
     * was kept.
     */
    private void onDownloadComplete(Bitmap result, int counter) {
        // Handle the result on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once the screen is closing, the chain ends here: no further download, no dialog.
                if (isFinishing()) {
                    return;
                }
                if (result != null) {
                    timeLapseImageBitmapList.add(result);
                }

                if (counter == timeLapseImageList.size() - 1) {
                    //disable the progress loader and enable the button.
                    hideProgressLoader();
                    // Playback starts on its own once downloads end; the replay button was hidden
                    // during loading, so timeLapseIndex is still 0.
                    timeLapseProgressOnGoing = true;
                    if (timeLapseImageBitmapList.size() > 0) {
                        animate(timeLapseIndex);
                    } else {
                        Common.customAlertDialog(TimeLapseImagesActivity.this, null,
                                "Failed to download media \n Please try again in sometime", "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry restarts from the first URL; the bitmap list is empty in
                                // this branch, so nothing is duplicated.
                                downloadTimeLapseImages();
                            }
                        }, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TimeLapseImagesActivity.this.onBackPressed();
                            }
                        }, null, null, false).show();
                    }
                } else {
                    int nextCounter = counter + 1;
                    downloadBitmapAsync(nextCounter);
                }
            }
        });
    }

    /**
     * Shows the image at the given index with a fade animation and moves on to the next one.
     *
     * @param imageIndex is index for the image bitmaps array
     */
    private void animate(int imageIndex) {
        // Shows the frame number counted from 1 against the kept bitmaps. Each frame but the last
        // gets the fade set; the last is shown without animation and resets state for replay.
        // Example with three bitmaps: indices 0 and 1 animate, index 2 shows "3 / 3", sets
        // timeLapseIndex to 0, clears the flag and labels the button replay.
        if (this.timeLapseProgressOnGoing) {
            this.currentValue.setText((imageIndex + 1) + " / " + this.timeLapseImageBitmapList.size());
            if ((this.timeLapseImageBitmapList.size() - 1) > imageIndex) {

                this.replayButton.setText(getString(R.string.time_lapse_pause));
                this.imageView.setVisibility(View.INVISIBLE);
                this.imageView.setImageBitmap(this.timeLapseImageBitmapList.get(imageIndex));

                // Fade in from 0.8 to full opacity over 190 ms, then a 10 ms dip back to 0.8
                // starting 340 ms in, with the set repeated once.
                Animation fadeIn = new AlphaAnimation(0.8f, 1);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setDuration(190);

                Animation fadeOut = new AlphaAnimation(1, 0.8f);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setStartOffset(340);
                fadeOut.setDuration(10);

                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeIn);
                animation.addAnimation(fadeOut);
                animation.setRepeatCount(1);


                this.imageView.setAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //DO NOTHING
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view becomes visible only here, after the animation ends; the
                        // recursion through animate stops if playback was paused meanwhile.
                        imageView.setImageBitmap(timeLapseImageBitmapList.get(imageIndex));
                        imageView.setVisibility(View.VISIBLE);
                        timeLapseIndex = imageIndex + 1;

                        animate(timeLapseIndex);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //DO NOTHING
                    }
                });

            } else {
                this.timeLapseIndex = 0;
                this.timeLapseProgressOnGoing = false;
                this.replayButton.setText(getString(R.string.time_lapse_replay));
                this.imageView.setImageBitmap(this.timeLapseImageBitmapList.get(imageIndex));
                this.imageView.setVisibility(View.VISIBLE);

            }


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (this.timeLapseHandler != null) {
            this.timeLapseHandler.removeCallbacks(runnable);
        }
    }

    private void disableReplayButton() {
        this.replayButton.setClickable(false);
        this.replayButton.setBackgroundResource(R.drawable.gray_button_rounded_corner_background);
    }

    private void showProgressLoader() {
        // The loader's background must be an AnimationDrawable, since it is cast and started; the
        // replay button is hidden so it cannot be used during downloads.
        this.loadingAnimation = (AnimationDrawable) progressLoader.getBackground();
        this.progressIndicatorContainer.setVisibility(View.VISIBLE);
        this.loadingAnimation.start();
        this.replayButton.setVisibility(View.GONE);
    }

    private void hideProgressLoader() {
        this.progressIndicatorContainer.setVisibility(View.GONE);
        if (this.loadingAnimation != null && this.loadingAnimation.isRunning()) {
            this.loadingAnimation.stop();
        }

        this.replayButton.setVisibility(View.VISIBLE);
        // Re-enables the button with the green background once downloads finish.
        this.replayButton.setClickable(true);
        this.replayButton.setBackgroundResource(R.drawable.green_button_rounded_corner_background);
    }
}
