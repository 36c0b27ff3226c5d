// Small replacement of SquareCamera's ImageUtility (the SquareCamera library is not served): saves a picture as
// JPEG under the app's files dir.
package com.desmond.squarecamera;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtility {

    /**
     * Writes bitmap to filesDir + targetDirectory + "/" + filename + ".jpg" and returns that path (null on
     * failure). A camera picture is center-cropped to a square first, as the preview shows it.
     * headerThumbnailFlag does not change the file.
     */
    public static String savePicture(Context context, Bitmap bitmap, String filename, boolean headerThumbnailFlag, String targetDirectory, boolean isCameraIntent) {
        File dir = new File(context.getFilesDir() + (targetDirectory == null ? "" : targetDirectory));
        dir.mkdirs();
        File file = new File(dir, filename + ".jpg");
        if (isCameraIntent && bitmap.getWidth() != bitmap.getHeight()) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
