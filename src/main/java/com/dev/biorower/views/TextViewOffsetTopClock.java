/*
 * Shows a Chronometer's text in a TextViewOffsetTop. The ticker's callbacks copy its display
 * string into the view and invalidate it. measureClock, run after each measure, sizes a fixed
 * sample string, so onDraw centres the text by that width rather than by the current text's width.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.util.Chronometer;

/**
 * Offset text view showing a running clock
 * 
 */
public class TextViewOffsetTopClock extends TextViewOffsetTop {

	/**
	 * When false, drawing falls back to the parent's plain offset drawing.
	 */
	public boolean clockMode;
	public Chronometer clockTicker;
	public Rect clockBounds;

	public TextViewOffsetTopClock(Context context) {
		this(context, null);
	}

	public TextViewOffsetTopClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewOffsetTopClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView();
	}

	private void refresh() {
	}

	@Override
	protected void setupView() {
		clockBounds = new Rect();
		clockMode = true;
		// Both callbacks set the text and redraw; onTextChanged uses the string passed in, while
		// onFrame reads clockTicker.display.
		clockTicker = new Chronometer(2, getContext().getMainLooper()) {
			@Override
			public void onTextChanged(String displayText) {
				TextViewOffsetTopClock.this.setText(displayText);
				TextViewOffsetTopClock.this.refresh();
				TextViewOffsetTopClock.this.invalidate();
			}
			@Override
			public void onFrame() {
				TextViewOffsetTopClock.this.setText(clockTicker.display);
				TextViewOffsetTopClock.this.refresh();
				TextViewOffsetTopClock.this.invalidate();
			}
		};
		setText(clockTicker.display);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	protected void measureClock() {
		if (clockMode) {
			// Measuring a fixed sample instead of the shown text keeps the horizontal position
			// steady as the digits change.
			ParseUtils.measureTextBounds("0:00:00.0", getTextSize(), getTypeface(), clockBounds);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (clockMode) {
			// Center the widest clock text horizontally and apply the vertical offset
			int w0 = getCompoundPaddingLeft();
			int w1 = getCompoundPaddingRight();
			int w = getWidth() - w0 - w1;
			// Example: width 200, paddings 10 and 10 and a sample width of 90 give w = 180 and cx
			// = 10 + 45 = 55.
			int cx = w0 + (w - clockBounds.width()) / 2;

			TextPaint textPaint = getPaint();
			textPaint.setColor(getCurrentTextColor());
			textPaint.drawableState = getDrawableState();

			canvas.save();
			canvas.translate(cx, offsetY);
			if (getLayout() != null) {
				getLayout().draw(canvas);
			}
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int wspec, int hspec) {
		super.onMeasure(wspec, hspec);
		measureClock();
	}

}
