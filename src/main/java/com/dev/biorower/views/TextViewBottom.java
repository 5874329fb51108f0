/*
 * Provides a TextView whose vertical gravity is forced to bottom and which draws its own layout.
 * The layout's bottom is aligned to the bottom padding and then pushed further down by the font
 * descent.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Lower Text View. Use this when you need to push text down
 */
public class TextViewBottom extends TextView {

	Paint.FontMetrics fontMetrics;

	public TextViewBottom(Context context) {
		this(context, null);
	}
	
	public TextViewBottom(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewBottom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fontMetrics = new Paint.FontMetrics();
		applyBottomGravity();
	}

	/**
	 * Keeps only the horizontal gravity bits and adds BOTTOM, so any vertical gravity set at
	 * construction is replaced.
	 */
	protected void applyBottomGravity() {
		int gravity = getGravity();
		gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
		gravity |= Gravity.BOTTOM;
		setGravity(gravity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Shift the text layout down by the font descent
		TextPaint textPaint = getPaint();
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		textPaint.getFontMetrics(fontMetrics);
		canvas.save();
		if (getLayout() != null) {
			// Puts the layout's bottom on the bottom padding unless that would rise above the top
			// padding. Example: height 100, paddings 10 and 10 and a layout 50 high give max(10,
			// 40) = 40, and then the descent is added.
			int top = Math.max(getExtendedPaddingTop(), getHeight() - getExtendedPaddingBottom() - getLayout().getHeight());
			canvas.translate(0, top + fontMetrics.descent);
			getLayout().draw(canvas);
		}
		canvas.restore();
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		invalidate();
	}

}
