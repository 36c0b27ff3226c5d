/*
 * Shows two progress items' images stacked one above the other so they can be compared. The items
 * arrive as a parcelable list in the launching intent, and images are drawn only when that list
 * holds exactly two entries: index 0 goes to the top views and index 1 to the bottom views. Each
 * image is either set straight from a local URI or fetched through the shared image loader. The
 * loader's callback then switches the progress bar, photo view, caption and error label. The up
 * arrow and the done menu item both close the screen.
 */
package com.talsadex.therapist.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.ProgressItem;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.squareup.picasso.Callback;

import java.util.List;

public class CompareImagesActivity extends BaseActivity {

    private PhotoView topPhotoView;
    private PhotoView bottomPhotoView;
    private TextView topTextView;
    private TextView bottomTextView;
    private TextView topErrorMessageTextView;
    private TextView bottomErrorMessageTextView;
    private ProgressBar topProgressBar;
    private ProgressBar bottomProgressBar;
    /**
     * Stays null when the launching intent lacks the list extra. In that case showImagesToCompare
     * is never called and the layout keeps its initial state.
     */
    private List<ProgressItem> compareProgressItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_images);
        setUpViews();
        // Each level is checked in turn because the activity can be started without extras. Only
        // the presence of the key triggers loading.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("compare_progress_list")) {
            compareProgressItemList = getIntent().getExtras().getParcelableArrayList("compare_progress_list");
            showImagesToCompare();
        }
    }

    private void setUpViews() {
        topPhotoView = findViewById(R.id.photoView_top);
        bottomPhotoView = findViewById(R.id.photoView_bottom);
        topTextView = findViewById(R.id.textView_top);
        bottomTextView = findViewById(R.id.textView_bottom);
        topErrorMessageTextView = findViewById(R.id.textView_error_message_top);
        bottomErrorMessageTextView = findViewById(R.id.textView_error_message_bottom);
        Fonts.setFont(this, topErrorMessageTextView, 1);
        Fonts.setFont(this, bottomErrorMessageTextView, 1);
        topProgressBar = findViewById(R.id.progressBar_top);
        bottomProgressBar = findViewById(R.id.progressBar_bottom);
    }

    private void showImagesToCompare() {

        // Exactly two items are needed. For example, a list of three leaves both halves untouched
        // rather than showing the first two.
        if (compareProgressItemList != null && compareProgressItemList.size() == 2) {
            showImage(0, topPhotoView, topTextView, topErrorMessageTextView, topProgressBar);
            showImage(1, bottomPhotoView, bottomTextView, bottomErrorMessageTextView, bottomProgressBar);
        }

    }

    /**
     * position indexes compareProgressItemList and picks the item's media URL. The four view
     * arguments are the matching top or bottom set. Common.checkIfLocalFile decides between direct
     * display and an asynchronous load.
     */
    void showImage(int position, PhotoView photoView, TextView textView, TextView errorTextView, ProgressBar progressBar) {
        if (!Common.checkIfLocalFile(compareProgressItemList.get(position).getMediaURL())) {
            // The load finishes later. The anonymous Callback captures the passed views and
            // position, so the same method serves both halves.
            Common.getImageLoader(this).load(compareProgressItemList.get(position).getMediaURL()).into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    // The caption is filled from a string resource with the item's date and label,
                    // and only once the remote image has loaded.
                    textView.setText(getResources().getString(R.string.image_date_and_title,
                            compareProgressItemList.get(position).getDate(),
                            compareProgressItemList.get(position).getItemLabel()));
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                    // On a failed load the image area is hidden and the error label takes its
                    // place.
                    errorTextView.setVisibility(View.VISIBLE);

                }
            });
        } else {
            // A local URI is set synchronously through setImageURI with no loader callback. For
            // that reason the progress bar is hidden right away.
            progressBar.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            photoView.setImageURI(Uri.parse(compareProgressItemList.get(position).getMediaURL()));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.compare_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the up arrow and the done item finish the activity. The event is still passed on to
        // the superclass.
        if (id == android.R.id.home || id == R.id.menu_done) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
