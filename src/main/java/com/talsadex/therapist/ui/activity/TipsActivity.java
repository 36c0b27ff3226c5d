/*
 * Shows one tutorial image full screen, picked from the integer "tipType" extra, with a close
 * button that finishes the activity.
 */
package com.talsadex.therapist.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talsadex.therapist.R;

/*
 *  Represents the Activity that displays a full screen tutorial tip image chosen by the "tipType" extra.
 */
public class TipsActivity extends BaseActivity {

    private ImageView tipsImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before the layout is inflated, and the action bar is hidden
        // too, so the image fills the screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_tips);

        this.hideVirtualVisitFAB = true;
        getSupportActionBar().hide();
        this.initializeViews();
        this.setTipImage();
    }

    private void initializeViews() {
        this.tipsImage = (ImageView) findViewById(R.id.tips_imageview);

        // Closing only finishes the activity, returning to the screen that launched it.
        Button closeButton = (Button) findViewById(R.id.tipsCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void setTipImage() {
        // The launching intent must carry extras, since they are read without a null check; a
        // missing tipType key reads as 0 and shows the first tutorial.
        Bundle extras = this.getIntent().getExtras();
        int tipType = extras.getInt("tipType");

        // set correct tip image
        switch (tipType) {
            // Values 0 to 10 map to tutorial1 through tutorial11, one higher than the value; for
            // example tipType 4 shows tutorial5. Any other value leaves the image without a
            // background.
            case 0:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial1);
                break;
            case 1:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial2);
                break;
            case 2:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial3);
                break;
            case 3:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial4);
                break;
            case 4:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial5);
                break;
            case 5:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial6);
                break;
            case 6:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial7);
                break;
            case 7:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial8);
                break;
            case 8:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial9);
                break;
            case 9:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial10);
                break;
            case 10:
                this.tipsImage.setBackgroundResource(R.drawable.tutorial11);
                break;
            default: {
                break;
            }
        }
    }
}
