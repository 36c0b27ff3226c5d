/*
 * Crops a bitmap to its centered square and paints that square as a circle, optionally on a larger
 * circle filled with a border color. setImageBitmap sends every bitmap through this transform, so
 * the view shows the circular copy.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

    private static final String DEBUG_TAG = "RoundedImageView";


    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public CircularImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(circularTransform(bm, 0, null));
    }

    public void setImageBitmapWithBorder(Bitmap bm, int borderWidth, String borderColor) {
        super.setImageBitmap(circularTransform(bm, borderWidth, borderColor));
    }

    public Bitmap circularTransform(Bitmap source, int borderWidth, String borderColor) {
        // taking square of minor side and make a bitmap
        if (source == null) return null;

        // Example: a 300x200 source gives size 200 with x = 50 and y = 0, keeping the middle
        // square.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can hand back the source itself when the crop covers all of it, and
        // squaredBitmap is recycled below. Either way the caller's bitmap ends up recycled and
        // must not be drawn again.
        if (squaredBitmap != source) {
            source.recycle();//don't need any more
        }

        Bitmap circularBitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
        Canvas canvas = new Canvas(circularBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2.0f;
        // The border circle is drawn first at full radius, then the image circle is drawn radius
        // minus borderWidth, leaving a ring borderWidth wide. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (borderColor != null && borderWidth != 0) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor(borderColor));
            borderPaint.setAntiAlias(true);
            canvas.drawCircle(r, r, r, borderPaint);
            canvas.drawCircle(r, r, r - borderWidth, paint);
        } else {
            canvas.drawCircle(r, r, r, paint);
        }

        // Drawing has already copied the pixels into circularBitmap, so the square copy is no
        // longer needed.
        squaredBitmap.recycle();

        return circularBitmap;
    }

}
