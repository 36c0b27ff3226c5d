package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling waveform drawn as one vertical line per stored amplitude.
 */
public class AudioVisualizer extends View {

    private static final int LINE_WIDTH = 1; // width of visualizer lines
    private static final int LINE_SCALE = 120; // scales visualizer lines
    private List<Float> amplitudes; // amplitudes for line lengths
    private int width; // width of this View
    private int height; // height of this View
    private Paint linePaint; // specifies line drawing characteristics

    public AudioVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE); // set color to white
        linePaint.setStrokeWidth(LINE_WIDTH); // set stroke width

        amplitudes = new ArrayList<Float>(); // this will store the amplitudes
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // called when the dimensions of the View change
        width = w; // new width of this View
        height = h; // new height of this View

    }

    public void setAmplitudes(List<Float> amps) {
        // Keeps the caller's list itself, so later addAmplitude and clear calls change that list.
        amplitudes = amps;
    }

    public void clear() {
        amplitudes.clear();
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude); // add newest to the amplitudes List

        int lines = 1 * amplitudes.size();

        // if there are more lines than fit in the View...
        if (lines >= width) {
            // Leaves at most width - 1 samples. Before the first onSizeChanged, width is 0, so
            // every added sample is dropped at once.
            amplitudes.remove(0); // remove oldest amplitude
        }
    }

    // called by the framework to draw the View
    @Override
    public void onDraw(Canvas canvas) {
        // calculate center vertical location of this View
        float centerY = height / 2;

        // horizontal position of the current vertical line
        float lineX = 0;

        // draw a vertical line for each amplitude in List amplitudes
        for (float amplitude : amplitudes) {
            // The first line is drawn at x = LINE_WIDTH, not 0.
            lineX += LINE_WIDTH;

            // Line length is amplitude / LINE_SCALE, centred vertically, e.g. 2400 gives 20 px,
            // with 10 above and 10 below the centre.
            canvas.drawLine(lineX, centerY + (amplitude / LINE_SCALE / 2), lineX, centerY - (amplitude / LINE_SCALE / 2), linePaint);
        }
    }
}
