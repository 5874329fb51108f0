/*
 * Draws a value string and a smaller unit string side by side in a text view, placing both by
 * gravity from bounds it measures itself, without changing the text size. onMeasure and setValue
 * fill valueBounds and unitBounds from the current text and unit. onDraw then moves those
 * rectangles into place and uses each one's left and bottom as the text origin. A degree sign is
 * raised to the value's top; any other unit shares the value's bottom edge.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.dev.biorower.R;
import com.dev.biorower.util.ParseUtils;

public class TextViewValueUnitNoResize extends TextViewOffsetTop
{
	public TextViewValueUnitNoResize(Context context) {
		this(context, null);
	}

	public TextViewValueUnitNoResize(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads both text sizes, the gap and the unit's vertical shift from the view's styleable
	 * attributes, with the getDimension defaults in pixels; setupView then creates the bounds
	 * rectangles before any measure or draw.
	 */
	public TextViewValueUnitNoResize(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Extract our own styleable attributes.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewValueUnitNoResize);
		getContext().getResources().getDisplayMetrics();
		valueTextSize = a.getDimension(3, 56.0f);
		unitTextSize = a.getDimension(2, 20.0f);
		gap = Math.round(a.getDimension(0, 5.0f));
		verticalOffset = Math.round(a.getDimension(1, 0.0f));
		a.recycle();

		setupView();
	}

	@Override
	protected void setupView() {
		// Starts with an empty unit, which measures zero wide, so the right-aligned case places
		// the value without a gap.
		unit = "";
		valueBounds = new Rect();
		unitBounds = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int paddingLeft = getCompoundPaddingLeft();
		int paddingTop = getCompoundPaddingTop();
		int paddingRight = getCompoundPaddingRight();
		int paddingBottom = getCompoundPaddingBottom();

		int width = getWidth();
		int height = getHeight();

		int gravity = getGravity();
		int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		boolean degree = unit.equals("°");

		// Calculate vertical position for bounds:
		int y;
		// TOP and CENTER_VERTICAL are handled; every other vertical gravity, including none,
		// aligns to the bottom padding, and the inherited offsetY shifts all three.
		switch (vGravity) {
			case Gravity.TOP:
				y = paddingTop + offsetY;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (height - valueBounds.height()) / 2 + offsetY;
				break;
			default:
				y = height - paddingBottom - valueBounds.height() + offsetY;
				break;
		}

		// Calculate horizontal position for bounds:
		switch (hGravity) {
			case Gravity.LEFT:
			{
				int x = paddingLeft;
				valueBounds.offsetTo(x, y);
				x = valueBounds.right + gap;
				// Example: value top 10 and height 40, unit height 14 and offset 0 give a unit top
				// of 10 + 40 - 14 = 36, so both boxes end at 50.
				y = degree ? (valueBounds.top + verticalOffset) : (y + valueBounds.height() - unitBounds.height() + verticalOffset);
				unitBounds.offsetTo(x, y);
				break;
			}

			// Right and any other horizontal gravity: the unit is pinned to the right padding
			// first, then the value sits one gap to its left, or flush right when the unit is
			// empty.
			default:
			{
				int x = width - paddingRight - unitBounds.width();
				int unitY = degree ? (y + verticalOffset) : (y + valueBounds.height() - unitBounds.height() + verticalOffset);
				unitBounds.offsetTo(x, unitY);
				x = unitBounds.width() > 0 ? unitBounds.left - gap - valueBounds.width() : width - paddingRight - valueBounds.width();
				valueBounds.offsetTo(x, y);
				break;
			}

			case Gravity.CENTER_HORIZONTAL:
			{
				// Example: value 100 wide, gap 5, unit 30 and view 200 give w = 135 and x = 32; an
				// empty unit drops the gap.
				int w = valueBounds.width() + (unitBounds.width() > 0 ? gap + unitBounds.width() : 0);
				int x = (width - w) / 2;
				valueBounds.offsetTo(x, y);
				x = valueBounds.right + gap;
				y = degree ? (valueBounds.top + verticalOffset) : (y + valueBounds.height() - unitBounds.height() + verticalOffset);
				unitBounds.offsetTo(x, y);
				break;
			}
		}

		// Draw the text.
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.setTextSize(valueTextSize);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(getText().toString(), valueBounds.left, valueBounds.bottom, paint);

		paint.setTextSize(unitTextSize);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(unit, unitBounds.left, unitBounds.bottom, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		Typeface typeface = getTypeface();

		// Calculate the size of the text in the two text fields:
		String text = getText().toString();
		// A lone dash is measured as a zero so a placeholder gets a digit's width and height.
		if (text.equals("-")) {
			text = "0";
		}
		ParseUtils.measureTextBounds(text, valueTextSize, typeface, valueBounds);
		ParseUtils.measureTextBounds(unit, unitTextSize, typeface, unitBounds);

		int textWidth = getPaddingLeft() + getPaddingRight() + valueBounds.width() + gap + unitBounds.width();

		// EXACTLY keeps the given width, AT_MOST keeps it only when it does not exceed textWidth,
		// UNSPECIFIED takes textWidth; the gap is always counted, so padding 8+8, value 100, gap 5
		// and unit 30 give 151.
		if ((widthMode != View.MeasureSpec.EXACTLY) && ((widthMode != View.MeasureSpec.AT_MOST) || (widthSize > textWidth))) {
			widthSize = textWidth;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Only stores the unit; its bounds change at the next setValue or measure pass.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setValue(String value) {
		// Update the value text.
		setText(value);

		Typeface typeface = getTypeface();

		// Calculate the new bounds:
		ParseUtils.measureTextBounds(getText().toString(), valueTextSize, typeface, valueBounds);
		ParseUtils.measureTextBounds(unit, unitTextSize, typeface, unitBounds);

		// Bounds are measured here so a draw before the next measure pass uses the new sizes.
		requestLayout();
	}

	public String unit;
	public float valueTextSize;
	public float unitTextSize;
	public int gap;
	public int verticalOffset;
	Rect valueBounds;
	Rect unitBounds;
}
