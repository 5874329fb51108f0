package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text view that pushes its text up to the top of the font box
 * 
 */
public class TextViewTop extends TextView {

	Paint.FontMetrics fontMetrics;

	public TextViewTop(Context context) {
		this(context, null);
	}
	
	public TextViewTop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewTop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fontMetrics = new Paint.FontMetrics();
		applyTopGravity();
	}

	protected void applyTopGravity() {
		int gravity = getGravity();
		// The horizontal gravity bits are kept and any vertical gravity is replaced with TOP.
		gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
		gravity |= Gravity.TOP;
		setGravity(gravity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Shift the text layout by the gap between font top and ascent
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		textPaint.getFontMetrics(fontMetrics);
		canvas.save();
		// Font top is at or above the ascent, so the shift is zero or upward. For example, top -20
		// and ascent -17 give -3.
		canvas.translate(0, fontMetrics.top - fontMetrics.ascent);
		if (getLayout() != null) {
			getLayout().draw(canvas);
		}
		canvas.restore();
	}

}
