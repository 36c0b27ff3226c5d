/*
 * Shows one image full screen in a zoomable view, taking its location from the image extra.
 * onCreate reads the extras and finds the views. onResume loads the image each time the screen
 * comes to the front. The progress bar stays visible until a remote load ends, or is hidden at
 * once for a local file.
 */
package com.talsadex.therapist.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;
import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Common;
import com.squareup.picasso.Callback;

public class ViewImageActivity extends BaseActivity {
    private String imagePath;
    private PhotoView enlargedImageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras is dereferenced directly, so the caller has to supply extras. The inherited
        // hideVirtualVisitFAB flag is taken from the caller's extra and is false when absent.
        imagePath = getIntent().getExtras().getString("image");
        hideVirtualVisitFAB = getIntent().getBooleanExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, false);

        enlargedImageView = (PhotoView) findViewById(R.id.enlargedImageView);
        progressBar = (ProgressBar) findViewById(R.id.enlarged_image_progressbar);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resetting to the loading state before choosing the source means each onResume starts the
        // display over.
        progressBar.setVisibility(View.VISIBLE);
        enlargedImageView.setVisibility(View.INVISIBLE);

        // Common.checkIfLocalFile decides the path type. Remote paths go through the image loader
        // with a placeholder, while local ones are parsed as a Uri and set directly, with no
        // waiting state.
        if (!Common.checkIfLocalFile(imagePath)) {
            // load remote image
            Common.getImageLoader(this).load(imagePath).placeholder(R.drawable.running_man_gray).into(enlargedImageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.INVISIBLE);
                    enlargedImageView.setVisibility(View.VISIBLE);
                }

                // On failure the view is still revealed, so the user sees whatever the loader left
                // in it rather than an empty screen.
                @Override
                public void onError() {
                    progressBar.setVisibility(View.INVISIBLE);
                    // TODO: Implement error here
                    enlargedImageView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            enlargedImageView.setVisibility(View.VISIBLE);
            Uri imageUri = Uri.parse(imagePath);
            enlargedImageView.setImageURI(imageUri);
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
