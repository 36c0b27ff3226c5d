/*
 * Shows a previewed bitmap in a square image view and lets the user keep it or go back.
 * Configuration arrives as intent extras, read once in onCreate. The image itself comes from the
 * static bitmap field, which must already hold the picture when the activity starts. Pressing the
 * use button saves that bitmap through ImageUtility.savePicture with the extras, then returns the
 * saved path as result data with RESULT_OK. Pressing retake only finishes, so the caller gets the
 * default canceled result.
 */
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

public class UseImageActivity extends Activity implements View.OnClickListener {
    public static final String INTENT_EXTRA_CAMERA_FLAG = "camera_flag";
    public static final String INTENT_EXTRA_HEADER_THUMBNAIL_FLAG = "exercise_header_thumbnail_flag";
    public static final String INTENT_EXTRA_TARGET_DIRECTORY = "targetDirectory";
    public static final String INTENT_EXTRA_FILENAME = "filename";

    private Button useImageButton;
    private TextView retakeImage;

    private boolean isCameraIntent;
    private boolean headerThumbnailFlag = false;

    private String targetDirectory;

    private String filename;

    /**
     * Static, so it is shared by every instance and outlives the activity; onCreate displays it
     * and onClick saves it, and no copy is made here.
     */
    public static Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_image);

        // Each extra is read only when its key is present, so absent keys leave the field
        // defaults: both flags false and both strings null.
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().containsKey(INTENT_EXTRA_CAMERA_FLAG)){
                isCameraIntent = getIntent().getBooleanExtra(INTENT_EXTRA_CAMERA_FLAG, false);
            }
            if(getIntent().getExtras().containsKey(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG)){
                headerThumbnailFlag = getIntent().getBooleanExtra(INTENT_EXTRA_HEADER_THUMBNAIL_FLAG, false);
            }
            if(getIntent().getExtras().containsKey(INTENT_EXTRA_TARGET_DIRECTORY)){
                targetDirectory = getIntent().getStringExtra(INTENT_EXTRA_TARGET_DIRECTORY);
            }
            if(getIntent().getExtras().containsKey(INTENT_EXTRA_FILENAME)){
                filename = getIntent().getStringExtra(INTENT_EXTRA_FILENAME);
            }
        }
        setupViews();

        // Camera shots are center-cropped to fill the square; other images keep the view's
        // existing scale type.
        if(isCameraIntent) ((SquareImageView) findViewById(R.id.square_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);

        ((SquareImageView) findViewById(R.id.square_image)).setImageBitmap(bitmap);
    }

    private void setupViews(){
        useImageButton = (Button)findViewById(R.id.use_image_button);
        useImageButton.setOnClickListener(this);
        retakeImage = (TextView) findViewById(R.id.use_image_text_retake);
        retakeImage.setOnClickListener(this);

        // The span runs from 0 to the text length, so the whole retake label is underlined, e.g. 0
        // to 6 for a six-character label.
        SpannableString spanString = new SpannableString(retakeImage.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeImage.setText(spanString);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.use_image_button) {
            // The name comes from generateFilename, so without a filename extra each save gets a
            // new random UUID name.
            String path = ImageUtility.savePicture(this, bitmap,generateFilename(),headerThumbnailFlag, targetDirectory, isCameraIntent);
            Log.d("Image Uri", path);

            Intent resultIntent = new Intent();
            // The returned path string is parsed into a Uri and sent back as the result data.
            resultIntent.setData(Uri.parse(path));

            setResult(RESULT_OK, resultIntent);
            finish();
        }
        if (id == R.id.use_image_text_retake) {
            finish();
        }
    }

    /**
     * Returns the filename extra unchanged when one was given, otherwise a fresh random UUID
     * string, so two saves in one session without the extra get different names.
     */
    private String generateFilename(){
        if (filename == null) {
            return generateUUID();
        }
        return filename;
    }

    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
