/*
 * Draws a scrolling amplitude trace as vertical one-pixel lines spaced one pixel apart and
 * centered on the view's middle row. Values are appended with addAmplitude, which drops the oldest
 * value once the list fills the width; setAmplitudes and clear also change the list, and none of
 * them requests a redraw.
 */
package com.talsadex.custommessenger.customeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MessageAudioVisualizer extends View {
    private static final int LINE_WIDTH = 1;
    private static final int LINE_SCALE = 120;

    private List<Float> amplitudes;
    private int width;
    private int height;

    private Paint linePaint;

    public MessageAudioVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(LINE_WIDTH);

        amplitudes = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        this.width = width;
        this.height = height;
    }

    public void setAmplitudes(List<Float> amplitudes) {
        // Keeps the caller's list itself, so clear and addAmplitude then modify that same list.
        this.amplitudes = amplitudes;
    }

    public void clear() {
        amplitudes.clear();
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // With width 300, adding the 300th value removes the first, keeping 299; before
        // onSizeChanged width is 0, so every added value is removed at once.
        if (amplitudes.size() * LINE_WIDTH >= width) {
            amplitudes.remove(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerY = height / 2;
        float offset = 0;
        for (float a : amplitudes) {
            // For example an amplitude of 2400 gives a 20-pixel line reaching 10 pixels above and
            // below centerY.
            float lineLength = a / LINE_SCALE;
            offset += LINE_WIDTH;
            canvas.drawLine(offset, centerY + lineLength / 2, offset, centerY - lineLength / 2, linePaint);
        }
    }
}
