package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.dev.biorower.Styleables;
import com.dev.biorower.util.ParseUtils;

/**
 * Ring countdown that shows the whole seconds left. Within each second the ring shrinks from full
 * to empty.
 */
public class CountdownView extends BaseChartView {

    public int strokeWidth;
    public int progressColor;
    public int textColor;
    public int textOffset;
    public float textSize;

    public Rect bounds;
    public Rect paddedBounds;
    public Point center;
    public RectF arcBounds;
    public Rect textBounds;

    public float textBaseline;
    public int radius;
    
    public long startMillis;
    public long durationMillis;
    public long currentMillis;
    public boolean running;
	protected Handler handler = new Handler();
	protected Runnable tickAction = new Runnable() {
		@Override
		public void run() {
			tick();
		}
	};


    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // load view parameters
        TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.CountdownView);

        // Attribute indices are 0 progress color, 1 stroke width, 2 text color and 3 text offset.
        // Dimensions are floored to whole pixels, and the stroke defaults to 30.
        strokeWidth = (int)Math.floor(ta.getDimension(1, 30));
        progressColor = ta.getColor(0, 0xFFFFFFFF);
        textColor = ta.getColor(2, 0xFFFFFFFF);
        textOffset = (int)Math.floor(ta.getDimension(3, 0));

        ta.recycle();

        // Runs last so the rects exist before the first onMeasure.
        initState();
	}

	/**
	 * Initialize internal state of the widget
	 */
	public void initState() {
		// initialize layout rects
		bounds = new Rect();
		paddedBounds = new Rect();
		center = new Point();
		arcBounds = new RectF();
		textBounds = new Rect();

        // set initial values
        durationMillis = 5000;
		startMillis = 0;
		running = false;
	}


	/**
	 * Measures the bounds of a digit label at the current text size.
	 */
	public void measureLabel() {
        ParseUtils.measureTextBounds("0", textSize, typeface, textBounds);
	}

	public void start(long duration) {
		this.durationMillis = duration;
		startMillis = ParseUtils.getElapsedMillis();
		running = true;
		tick();
	}
	
	public void resume() {
		// Keeps the time elapsed up to currentMillis. Only extendTime writes currentMillis, so
		// this depends on that call. Example: start at 1000, extendTime at 3000 with 0, resume at
		// 10000 gives start 8000, still 2000 elapsed.
		startMillis = ParseUtils.getElapsedMillis() - (currentMillis - startMillis);
		running = true;
		tick();
	}
	
	/**
	 * Leaves the view paused. A positive argument moves the start so exactly that much time
	 * remains, and the return value is the time left. Example: duration 5000, now 3000, argument
	 * 4000 gives start 2000 and returns 4000.
	 */
	public long extendTime(long durationMillis) {
		pause();
		currentMillis = ParseUtils.getElapsedMillis();
		if (durationMillis>0) {
			startMillis = currentMillis + durationMillis - this.durationMillis;
		}
		invalidate();
		return this.durationMillis - (currentMillis - startMillis);
	}
	
	public void pause() {
		running = false;
		// Drops the pending tick so a paused view stops redrawing.
		handler.removeCallbacks(tickAction);
	}
	
	private void tick() {
		invalidate();
		// Redraws every 15 ms while running and time is left. The final tick still invalidates, so
		// the zero state is drawn.
		if (running && durationMillis > (ParseUtils.getElapsedMillis() - startMillis)) {
			handler.postDelayed(tickAction, 15);
		}
	}

	public void fitTextSize(int desiredTextWidth) {
		// fit a single digit into a square of the given size
		if (desiredTextWidth > 0) {
	    	TextPaint textPaint = new TextPaint();
			float defaultTextSize = textPaint.getTextSize();
			textSize = 20;
			textSize = TextFitter.fit("0", desiredTextWidth, desiredTextWidth, textPaint, defaultTextSize, 5, 10000);
		}
	}

	/**
	 * Computes the ring geometry, fits the label text size to the ring and computes
	 * the label baseline.
	 */
	public void computeLayout() {
		// center of the content area
	    center.x = paddedBounds.left + paddedBounds.width() / 2;
	    center.y = paddedBounds.top + paddedBounds.height() / 2;

	    // ring fits the smaller side with the stroke inside
	    int diameter;
	    if (paddedBounds.width() <= paddedBounds.height()) {
	    	diameter = paddedBounds.width();
	    } else {
	    	diameter = paddedBounds.height();
	    }

	    // The stroke is centered on the arc, so the full stroke width is taken from the diameter.
	    // Example: diameter 200 and stroke 30 give radius 85, with the outer edge at 100.
	    radius = (diameter-strokeWidth) / 2;

	    // bounds of the ring arc
		arcBounds.left = center.x - radius;
	    arcBounds.right = center.x + radius;
	    arcBounds.top = center.y - radius;
	    arcBounds.bottom = center.y + radius;

	    // fit the label text size to the ring
	    fitTextSize(radius * 2);

	    // measure label bounds
	    measureLabel();
	    // Puts the baseline half a digit height below the center so the digit sits centered, then
	    // applies textOffset.
	    textBaseline = center.y + textBounds.height() / 2 + textOffset;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// update progress value
		long time = ParseUtils.getElapsedMillis();
		long elapsed = (time - startMillis);
		long millis = elapsed % 1000;
		float f = (float)millis / 1000;
		int seconds;
		if ((durationMillis - elapsed) > 0) {
			seconds = (int)(durationMillis - elapsed) / 1000;
			// For a whole-second duration this rounds the time left up. Example: duration 5000 and
			// elapsed 2700 give 2 + 1 = 3.
			if (millis > 0)
				seconds++;
		} else {
			seconds = 0;
		}
	    String label = String.valueOf(seconds);

	    // At zero neither the ring nor the label is drawn.
	    if (seconds > 0) {
			float value = f * 360;

			// initialize stroke paint
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        if (typeface != null)
	        	paint.setTypeface(typeface);
	        paint.setStrokeWidth(strokeWidth);
	        paint.setStrokeCap(Paint.Cap.BUTT);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setColor(progressColor);

	        // draw the progress ring
	        canvas.save();

	        // rotate canvas for -90 degrees so arc sweep will start from the top of a circle
	        canvas.rotate(-90 + value, center.x, center.y);

	        // draw the remaining part of the ring
			canvas.drawArc(arcBounds, 0, 360 - value, false, paint);

	        paint.setShader(null);

			//restore the rotation
	        canvas.restore();

	        // draw label
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(textColor);
	        paint.setTextSize(textSize);
	        paint.setTextAlign(Paint.Align.CENTER);
	        canvas.drawText(label, center.x, textBaseline, paint);
	    }
	}


	/**
	 * Takes the spec sizes in every mode. paddedBounds must be set before computeLayout reads it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get width and height from measure specificator
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// update bounds of a widget
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = w;
		bounds.bottom = h;

		// calculate view content bounds with padding included
		paddedBounds.left = bounds.left + getPaddingLeft();
		paddedBounds.top = bounds.top + getPaddingTop();
		paddedBounds.right = bounds.right - getPaddingRight();
		paddedBounds.bottom = bounds.bottom - getPaddingBottom();
		
		// compute positions of all views
		computeLayout();

		// set measured dimensions
		setMeasuredDimension(w, h);
	}
}
