/*
 * An ImageView that clips everything it draws to a rounded rectangle covering the whole view,
 * using the same 25 pixel corner radius on both axes.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundRectCornerImageView extends ImageView{

	private Path path;
	private RectF rect;

	private float radius = 25.0f;

	public RoundRectCornerImageView(Context context) {

		super(context);
		init();
	}

	public RoundRectCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		// Make round rect corner
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// The clip has to be set before super.onDraw so that the image pixels drawn afterwards
		// stay inside the rounded shape. The rectangle is rebuilt on every draw, so it follows
		// size changes.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}

}
