/*
 * Shows a list of progress items as image and video slides, opening at a given position and
 * keeping the toolbar title equal to the current item's label. onCreate reads the position and
 * list from extras, finds the slide view and sets the first title. It then fills the view and
 * attaches the slide listener. With a missing or empty list, the view is left unfilled and the
 * title falls back to the app name.
 */
package com.talsadex.therapist.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.ProgressItem;
import com.talsadex.therapist.model.SlideImageVideo;
import com.talsadex.therapist.ui.customview.SlideImageVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AppCompatActivity directly. getSupportActionBar can return null, so each use of it is
 * null-checked.
 */
public class ViewImageVideoActivity extends AppCompatActivity {

    private SlideImageVideoView slideImageVideoView;
    private List<ProgressItem> myProgressItemList;
    /**
     * Index of the slide to open. It stays 0 when the progress_position extra is missing, and it
     * also picks the first title, so it has to be a valid index into the list.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("progress_position")) {
                currentIndex = getIntent().getExtras().getInt("progress_position");
            }

            if (getIntent().getExtras().containsKey("progress_list")) {
                // The list arrives as a parcelable ArrayList. Without the key it stays null, and
                // the non-empty checks below skip filling the view.
                myProgressItemList = getIntent().getExtras().getParcelableArrayList("progress_list");
            }
        }

        setupViews();
        // The title comes from the item at currentIndex only for a non-empty list; otherwise the
        // app name is shown.
        if (myProgressItemList != null && myProgressItemList.size() > 0) {
            setToolbarText(myProgressItemList.get(currentIndex).getItemLabel());
        } else {
            setToolbarText(getResources().getString(R.string.app_name));
        }
        populateSlideImageVideoView();
        attachSlideImageViewListener();
    }

    private void setToolbarText(String text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    private void attachSlideImageViewListener() {
        slideImageVideoView.setSlideImageViewListener(new SlideImageVideoView.SlideImageViewListener() {
            @Override
            public void onSlideChanged(int position) {
                // The position is used as an index into myProgressItemList. This lines up because
                // the slides were built from that list, in order, with matching indices.
                setToolbarText(myProgressItemList.get(position).getItemLabel());
            }
        });
    }

    private void setupViews() {
        slideImageVideoView = (SlideImageVideoView) findViewById(R.id.slideImageView);
    }

    private void populateSlideImageVideoView() {
        List<SlideImageVideo> slideImageVideoList = new ArrayList<>();
        if (myProgressItemList != null && myProgressItemList.size() > 0) {

            int index = 0;
            for (ProgressItem item : myProgressItemList) {
                // 1 marks a video slide, 0 an image slide
                int isVideo = item.getMediaType() == ProgressItem.MediaType.VIDEO ? 1 : 0;
                // Slides get consecutive indices in list order, so a list of image, video, image
                // becomes slides 0, 1 and 2 with flags 0, 1 and 0.
                SlideImageVideo slideImageVideo = new SlideImageVideo(index, isVideo,item.getMediaURL());
                slideImageVideoList.add(slideImageVideo);
                index += 1;
            }

            // The list is set before the position, so the view already has slides when
            // setCurrentPosition runs.
            slideImageVideoView.setSlideImageVideoList(slideImageVideoList);
            slideImageVideoView.setCurrentPosition(currentIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
