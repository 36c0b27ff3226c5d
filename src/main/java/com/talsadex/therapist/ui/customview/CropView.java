package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay that dims everything outside a centred square and outlines the square. It takes no
 * touches, so they reach the image below.
 */
public class CropView extends View {

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private Rect cropRect = new Rect();

    public CropView(Context context) {
        super(context);
        dimPaint.setColor(Color.argb(110, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
    }

    /**
     * The square has sides of size pixels and is centred on centre.
     */
    public void initCropView(Point centre, int size) {
        cropRect = new Rect(centre.x - size / 2, centre.y - size / 2, centre.x + size / 2, centre.y + size / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, width, height, dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, borderPaint);
    }
}
