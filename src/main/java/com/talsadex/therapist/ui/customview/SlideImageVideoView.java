/*
 * Shows a list of image or video slides in a ViewPager2 with previous and next arrow buttons, and
 * reports page changes to an optional listener. Construction inflates the layout, wires the arrows
 * and a page callback, and creates the adapter. The slides arrive later through
 * setSlideImageVideoList, after which the adapter's count becomes non-zero. currentPosition is
 * shared by the arrows, the page callback and toggleNavButtons, which derives arrow visibility
 * from it and the list size. Page fragments can ask this view to restore or hide the arrows, and
 * the page callback tells fragments when they become visible or hidden.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.SlideImageVideo;
import com.talsadex.therapist.ui.fragment.SlideImageVideoViewFragment;

import java.util.HashMap;
import java.util.List;

public class SlideImageVideoView extends ConstraintLayout implements View.OnClickListener {


    private List<SlideImageVideo> slideImageVideoList;

    private ViewPager2 viewPager;
    private ImageView nextButton;
    private ImageView prevButton;

    private SlideImageViewListener slideImageViewListener;

    private int currentPosition;

    private Context context;
    private SlideImageVideoViewPagerAdapter slideImageVideoViewPagerAdapter;





    /**
     * Handed to every fragment the adapter creates. Showing recomputes visibility from the
     * position rather than forcing both arrows on, so an arrow at either end stays hidden.
     */
    private SlideImageVideoViewFragment.SlideImageViewFragmentInteraction slideImageViewFragmentInteraction = new SlideImageVideoViewFragment.SlideImageViewFragmentInteraction() {

        @Override
        public void showNavigationButtons() {
            toggleNavButtons();
        }

        @Override
        public void hideNavigationButtons() {
            hideNavButtons();
        }
    };

    public SlideImageVideoView(Context context) {
        super(context);
        this.context = context;
        inflateChildViews(context);
    }

    public SlideImageVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateChildViews(context);
    }

    public SlideImageVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_slide_image_video, this);
        viewPager = view.findViewById(R.id.viewPager_image_video);
        nextButton = view.findViewById(R.id.button_next);
        prevButton = view.findViewById(R.id.button_prev);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            // Holds the previously selected page. -1 means no page has been selected yet, so the
            // first selection has nothing to hide.
            int lastPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // createFragment returns the cached instance for a position already built, so the same
            // fragment the pager shows gets the visible and hidden calls. Each cast requires that
            // fragment to implement FragmentStateListener.
            @Override
            public void onPageSelected(int position) {
                ((FragmentStateListener) slideImageVideoViewPagerAdapter.createFragment(position)).onFragmentVisible(position);
                if (lastPosition != -1) {
                    ((FragmentStateListener) slideImageVideoViewPagerAdapter.createFragment(lastPosition)).onFragmentHidden(lastPosition);
                }
                // Keeping currentPosition in step with swipes lets the arrow handlers step from
                // the page actually shown.
                currentPosition = position;
                lastPosition = position;
                toggleNavButtons();
                if (slideImageViewListener != null) {
                    slideImageViewListener.onSlideChanged(position);
                }
            }
        });
        populateViewPager();
    }

    private void populateViewPager() {
        if (context != null) {
            // The cast requires the view's context to be an AppCompatActivity, since
            // FragmentStateAdapter hosts its pages in that activity's fragment manager and
            // lifecycle.
            slideImageVideoViewPagerAdapter = new SlideImageVideoViewPagerAdapter((AppCompatActivity)context,slideImageViewFragmentInteraction);
            viewPager.setAdapter(slideImageVideoViewPagerAdapter);
            // No list is set yet at this point, so this hides both arrows.
            toggleNavButtons();
        }
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        viewPager.setCurrentItem(currentPosition);
    }

    public void setSlideImageVideoList(List<SlideImageVideo> slideImageVideoList) {
        this.slideImageVideoList = slideImageVideoList;
        // The adapter is created in the constructor, so this can be called any time after
        // construction. The adapter's notifyDataSetChanged makes the pager rebuild with the new
        // count.
        slideImageVideoViewPagerAdapter.setSlideImageVideoList(slideImageVideoList);
        toggleNavButtons();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_next:
                // The next arrow is visible only when currentPosition is below the last index, and
                // the previous arrow only when it is above 0, so each step stays within the list.
                currentPosition++;
                viewPager.setCurrentItem(currentPosition);
                toggleNavButtons();
                break;
            case R.id.button_prev:
                currentPosition--;
                viewPager.setCurrentItem(currentPosition);
                toggleNavButtons();
                break;
        }
    }

    private void toggleNavButtons() {
        // Example with three slides: position 0 shows only next, position 1 shows both, and
        // position 2 shows only previous. With zero or one slide, or no list, both arrows are
        // hidden.
        if (slideImageVideoList == null || slideImageVideoList.size() == 0 || slideImageVideoList.size() == 1) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else if (currentPosition == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (currentPosition == slideImageVideoList.size() - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both arrows whatever the position. toggleNavButtons brings them back.
     */
    private void hideNavButtons() {
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    public void setSlideImageViewListener(SlideImageViewListener slideImageViewListener) {
        this.slideImageViewListener = slideImageViewListener;
    }

    private static class SlideImageVideoViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Caches one fragment per position, so repeated createFragment calls, including those from
         * onPageSelected, return the same instance.
         */
        private HashMap<Integer, Fragment> fragmentHashMap = new HashMap<>();
        private List<SlideImageVideo> slideImageVideoList;
        private SlideImageVideoViewFragment.SlideImageViewFragmentInteraction slideImageViewFragmentInteraction;

        SlideImageVideoViewPagerAdapter(FragmentActivity fragmentActivity, SlideImageVideoViewFragment.SlideImageViewFragmentInteraction slideImageViewFragmentInteraction) {
            super(fragmentActivity);
            this.slideImageViewFragmentInteraction = slideImageViewFragmentInteraction;
        }

        void setSlideImageVideoList(List<SlideImageVideo> slideImageVideoList) {
            this.slideImageVideoList = slideImageVideoList;
            notifyDataSetChanged();
        }


        @Override
        public Fragment createFragment(int position) {
            // A position not yet cached gets a new fragment carrying its slide under the
            // slide_image_video argument key. slideImageVideoList.get throws if the position is
            // outside the list.
            if (fragmentHashMap != null && fragmentHashMap.size() > 0 && fragmentHashMap.containsKey(position)) {
                return fragmentHashMap.get(position);
            } else {
                SlideImageVideoViewFragment slideImageViewFragment = new SlideImageVideoViewFragment();
                Bundle args = new Bundle();
                args.putParcelable("slide_image_video", slideImageVideoList.get(position));
                slideImageViewFragment.setArguments(args);
                fragmentHashMap.put(position, slideImageViewFragment);
                slideImageViewFragment.setSlideImageViewFragmentInteraction(slideImageViewFragmentInteraction);
                return slideImageViewFragment;

            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until a non-empty list is set, so the pager shows no pages before
            // setSlideImageVideoList.
            if (slideImageVideoList != null && slideImageVideoList.size() > 0) {
                return slideImageVideoList.size();
            } else {
                return 0;
            }
        }
    }

    public interface FragmentStateListener {
        void onFragmentVisible(int position);

        void onFragmentHidden(int position);
    }

    public interface SlideImageViewListener {
        void onSlideChanged(int position);
    }

    /**
     * color is a color resource id resolved through ContextCompat. SRC_IN paints the arrow icons'
     * opaque pixels with it.
     */
    public void setNavigationButtonsColors(int color) {
        if (nextButton != null && prevButton != null) {
            nextButton.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
            prevButton.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
        }
    }
}
