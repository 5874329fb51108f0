/*
 * Caches a GraphView's drawing in a bitmap: drawToBuffer renders the parent's onDraw into an
 * offscreen ARGB bitmap, onDraw copies that bitmap to the canvas (rendering it synchronously first
 * if none exists) and then fires the overlay gate, and invalidate drops the bitmap. drawAsync
 * renders on a background thread, then has the UI thread call the parent's invalidate, which skips
 * this class's invalidate and so keeps the new bitmap. A generation counter guarded by bufferLock
 * stops a render begun before an invalidate from being stored after it.
 */
package com.dev.biorower.views.graph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

@SuppressLint("all")
public class GraphViewBufferedDraw extends GraphView {

	Bitmap bufferBitmap = null;
	Object bufferLock = new Object();
	// Counts invalidations, so a drawing started before one is not shown after it.
	int bufferGen;
	
	public GraphViewBufferedDraw(Context context) {
		super(context);
	}

	public GraphViewBufferedDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GraphViewBufferedDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void drawAsync(final Activity activity) {
		Thread th = new Thread() {
			@Override
			public void run() {
				drawToBuffer();
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						GraphViewBufferedDraw.super.invalidate();
					}
				});
			}
		};
		
		th.start();
	}
	
	public void drawToBuffer() {
		int width = getWidth();
		int height = getHeight();
		
		if (width > 0 && height > 0) {
			int gen;
			synchronized (bufferLock) {
				gen = bufferGen;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			super.onDraw(canvas);
			
			synchronized (bufferLock) {
				if (gen == bufferGen)
					bufferBitmap = bitmap;
			}
		}
	}
	
	@Override
	public void invalidate() {
		// discard old drawing & reset buffer
		synchronized (bufferLock) {
			bufferGen++;
			bufferBitmap = null;
		}
		
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (bufferLock) {
			// Java monitors are reentrant, so drawToBuffer can take bufferLock again while onDraw
			// holds it.
			if (bufferBitmap == null)
				drawToBuffer();
			
			if (bufferBitmap != null)
				canvas.drawBitmap(bufferBitmap, 0, 0, null);
		}

		overlay.fire();
	}
	

}
