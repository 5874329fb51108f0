/*
 * An EditText that draws a caption string inside its padded content area while the caption is
 * visible. The constructor reads the caption, a vertical offset and the two alignment codes from
 * styled attributes. onMeasure computes the content bounds and calls layoutCaption to place the
 * caption rect, and onDraw paints the caption at that rect. An internal TextWatcher toggles
 * visibility on empty text and forwards every event to the single watcher set through
 * setTextChangedListener.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dev.biorower.Styleables;
import com.dev.biorower.util.ParseUtils;

public class EditTextWCaption extends EditText {

    public String caption;
    public int captionOffsetY;
	public int captionAlignX;
	public int captionAlignY;

	/**
	 * Starts true and is flipped by updateEmptyState; onDraw paints the caption only while this is
	 * true.
	 */
	protected boolean captionVisible;

	Rect viewBounds;
	Rect contentBounds;
    Rect captionBounds;

	/**
	 * The one forwarding target; it is replaced on each set, and null means events are not
	 * forwarded.
	 */
	TextWatcher externalWatcher;

	public EditTextWCaption(Context context) {
		this(context, null);
	}

	public EditTextWCaption(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public EditTextWCaption(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	

		// load view parameters
		TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.EditTextWCaption);

		// A resource id of 0 means no caption was given, so the caption becomes an empty string
		// rather than null.
		int resid = ta.getResourceId(0, 0);
		this.caption = (resid > 0 ? context.getResources().getString(resid) : "");
		this.captionOffsetY = Math.round(ta.getDimension(2, 0));
		// Both alignment codes default to 1, which falls to the switch default below and centers
		// the caption; 0 means start and 2 means end.
		this.captionAlignX = ta.getInt(1, 1);
		this.captionAlignY = ta.getInt(3, 1);
		ta.recycle();

		initialize();
	}
	
	private void initialize() {
		captionVisible = true;
		viewBounds = new Rect();
		contentBounds = new Rect();
    	captionBounds = new Rect();
    	externalWatcher = null;
    	// This registers through super because this class's own addTextChangedListener discards
    	// every watcher.
    	super.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateEmptyState(s);
				if (externalWatcher != null)
					externalWatcher.afterTextChanged(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (externalWatcher != null)
					externalWatcher.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (externalWatcher != null)
					externalWatcher.onTextChanged(s, start, before, count);
			}
    	});
    	// At construction contentBounds is still empty, so this first placement uses zero sizes;
    	// onMeasure recomputes the real position.
    	layoutCaption();
	}
	
	/**
	 * Determines placement of the caption.
	 */
	public void layoutCaption() {
    	if (caption != null) {
    		// measure the caption and align it within the content bounds
    		String placeholder = caption.equals("-") ? "X" : caption;
            // measureTextBounds fills captionBounds with the measured text bounds. Only its width
            // and height are used before the rect is rewritten as an absolute position.
            ParseUtils.measureTextBounds(placeholder, getTextSize(), getTypeface(), captionBounds);
            int tx = 0, ty = 0;
			switch (captionAlignX) {
				case 0:
					tx = 0;
					break;
				case 2:
					// For example, with a content width of 300 and a caption width of 80, code 2
					// gives tx = 220 and the default gives (300 - 80) / 2 = 110.
					tx = contentBounds.width() - captionBounds.width();
					break;
				default:
					tx = (contentBounds.width() - captionBounds.width()) / 2;
					break;
			}
			switch (captionAlignY) {
				case 0:
					ty = 0;
					break;
				case 2:
					ty = contentBounds.height() - captionBounds.height();
					break;
				default:
					ty = (contentBounds.height()-captionBounds.height())/2;
					break;
			}
            // update default text position bounds
            int width = captionBounds.width();
            int height = captionBounds.height();
            captionBounds.left = contentBounds.left + tx;
            captionBounds.top = contentBounds.top + ty;
            captionBounds.right = captionBounds.left + width;
            captionBounds.bottom = captionBounds.top + height;
    	}
	}
	
	/**
	 * This relayouts and redraws only when visibility actually changes, not on every keystroke.
	 */
	protected void updateEmptyState(Editable s) {
		// caption is shown while the text is empty
		boolean empty = TextUtils.isEmpty(s);
		boolean visible = empty;
		if (captionVisible != visible) {
			captionVisible = visible;
			layoutCaption();
			invalidate();
		}
	}
	
	/**
	 * Nothing is relayouted or redrawn here. The new text is measured at the next layoutCaption
	 * call, and until then it is drawn at the old bounds.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Every watcher passed here is silently dropped, so callers must use setTextChangedListener,
	 * which keeps just one.
	 */
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// prohibit adding external watcher, use setTextChangedListener instead
	}
	
	public void setTextChangedListener(TextWatcher watcher) {
		externalWatcher = watcher;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	// draw the caption if present
    	if (caption != null && captionVisible) {
            // initialize the paint with our data
    		Paint paint = getPaint();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(getCurrentTextColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(getTextSize());
            paint.setTypeface(getTypeface());

            // if text offset is specified save the canvas matrix
            boolean offset = (captionOffsetY != 0);
            if (offset) {
            	canvas.save();
            	canvas.translate(0f, captionOffsetY);
            }

            // draw the caption
            canvas.drawText(caption, captionBounds.left, captionBounds.bottom, paint);

            // restore the canvas matrix if offset is specified
            if (offset) {
            	canvas.restore();
            }
    	}
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call must run first so that getMeasuredWidth and getMeasuredHeight hold this
        // pass's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // update bounds of a widget
        viewBounds.left = 0;
        viewBounds.top = 0;
        viewBounds.right = w;
        viewBounds.bottom = h;

        // calculate view content bounds with padding included
        contentBounds.left = viewBounds.left + getPaddingLeft();
        contentBounds.top = viewBounds.top + getPaddingTop();
        contentBounds.right = viewBounds.right - getPaddingRight();
        contentBounds.bottom = viewBounds.bottom - getPaddingBottom();

        layoutCaption();
        invalidate();
        setMeasuredDimension(w, h);
    }
	
}
