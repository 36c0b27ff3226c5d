/*
 * Shows a swipeable series of tutorial images with a page indicator that follows the current page.
 * onCreate inflates the layout, then builds the pager and the indicator, and only then registers
 * the page callback, because that callback writes to the indicator field set during setup. The
 * order of the image array is the page order, and its length sets the indicator's page count. The
 * Up button closes the screen.
 */
package com.talsadex.therapist.ui.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.viewpager2.widget.ViewPager2;

import com.talsadex.therapist.R;
import com.talsadex.therapist.ui.adapters.ViewPagerNewAdapter;
import com.talsadex.therapist.ui.customview.PageIndicator;

public class TutorialActivity extends BaseActivity {

    private ViewPager2 tutorialViewPager;
    private PageIndicator indicator;
    /**
     * Pages appear in this array's order, not in the order of the drawable names. Adding, removing
     * or moving an entry changes both the pager content and the indicator's page count.
     */
    private int[] tutorialImages = {R.drawable.tutorial1,
            R.drawable.tutorial2,
            R.drawable.tutorial4,
            R.drawable.tutorial5,
            R.drawable.tutorial3,
            R.drawable.tutorial6,
            R.drawable.tutorial7,
            R.drawable.tutorial8,
            R.drawable.tutorial9,
            R.drawable.tutorial10,
            R.drawable.tutorial11};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initializeViews();
        setPageChangeListenerToViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up closes the screen, but the call still falls through to the superclass, whose return
        // value is reported.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void initializeViews() {
        ViewPagerNewAdapter adapter = new ViewPagerNewAdapter(this, tutorialImages);
        tutorialViewPager = (ViewPager2) findViewById(R.id.tutorial_pager);
        tutorialViewPager.setAdapter(adapter);

        // Lets child content draw into the pager's padding area instead of being clipped at its
        // edge.
        tutorialViewPager.setClipToPadding(false);

        indicator = findViewById(R.id.tutorial_page_indicator);

        // Despite the variable name, this is half the display width. On a 1080-pixel-wide screen
        // the indicator receives 540.
        int screenWidth = calculateCentre();
        indicator.initialize( tutorialImages.length, screenWidth);
    }

    private void setPageChangeListenerToViewPager(){
        tutorialViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);


            }

            // The indicator moves only when a page settles as selected, not while the user drags,
            // since onPageScrolled just calls the default.
            @Override
            public void onPageSelected(int position) {
                indicator.setSelectedPosition(position);
            }
        });
    }

    /**
     * Reads the current display width in pixels and halves it with integer division, so an odd
     * width such as 1081 gives 540.
     */
    private int calculateCentre() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        return screenWidth / 2;
    }
}
