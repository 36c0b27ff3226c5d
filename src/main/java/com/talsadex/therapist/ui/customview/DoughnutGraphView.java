package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;

/**
 * A ring (CircularGraphView) filled to a percentage, the value on its scale in the middle and a
 * title below.
 */
public class DoughnutGraphView extends LinearLayout {

    private CircularGraphView circularGraphView;
    private TextView valueTextView;
    private TextView titleTextView;

    public DoughnutGraphView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public DoughnutGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int size = (int) (getResources().getDisplayMetrics().density * 120.0f);
        FrameLayout ring = new FrameLayout(context);
        circularGraphView = new CircularGraphView(context);
        ring.addView(circularGraphView, new FrameLayout.LayoutParams(size, size));
        valueTextView = new TextView(context);
        valueTextView.setTextSize(22);
        valueTextView.setGravity(Gravity.CENTER);
        valueTextView.setTextColor(getResources().getColor(R.color.text_white_color));
        ring.addView(valueTextView, new FrameLayout.LayoutParams(size, size));
        addView(ring);
        titleTextView = new TextView(context);
        titleTextView.setTextSize(14);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(getResources().getColor(R.color.text_white_color));
        addView(titleTextView);
    }

    /**
     * progress is the filled share of the ring (0 to 100). The middle shows valueOnScale/scale, or
     * only valueOnScale when scale is null.
     */
    public void setupView(final int progress, int valueOnScale, Integer scale, String title) {
        valueTextView.setText(scale != null ? valueOnScale + "/" + scale : String.valueOf(valueOnScale));
        titleTextView.setText(title);
        // The ring's angles are known only once it has a size, so the sweep waits for its layout.
        if (circularGraphView.getWidth() > 0) {
            circularGraphView.changePercentage(progress);
        } else {
            circularGraphView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    circularGraphView.changePercentage(progress);
                }
            });
        }
    }
}
