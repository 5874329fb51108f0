/*
 * Provides a TextView that draws its own text layout, moved down by offsetY pixels. offsetY is
 * read from the first attribute of R.styleable.TextViewOffsetTop and rounded to whole pixels.
 * setupView is an empty hook that subclasses override; it runs at the end of construction.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dev.biorower.R;

/**
 * Text view that draws its text shifted vertically by a styled offset
 * 
 */
public class TextViewOffsetTop extends TextView {

	/**
	 * Public, so callers can change it; a new value takes effect on the next draw.
	 */
	public int offsetY;

	public TextViewOffsetTop(Context context) {
		this(context, null);
	}

	public TextViewOffsetTop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewOffsetTop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewOffsetTop);
		offsetY = Math.round(a.getDimension(0, 0));
		a.recycle();

		setupView();
	}

	protected void setupView() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the text layout shifted by the vertical offset
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		// Only a vertical shift is applied; the layout is drawn from x 0.
		canvas.translate(0, offsetY);
		if (getLayout() != null) {
			getLayout().draw(canvas);
		}
		canvas.restore();
	}

}
