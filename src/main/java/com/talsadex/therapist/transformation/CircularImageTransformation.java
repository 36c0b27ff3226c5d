/*
 * Picasso transformation that cuts the centred square out of the source and paints it through a
 * clamped shader as a filled circle on a new bitmap. It then recycles the bitmaps it no longer
 * needs.
 */
package com.talsadex.therapist.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to the largest centred circle, for avatars.
 */
public class CircularImageTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square; for example, a 300x200 source gives size 200, x offset
        // (300 - 200) / 2 = 50 and y offset 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // A bitmap can report a null config, so ARGB_8888 is used then.
        Bitmap output = Bitmap.createBitmap(size, size, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        // createBitmap can hand back the source itself when the square covers it whole, so the
        // square is recycled only when it is a separate bitmap.
        if (square != source) {
            square.recycle();
        }
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso uses this string in its cache key, so it has to stay distinct from other
        // transformations' keys.
        return "circle";
    }
}
