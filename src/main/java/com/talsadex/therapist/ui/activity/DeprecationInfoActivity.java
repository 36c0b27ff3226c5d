package com.talsadex.therapist.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by VersionManager when the server no longer supports this app version. It tells the user
 * to update and opens the store page. Not a BaseActivity, since BaseActivity checks the version on
 * every resume and would open this screen again.
 */
public class DeprecationInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView messageTextView = new TextView(this);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setTextSize(18);
        messageTextView.setText("This version of the app is no longer supported. Please update to the latest version to continue.");
        layout.addView(messageTextView);

        Button updateButton = new Button(this);
        updateButton.setText("Update");
        updateButton.setOnClickListener(v -> openStore());
        layout.addView(updateButton);

        setContentView(layout);
    }

    private void openStore() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
