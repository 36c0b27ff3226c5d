package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, centred on a given x; the selected page's dot is filled white.
 */
public class PageIndicator extends View {

    private int pageCount;
    private int centreX;
    private int selectedPosition;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * centreX is in pixels from this view's left edge; the dots are spread evenly around it.
     */
    public void initialize(int pageCount, int centreX) {
        this.pageCount = pageCount;
        this.centreX = centreX;
        this.selectedPosition = 0;
        invalidate();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density;
        float spacing = 16 * density;
        // With 11 pages the middle (6th) dot sits on centreX.
        float x = centreX - (pageCount - 1) * spacing / 2;
        float y = getHeight() / 2.0f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == selectedPosition ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
