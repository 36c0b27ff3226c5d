/*
 * Picasso transformation that draws the source through a clamped shader into a rounded rectangle
 * of the same size on a new bitmap. It then recycles the source, as Picasso requires when a new
 * bitmap is returned.
 */
package com.talsadex.therapist.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the image's corners with a radius of a tenth of its shorter side, for patient
 * thumbnails.
 */
public class RoundedCornerTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // The source can report a null config, so ARGB_8888 is used then; the corners the rounded
        // rectangle leaves out stay undrawn.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For example, a 400x250 source gives radius 250 / 10 = 25 pixels.
        float radius = Math.min(source.getWidth(), source.getHeight()) / 10f;
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso puts this in its cache key, so changing it makes earlier cached results miss.
        return "rounded_corners";
    }
}
