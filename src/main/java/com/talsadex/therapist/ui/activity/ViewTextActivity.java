/*
 * Builds its screen in code as a padded, 16sp TextView inside a ScrollView showing the "text"
 * extra; the action bar's up arrow closes the activity.
 */
package com.talsadex.therapist.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the text passed in the "text" extra (an exercise's cues or instructions, a resource's
 * video text), scrollable.
 */
public class ViewTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 16dp in pixels, so a screen with density 2 gets 32 pixels of padding on every side.
        int padding = (int) (getResources().getDisplayMetrics().density * 16.0f);
        TextView textView = new TextView(this);
        textView.setTextSize(16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getIntent().getStringExtra("text"));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // After finishing, the home item still falls through to the superclass handler, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }
}
