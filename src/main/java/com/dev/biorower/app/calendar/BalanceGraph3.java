/*
 * Charts left and right balance as five series: a fixed reference line, then force and angle
 * curves for each side, read from two sample channels. Series 1 and 2 read channels[0], and series
 * 3 and 4 read channels[1]. The SyncAligner's holdOffset shifts the start of one side so that both
 * sides line up. Angles are mapped into the force scale by toPixel, so yMax must be set from the
 * larger channel peak before drawing. notifyScaleChanged and notifyViewportChanged recompute it
 * first.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.RingBuffer;
import com.dev.biorower.app.workout.SampleBuffer2;
import com.dev.biorower.app.workout.SyncAligner;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

//Left - Right balance and stroke angles
public class BalanceGraph3 extends GraphAxisModel {
	
	/**
	 * X range upper bound, the RingBuffer default size, so one chart width spans that many sample
	 * indices.
	 */
	public static final float rangeMax = RingBuffer.defaultSize();
	
	//Balance data
	//series: reference line, left force, left angle, right force, right angle
	public SampleBuffer2 channels[] = new SampleBuffer2[2];
	
	public SyncAligner data;
	
	/**
	 * Force scale top, a multiple of 250 set by updateScale; while it is 0, toPixel returns 0.
	 */
	int yMax = 0;
	
	/**
	 * Maps an angle in -90..60 (a 150-degree span) onto 0..yMax; with yMax 500, angle 0 gives
	 * 90*500/150 = 300.
	 */
	private float toPixel(float value) {
		return ((value - -90f) * yMax / 150);
	}

	/**
	 * Inverse of toPixel: with yMax 500, pixel 300 gives -90 + 300*150/500 = 0.
	 */
	private float toValue(float pixel) {
		return (-90f + (pixel * 150 / yMax));
	}

	public BalanceGraph3() {
		super(0, rangeMax, 0, 1000);
	}
	
	/**
	 * (series-1)/2 sends series 1 and 2 to channels[0] and series 3 and 4 to channels[1]; series
	 * 0, the reference line, has no channel.
	 */
	private SampleBuffer2 channelFor(int series) {
		if (series>0)
			return channels[(series-1)/2];
		return null;
	}
	
	/**
	 * Number of leading samples to skip so both sides line up. A negative holdOffset delays the
	 * left series and a positive one delays the right, but only while the other side's channel has
	 * data. Example: holdOffset -3 with right data present makes series 1 and 2 start at sample 3.
	 */
	public int getOffset(int series) {
		int offset = 0;
		switch (series) {
			case 1:
			case 2:
				if (!channels[1].isEmpty() && data.holdOffset<0)
					offset = -data.holdOffset;
				break;
			case 3:
			case 4:
				if (!channels[0].isEmpty() && data.holdOffset>0)
					offset = data.holdOffset;
				break;
		}
		return offset;
	}

	@Override
	public float getMirroredX(int series, int group, int index) {
		//index is often out of range and results in 0
		float x = 0;
		SampleBuffer2 channel = channelFor(series);
		if(channel!=null) {
			index += getOffset(series);
			
			switch (series) {
				default:
					break;
					//Angles
				case 2:
				case 4:
					if (index < channel.size())
						x = toPixel(channel.shortFromStart(index));
					break;
					
					//Forces
				case 1:
				case 3:
					if (index < channel.size())
						x = channel.floatFromStart(index);
					break;
			}
		}
		return x;
	}
	
	@Override
	public int getSeriesCount() {
		return 5;
	}

	@Override
	public void mapPoint(int series, int group, int index, PointF point) {
		super.mapPoint(series, group, index, point);
		//reference line across the chart at 40% of its height
		if (series==0) {
			RectF screen = viewport.screenRect;
			// Series 0 has two points, so index 0 pins to the left screen edge and index 1 to the
			// right, giving a full-width line.
			point.x = index==0 ? screen.left : screen.right;
			// Flooring and then adding 0.5 places the line on a pixel centre.
			point.y = (float)Math.floor(screen.top + screen.height() * 0.4f) + 0.5f;
		}
	}

	@Override
	public void computeVisibleX(int series, int group, IntRange rc) {
		// The reference line ignores the viewport and always draws both of its points.
		if (series==0) {
			rc.start = 0;
			rc.end = 1;
		} else {
			super.computeVisibleX(series, group, rc);
		}
	}

	@Override
	public boolean onCustomDraw(int page, GraphStyle style, Context ctx) {
		Resources rc = ctx.getResources();
		style.numTicks = 2;
		switch (page) {
			case 0:
				style.strokeWidth = 1;
				style.pointColor = rc.getColor(R.color.br_content_gray_l);
				break;
			case 1:
			case 2:
				style.strokeWidth = 2;
				style.pointColor = rc.getColor(R.color.br_balance_left);
				break;
			case 3:
			case 4:
				style.strokeWidth = 2;
				style.pointColor = rc.getColor(R.color.br_balance_right);
				break;
			default:
				style.strokeWidth = 2;
				break;
		}
		return true;
	}

	@Override
	public int getGridCount(int series, int group) {
		if (series==0) {
			return 2;
		}
		SampleBuffer2 channel = channelFor(series);
		// The reference line has two points; each side's count drops by its offset, e.g. 100
		// samples with offset 3 gives 97, so the shifted indices stay inside the buffer.
		return channel!=null? channel.size() - getOffset(series) : 0;
	}
	
	@Override
	public float getStepX(int series, int group, int index) {
		return index;
	}
	
	@Override
	public String getXAxisLabel() {
		return "";
	}
	
	@Override
	public int getXCount() {
		return 6;
	}
	
	@Override
	public float getXFraction(int step) {
		return super.getXFraction(step) * rangeMax;
	}
	
	@Override
	public float getXPosition(int step) {
		return step * rangeMax/(getXTickCount()-1);
	}
	
	@Override
	public int getYCountAt(int series) {
		return series==0 ? 5 : 6;
	}
	
	@Override
	public float getYFraction(int series) {
		// Slot 3 is skipped: series 0 to 2 sit at 0 to 2 fifths of the view height, and series 3
		// and up sit one fifth higher, e.g. series 3 at four fifths.
		return viewport.viewRect.height() / 5 * (series>=3 ? series+1 : series);
	}
	
	@Override
	public String formatYLabel(int series, int value) {
		int y = (int)getYStep(series, value);
		if (series==1) {
			// Series 1 labels show angle rather than force: the force step is converted back
			// through toValue.
			y = Math.round(toValue(y));
		}
		return String.format("%d", y);
	}
	
	@Override
	public float getYStep(int series, int index) {
		// Series 0 starts one step up, so its five labels are the first to fifth fifths; the other
		// series start at 0.
		return viewport.viewRect.height() / 5 * (index + (series==0?1:0));
	}
	
	@Override
	public int getYTickCount() {
		return super.getYTickCount() - 1;
	}
	
	@Override
	public int getXTickCount() {
		return 11;
	}
	
	@Override
	public int getYSeriesCount() {
		return 2;
	}
	
	@Override
	public String getYAxisLabel() {
		return "";
	}
	
	@Override
	public String formatXValue(int i) {
		// Label i is rangeMax/100*i truncated, then divided by the five intervals between the six
		// X labels; index 0 is a plain "0".
		return i==0 ? "0" : String.format("%ds", (int)(rangeMax / 100 * i) / (getXCount()-1));
	}
	
	/**
	 * Takes the larger peak of the two channels, skipping null ones, and rounds it up to a
	 * multiple of 250. A peak of 610 gives 500 and then 750, an exact 500 stays 500, and 0 gives
	 * 250. Both the data bottom and the view bottom are set to the result.
	 */
	public void updateScale() {
		float max = channels[0]!=null
				? channels[0].peak
				: 0;
				max = channels[1]!=null && max<channels[1].peak
					? channels[1].peak
					: max;
		int scaleLimit = Math.round(max);
		yMax = scaleLimit==0 ? 250 : (scaleLimit/250)*250;
		if (yMax<scaleLimit)
			yMax += 250;
		viewport.dataRect.bottom = yMax;
		viewport.viewRect.bottom = yMax;
	}
	
	@Override
	public void notifyScaleChanged() {
		updateScale();
		super.notifyScaleChanged();
	}
	
	@Override
	public void notifyViewportChanged() {
		updateScale();
		super.notifyViewportChanged();
	}
	
}
