/*
 * Builds a horizontal strip of wizard page icons plus a selector ring, inflated from a layout into
 * this LinearLayout. Taps on an icon are routed by view id to a PageChangeListener. Callers set
 * which icons show for an exercise type with setupPageIndicators, and which image each icon shows
 * with the enable and select methods. animateSelectorRing stores the from and to positions and
 * slides the ring between the two icon centres; the shared animation listener reads those stored
 * positions to swap icon images at the start and end of the slide. Positions map as 0 name, 1
 * video, 2 stills, 3 announcements, 4 instructions.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsadex.therapist.R;

public class WizardPageIndicator extends LinearLayout {
    /**
     * Page positions of the current ring slide, written by animateSelectorRing and read by
     * animationListener when the slide starts and ends.
     */
    private int fromPagePosition;
    private int toPagePosition;

    private ImageView selectorRing;
    private ImageView nameImageView,videoImageView,stillsImageView,instructionsImageView,announcementsImageView;

    /**
     * Stays null until setPageChangeListener is called; taps made before then are dropped.
     */
    private PageChangeListener pageChangeListener;

    /**
     * Shared by all five icons; the tapped view's id picks the callback, and an id not listed here
     * does nothing.
     */
    private final View.OnClickListener  onClickListener= new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId() ){
                case R.id.page_indicator_name:
                    if(pageChangeListener!=null){
                        pageChangeListener.onNamePageSelected();
                    }
                    break;
                case R.id.page_indicator_video:
                    if(pageChangeListener!=null){
                        pageChangeListener.onVideoPageSelected();
                    }
                    break;
                case R.id.page_indicator_stills:
                    if(pageChangeListener!=null){
                        pageChangeListener.onStillsPageSelected();
                    }
                    break;
                case R.id.page_indicator_instructions:
                    if(pageChangeListener!=null){
                        pageChangeListener.onInstructionsPageSelected();
                    }
                    break;
                case R.id.page_indicator_announcements:
                    if(pageChangeListener!=null){
                        pageChangeListener.onAnnouncementsPageSelected();
                    }
                    break;
            }
        }
    };

    /**
     * Interface to be implemented by classes that want to be notified when a page indicator is tapped
     */
    public interface PageChangeListener {
        public void onNamePageSelected();
        public void onVideoPageSelected();
        public void onStillsPageSelected();
        public void onInstructionsPageSelected();
        public void onAnnouncementsPageSelected();
    }

    public WizardPageIndicator(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Delegates with defStyle 0, so each constructor runs initViews exactly once.
     */
    public WizardPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WizardPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the icons as children of this view, caches each ImageView and wires them all to the
     * one click listener. The announcements icon starts hidden; only setupPageIndicators with
     * "exerciseComplete" shows it again.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wizard_page_indicator, this);

        selectorRing = (ImageView) findViewById(R.id.page_indicator_ring);
        nameImageView = (ImageView) findViewById(R.id.page_indicator_name);
        videoImageView = (ImageView) findViewById(R.id.page_indicator_video);
        stillsImageView = (ImageView) findViewById(R.id.page_indicator_stills);
        instructionsImageView = (ImageView) findViewById(R.id.page_indicator_instructions);
        announcementsImageView = (ImageView) findViewById(R.id.page_indicator_announcements);

        nameImageView.setOnClickListener(onClickListener);
        videoImageView.setOnClickListener(onClickListener);
        stillsImageView.setOnClickListener(onClickListener);
        instructionsImageView.setOnClickListener(onClickListener);
        announcementsImageView.setOnClickListener(onClickListener);


        announcementsImageView.setVisibility(GONE);
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Maps the exercise type to 0 through 3, then sets which of the video, stills and
     * announcements icons are visible; name and instructions are never touched here. An unlisted
     * type leaves type at -1, so no visibility changes, and a null type throws
     * NullPointerException from the string switch. For example, "exerciseQuick" gives 2: video and
     * stills shown, announcements hidden.
     */
    public void setupPageIndicators(String exerciseType) {
        int type = -1;
        switch (exerciseType) {
            case "activityVideo":
                type = 0;
                break;
            case "activityImage":
                type = 1;
                break;
            case "exerciseQuick":
                type = 2;
                break;
            case "exerciseComplete":
                type = 3;
                break;
        }
        switch (type) {
            case 0:
                announcementsImageView.setVisibility(GONE);
                stillsImageView.setVisibility(GONE);
                videoImageView.setVisibility(VISIBLE);
                break;

            case 1:
                announcementsImageView.setVisibility(GONE);
                videoImageView.setVisibility(GONE);
                stillsImageView.setVisibility(VISIBLE);
                break;

            case 2:
                announcementsImageView.setVisibility(GONE);
                videoImageView.setVisibility(VISIBLE);
                stillsImageView.setVisibility(VISIBLE);

                break;

            case 3:
                announcementsImageView.setVisibility(VISIBLE);
                videoImageView.setVisibility(VISIBLE);
                stillsImageView.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Disabling also stops the icon from delivering taps, because a disabled view does not perform
     * its click, and the image switches between the inactive and active drawable to match. The
     * video, stills, instructions and announcement variants below follow the same pattern.
     */
    public void enableNameIndicator(boolean enable) {
        nameImageView.setEnabled(enable);
        int resource = R.drawable.exercise_icon_name_inactive;
        if (enable) {
            resource = R.drawable.exercise_icon_name_active;
        }
        nameImageView.setImageResource(resource);
    }
    public void enableVideoIndicator(boolean enable) {
        videoImageView.setEnabled(enable);
        int resource = R.drawable.exercise_icon_video_inactive;
        if (enable) {
            resource = R.drawable.exercise_icon_video_active;
        }
        videoImageView.setImageResource(resource);
    }

    public void enableStillsIndicator(boolean enable) {
        stillsImageView.setEnabled(enable);
        int resource = R.drawable.exercise_icon_camera_inactive;
        if (enable) {
            resource = R.drawable.exercise_icon_camera_active;
        }
        stillsImageView.setImageResource(resource);
    }

    public void enableInstructionsIndicator(boolean enable) {
        instructionsImageView.setEnabled(enable);
        int resource = R.drawable.exercise_icon_instructions_inactive;
        if (enable) {
            resource = R.drawable.exercise_icon_instructions_active;
        }
        instructionsImageView.setImageResource(resource);
    }

    public void enableAnnouncementIndicator(boolean enable) {
        announcementsImageView.setEnabled(enable);
        int resource = R.drawable.exercise_icon_record_inactive;
        if (enable) {
            resource = R.drawable.exercise_icon_record_active;
        }
        announcementsImageView.setImageResource(resource);
    }

    /**
     * Swaps only the image between selected and active; the enabled state is untouched, so a
     * deselected page stays tappable. The four variants below work the same way.
     */
    public void setSelectedNameIndicatorImage(boolean select) {
        int resource = R.drawable.exercise_icon_name_active;
        if(select) {
            resource = R.drawable.exercise_icon_name_selected;
        }
        nameImageView.setImageResource(resource);
    }

    public void setSelectedVideoIndicatorImage(boolean select) {
        int resource = R.drawable.exercise_icon_video_active;
        if(select) {
            resource = R.drawable.exercise_icon_video_selected;
        }
        videoImageView.setImageResource(resource);
    }

    public void setSelectedStillsIndicatorImage(boolean select) {
        int resource = R.drawable.exercise_icon_camera_active;
        if(select) {
            resource = R.drawable.exercise_icon_camera_selected;
        }
        stillsImageView.setImageResource(resource);
    }

    public void setSelectedInstructionsIndicatorImage(boolean select) {
        int resource = R.drawable.exercise_icon_instructions_active;
        if(select) {
            resource = R.drawable.exercise_icon_instructions_selected;
        }
        instructionsImageView.setImageResource(resource);
    }

    public void setSelectedAnnouncementIndicatorImage(boolean select) {
        int resource = R.drawable.exercise_icon_record_active;
        if(select) {
            resource = R.drawable.exercise_icon_record_selected;
        }
        announcementsImageView.setImageResource(resource);
    }

    /**
     * Applies one flag to all five icons, hidden ones included, and resets each image to active or
     * inactive, which clears any selected image.
     */
    public void enableAllIndicators(boolean enable) {
        enableNameIndicator(enable);
        enableVideoIndicator(enable);
        enableStillsIndicator(enable);
        enableInstructionsIndicator(enable);
        enableAnnouncementIndicator(enable);
    }

    /**
     * At the start of a slide, shows the ring and drops the from-page icon back to its active
     * image. At the end, hides the ring and marks the to-page icon as enabled and selected.
     * Positions outside 0 to 4 skip the image change, but the ring is still shown and hidden.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
            selectorRing.setVisibility(VISIBLE);
            switch (fromPagePosition) {
                case 0:
                    setSelectedNameIndicatorImage(false);
                    break;

                case 1:
                    setSelectedVideoIndicatorImage(false);
                    break;
                case 2:
                    setSelectedStillsIndicatorImage(false);
                    break;
                case 3:
                    setSelectedAnnouncementIndicatorImage(false);
                    break;
                case 4:
                    setSelectedInstructionsIndicatorImage(false);
                    break;
            }
        }


        public void onAnimationEnd(Animation animation) {
            selectorRing.setVisibility(View.INVISIBLE);
            switch (toPagePosition) {
                case 0:
                    enableNameIndicator(true);
                    setSelectedNameIndicatorImage(true);
                    break;

                case 1:
                    enableVideoIndicator(true);
                    setSelectedVideoIndicatorImage(true);
                    break;
                case 2:
                    enableStillsIndicator(true);
                    setSelectedStillsIndicatorImage(true);
                    break;
                case 3:
                    enableAnnouncementIndicator(true);
                    setSelectedAnnouncementIndicatorImage(true);
                    break;
                case 4:
                    enableInstructionsIndicator(true);
                    setSelectedInstructionsIndicatorImage(true);
                    break;
            }
        }


        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Animates Indicators when page changes
     **/
    public void animateSelectorRing(int fromPos, int toPos) {
        // The positions are stored first because animationListener reads them when the animation
        // starts and ends.
        this.fromPagePosition = fromPos;
        this.toPagePosition = toPos;

        int fromXPosition = getSelectorRingImageCenter();

        // Deltas are measured from the ring's laid-out centre, since a TranslateAnimation offsets
        // the view from where it sits. Example: ring centre 100, from-icon centre 40 and to-icon
        // centre 160 give a slide from -60 to +60 pixels. Centres come from getLeft and getWidth,
        // so they are 0 until layout has run.
        int leftmostDelta = getImageCenter(fromPos) - fromXPosition;
        int rightmostDelta = getImageCenter(toPos) - fromXPosition;

        // Only the x axis moves; y stays at 0.
        TranslateAnimation animation = new TranslateAnimation(leftmostDelta, rightmostDelta,
            0.0f, 0.0f);

        animation.setDuration(500); // animation duration

        animation.setAnimationListener(animationListener);

        // Starting the animation on the ring triggers animationListener, which swaps the icon
        // images; this method changes no image itself.
        selectorRing.startAnimation(animation);
    }

    /**
     * Uses the same 0 to 4 order as animationListener. Any other position gives centre 0, so the
     * delta becomes minus the ring's own centre.
     */
    private int getImageCenter(int position) {
        switch(position) {
            case 0:
                return getNameImageCenter();
            case 1:
                return getVideoImageCenter();
            case 2:
                return getStillImageCenter();
            case 3:
                return getAnnouncementImageCenter();
            case 4:
                return getInstructionsImageCenter();
            default:
                return 0;
        }
    }

    /**
     * Centre x of an icon in this view's coordinates: left edge plus half the width, using integer
     * division. For example, left 30 and width 25 give 42.
     */
    private int getNameImageCenter() {
        return nameImageView.getLeft() + nameImageView.getWidth()/2;
    }
    private int getVideoImageCenter() {
        return videoImageView.getLeft() + videoImageView.getWidth()/2;
    }
    private int getStillImageCenter() {
        return stillsImageView.getLeft() + stillsImageView.getWidth()/2;
    }
    private int getInstructionsImageCenter() {
        return instructionsImageView.getLeft() + instructionsImageView.getWidth()/2;
    }
    private int getAnnouncementImageCenter() {
        return announcementsImageView.getLeft() + announcementsImageView.getWidth()/2;
    }
    /**
     * The ring's own centre, the reference point that the slide deltas are measured from.
     */
    private int getSelectorRingImageCenter() {
        return selectorRing.getLeft() + selectorRing.getWidth()/2;
    }
}
