/*
 * Draws two bars side by side inside the padding: the angle against a fixed 150-degree scale and
 * the power against the current level, each filled from the bottom with a white line at its
 * average. setValues stores the readings and raises level to the smallest LEVELS entry at or above
 * the higher of power and its average. level falls only through reset or setLevel, so a meter
 * given another meter's level draws power heights that can be compared with it.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical meter of one rowing side: an angle bar and a power bar, each with a line at its
 * average. The power scale is level watts; it steps up to hold the values and stays there until
 * reset, and two meters can share it through setLevel.
 */
public class VUMeterVBiorower extends View {

	/**
	 * Power scales in watts, smallest first.
	 */
	static final int[] LEVELS = {100, 200, 300, 400, 500, 750, 1000, 1500, 2000, 3000};
	/**
	 * Full scale of the angle bar, in degrees.
	 */
	static final float ANGLE_SCALE = 150;

	public int level;
	float angle, angleAvg, power, powerAvg;
	/**
	 * The Paint and RectF are reused on every draw, so onDraw allocates nothing.
	 */
	final Paint paint = new Paint();
	final RectF bar = new RectF();

	public VUMeterVBiorower(Context context) {
		this(context, null);
	}

	public VUMeterVBiorower(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VUMeterVBiorower(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setAntiAlias(true);
		reset();
	}

	public void reset() {
		level = LEVELS[0];
		angle = angleAvg = power = powerAvg = 0;
		invalidate();
	}

	public void setValues(float angle, float angleAvg, float power, float powerAvg) {
		this.angle = angle;
		this.angleAvg = angleAvg;
		this.power = power;
		this.powerAvg = powerAvg;
		float peak = Math.max(power, powerAvg);
		// The first scale that holds the peak, never below the current one.
		int i = 0;
		// Stops at the last entry, so a 3500 W peak still maps to 3000 and the bar clamps at full;
		// a 620 W peak passes 100 to 500 and selects 750.
		while (i < LEVELS.length - 1 && LEVELS[i] < peak)
			i++;
		if (level < LEVELS[i])
			level = LEVELS[i];
		invalidate();
	}

	public void setLevel(int level) {
		this.level = level;
		invalidate();
	}

	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - left - getPaddingRight();
		float height = getHeight() - top - getPaddingBottom();
		if (width <= 0 || height <= 0)
			return;
		// One sixth of the width is the gap and the rest is split between the bars; at 120 px the
		// gap is 20 and each bar is 50.
		float gap = width / 6;
		float barWidth = (width - gap) / 2;
		drawBar(canvas, left, top, barWidth, height, angle / ANGLE_SCALE, angleAvg / ANGLE_SCALE, 0xFF29ABE2);
		drawBar(canvas, left + barWidth + gap, top, barWidth, height, power / level, powerAvg / level, 0xFFF7931E);
	}

	void drawBar(Canvas canvas, float x, float y, float w, float h, float fraction, float avgFraction, int color) {
		float bottom = y + h;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x33FFFFFF);
		bar.set(x, y, x + w, bottom);
		canvas.drawRect(bar, paint);

		paint.setColor(color);
		// The fill grows up from the bottom; clamp keeps out-of-range readings inside the bar.
		bar.top = bottom - h * clamp(fraction);
		canvas.drawRect(bar, paint);

		// A zero or negative average draws no line.
		if (avgFraction > 0) {
			paint.setColor(0xFFFFFFFF);
			// The line is at least 2 px wide and grows with tall bars at h / 100.
			paint.setStrokeWidth(Math.max(2, h / 100));
			float ay = bottom - h * clamp(avgFraction);
			canvas.drawLine(x, ay, x + w, ay, paint);
		}
	}

	/**
	 * Limits a fraction to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
	 */
	static float clamp(float f) {
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}
}
