package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * One bar of BarGraphView. The graph sizes and places it and gives it a rounded-top ShapeDrawable
 * as background, which is all it draws.
 */
public class RounderBarView extends View {

    public RounderBarView(Context context) {
        super(context);
    }

    public RounderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
