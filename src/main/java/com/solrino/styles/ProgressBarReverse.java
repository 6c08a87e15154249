package com.solrino.styles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that fills from right to left, used for the deceleration.
 */
public class ProgressBarReverse extends ProgressBar {

	public ProgressBarReverse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		// Mirrors about the vertical centre line, so the fill grows from the right; restore undoes
		// it for later drawing.
		canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
