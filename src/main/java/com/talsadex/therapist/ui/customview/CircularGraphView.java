/*
 * Draws a circular progress ring: a full background circle with a gradient arc over it whose sweep
 * follows a percentage. onSizeChanged prepares both paints and computes the bounds, radius and the
 * min and max angles. Until that has run, both angles are zero, so a percentage has nothing to
 * animate toward. changePercentage clamps the value, resets progress and starts a thread running
 * the shared runnable. The runnable moves progress one degree at a time toward the target, and
 * onDraw reads progress to size the arc.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talsadex.therapist.R;

/***
 * Draw a progress bar . cool, huh?
 */

public class CircularGraphView extends View {

    public CircularGraphView(Context context) {
        super(context);
    }

    public CircularGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int duration = 10;
    public int strokeWidth = 15;
    /**
     * Field initializers run after the superclass constructor, so getResources() and getContext()
     * already work here and in the colors array below.
     */
    public int backgroundCircleColor = getResources().getColor(R.color.stats_circular_graph_color);
    private RectF circleBounds = new RectF();
    private Paint maskPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private int radius;

    /**
     * Minimum (and also default) angle.
     */
    private int minAngle;

    /**
     * Maximum angle.
     */
    private int maxAngle;

    private int progress = 0; /* current angle */


    private int percentage;

    /**
     * These colors feed the sweep gradient, which spreads them evenly around the circle because no
     * positions are given.
     */
    private int[] colors = {
            ContextCompat.getColor(getContext(), R.color.color1),
            ContextCompat.getColor(getContext(), R.color.color2),
            ContextCompat.getColor(getContext(), R.color.color3),
            ContextCompat.getColor(getContext(), R.color.color4),
            ContextCompat.getColor(getContext(), R.color.color5),
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setUpPaints();

        // The bounds are inset by half the stroke so the stroke, which is centered on the arc,
        // stays inside the view; with strokeWidth 15 the integer half is 7.
        circleBounds = new RectF(
                0 + strokeWidth / 2,
                0 + strokeWidth / 2,
                w - strokeWidth / 2,
                h - strokeWidth / 2
        );

        // Only the width is used, so the ring assumes a roughly square view.
        radius = (w - strokeWidth) / 2;

        // Example: w = 215 gives radius (215 - 15) / 2 = 100, angle = (int)(15 * 90 * 0.5 / 100 +
        // 3) = 9, so minAngle is 4 and maxAngle is 356, keeping a small gap between the rounded
        // ends.
        int angle = (int) (strokeWidth * 90.0f * 0.5 / radius + 3);
        minAngle = angle / 2;

        maxAngle = 360 - minAngle;

        // Starting at minAngle makes the arc sweep (progress - minAngle) zero, so nothing but the
        // background shows.
        progress = minAngle;
    }
    private boolean running;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        canvas.save();
        // Canvas angle 0 points right, so subtracting 90 starts the arc at the top and sweeps
        // clockwise.
        canvas.drawArc(circleBounds, minAngle - 90, progress - minAngle, false, maskPaint);
        canvas.restore();
    }


    private void setUpPaints() {
        backgroundPaint.setColor(backgroundCircleColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(strokeWidth);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);

        // getWidth() and getHeight() already hold the new size when called from onSizeChanged, so
        // the gradient centers on the ring.
        SweepGradient sVerGradient = new SweepGradient(getWidth() / 2.0f, getHeight() / 2.0f,
                colors, null);
        Matrix sVerGradientMatrix = new Matrix();
        // The sweep gradient also begins at the right; rotating 269 degrees about the center moves
        // its start to just before the top, where the arc begins.
        sVerGradientMatrix.preRotate(269, getWidth() / 2.0f, getHeight() / 2.0f);
        sVerGradient.setLocalMatrix(sVerGradientMatrix);
        maskPaint.setShader(sVerGradient);
    }

    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            running = true;
            if (percentage >= 0) {
                int newAngle = angleForPercentage(percentage);
                if (newAngle != progress) {
                    while (progress < newAngle) {
                        // postInvalidate is used because this loop runs off the UI thread; each
                        // step sleeps for duration milliseconds.
                        postInvalidate();
                        ++progress;
                        try {
                            Thread.sleep(duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    while (progress > newAngle) {
                        postInvalidate();
                        --progress;
                        try {
                            Thread.sleep(duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            running = false;
        }
    };

    /**
     * caculate the angle of percentage
     *
     * @param percentage percentage want to display
     * @return the angle of percentage
     */
    private int angleForPercentage(int percentage) {
        // Example with minAngle 4 and maxAngle 356: 50 gives (int)(352 * 50 * 0.01) + 4 = 180, so
        // the animation takes 176 one-degree steps.
        return (int) ((maxAngle - minAngle) * percentage * 0.01) + minAngle;
    }

    /**
     * display the percentage.
     *
     * @param percentage the percentage,0-100,inclusive
     */
    public void changePercentage(int percentage) {
        // While an animation runs the call is dropped, and the new percentage is not kept for
        // later.
        if (!running) {
            progress = minAngle;
            if (percentage < 0) {
                this.percentage = 0;
            } else if (percentage > 100) {
                this.percentage = 100;
            } else {
                this.percentage = percentage;
            }
            invalidate();
            new Thread(runnable).start();
        }
    }
}
