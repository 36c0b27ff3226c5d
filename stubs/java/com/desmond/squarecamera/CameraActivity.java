// Stand-in for SquareCamera's CameraActivity (the SquareCamera library is not served, and the camera is a device):
// no preview; it "captures" a plain grey square picture, saves it like UseImageActivity does (extras "directory",
// "filename", "exercise_header_thumbnail_flag") and returns its path as the result data with RESULT_OK.
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap picture = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        String filename = getIntent().getStringExtra("filename");
        String path = ImageUtility.savePicture(this, picture, filename != null ? filename : UUID.randomUUID().toString(),
                getIntent().getBooleanExtra("exercise_header_thumbnail_flag", false), getIntent().getStringExtra("directory"), true);
        if (path != null) {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(path)));
        }
        finish();
    }
}
