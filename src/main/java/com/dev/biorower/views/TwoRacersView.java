/*
 * Draws a horizontal race track: a checkered finish strip at the right end, a start axis, dashed
 * tick lines with distance labels, one or two racer bitmaps and a text label beside each racer.
 * setRace sets the track distance, picks one or two lanes and builds the tick marks. The measure
 * pass then runs layoutTrack, which sets the plot area, lane line and the startX to endX range. It
 * then positions the marks and the distance label and calls layoutLabels, which turns race
 * progress into racer x positions. onDraw only paints what these steps stored, so marks must exist
 * before measuring and layoutTrack must run before distanceToX gives useful values.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.dev.biorower.R;
import com.dev.biorower.app.WorkoutState;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.Segment;

import java.util.ArrayList;

public class TwoRacersView extends BaseChartView {

    /**
     * One tick line with a "<distance>m" label; layout needs startX, endX and trackBounds already
     * set by layoutTrack.
     */
    public class TickMark {
        public TickMark(int distance) {
            this.distance = distance;
            label = this.distance + "m";
            centerX = 0;
            bounds = new Rect();
        }

        public void layout() {
            // Floor plus 0.5 centers a one-pixel line on a pixel; example: 200 of 1000 m with
            // startX 40.5 and endX 540 gives 140.4, then 140.5.
            centerX = (float) Math.floor(distanceToX((float) distance / TwoRacersView.this.distance)) + 0.5f;

            ParseUtils.measureTextBounds(label, textSize, typeface, bounds);

            // Right-aligns the label just left of the tick and rests it on the track bottom, each
            // spaced by labelPadding.
            bounds.offsetTo(Math.round(centerX - tickWidth - labelPadding - bounds.width()), Math.round(TwoRacersView.this.trackBounds.bottom - labelPadding - bounds.height()));
        }

        public int distance;
        public String label;
        public float centerX;
        public Rect bounds;
    }

    public TwoRacersView(Context context) {
        this(context, null);
    }

    public TwoRacersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoRacersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Extract our own styleable attributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TwoRacersView);
        axisStrokeWidth = (float)a.getDimension(6, 1.0f);
        lineWidth = (float)a.getDimension(5, 1.0f);
        lineColor = a.getColor(2, 0xFFFFFFFF);
        dashOn = (float)a.getDimension(4, 5.0f);
        dashOff = (float)a.getDimension(3, 5.0f);
        clipWidth = (float)a.getDimension(0, 20.0f);
        a.getDimension(1, 20.0f);
        labelGap = (float)a.getDimension(15, 10.0f);
        labelTextSize = (float)a.getDimension(16, 10.0f);
        a.getColor(14, 0xFFFFFFFF);
        tickWidth = (float)a.getDimension(10, 1.0f);
        tickColor = a.getColor(7, 0xFFFFFFFF);
        tickDashOn = (float)a.getDimension(9, 1.0f);
        tickDashOff = (float)a.getDimension(8, 1.0f);
        labelPadding = (float)a.getDimension(12, 4.0f);
        textSize = (float)a.getDimension(13, 10.0f);
        textColor = a.getColor(11, 0xFFFFFFFF);

        a.recycle();

        init();
    }

    /**
     * Linear map from a 0 to 1 fraction of the race onto startX..endX; fractions outside that
     * range land beyond either end.
     */
    public float distanceToX(float distance) {
        return startX + (distance * (endX - startX));
    }

    /**
     * Resets race state to a 1000 m, two-lane empty track and loads the racer bitmap and the
     * repeating checker shader used for the finish strip.
     */
    public void init() {

        race = null;
        distance = 1000;
        twoRacers = true;
        racerX = 0;
        racer2X = 0;
        topLabel = "";
        bottomLabel = "";
        labelPaint = null;
        topLayout = null;
        bottomLayout = null;
        viewBounds = new Rect();
        trackBounds = new Rect();
        plotBounds = new Rect();
        trackRect = new RectF();
        distanceLabelBounds = new Rect();
        topLabelBounds = new Rect();
        bottomLabelBounds = new Rect();
        racerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.png_racer);
        checkerShader = new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.png_checkerboard), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        marks = new ArrayList<>();
        labelStep = 1;

        // Makes the view render in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void refresh() {
        layoutLabels();
        invalidate();
    }

    /**
     * Uses startX, endX and plotBounds from layoutTrack, so the results only hold after a measure
     * pass.
     */
    public void layoutLabels() {
		labelPaint = new TextPaint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTypeface(typeface);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setColor(textColor);

		int w = racerBitmap.getWidth();
		if(race != null) {
            // Subtracting the bitmap width puts the racer's right edge at its progress point, so a
            // zero fraction keeps the bitmap inside the plot left of startX.
            racerX = distanceToX((float)(race.leftPos / race.maxValue)) - w;
            racer2X = distanceToX((float)(race.endTime / race.maxValue)) - w;
        }
        else {
            racerX = distanceToX(0);
            racer2X = racerX;
            topLabel = "";
            bottomLabel = "";
        }

        if (twoRacers) {
            if (race != null) {
                // The top label is empty when basePos is zero, otherwise race.label when
                // race.distance is positive, or the rank text with counter; the bottom label
                // follows the same rule with endPos, pos3, text2 and pos2.
                topLabel = (race.basePos != 0) ? (race.distance > 0 ? race.label : getResources().getString(R.string.Rank) + " " + String.valueOf(race.counter)) : "";

                // The layout is exactly as wide as the widest line, and the label bounds take its
                // size while keeping their previous left and top.
                topLayout = new StaticLayout(topLabel, labelPaint, (int) ParseUtils.maxLineWidth(topLabel, labelPaint), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                topLabelBounds.right = topLabelBounds.left + topLayout.getWidth();
                topLabelBounds.bottom = topLabelBounds.top + topLayout.getHeight();

                bottomLabel = (race.endPos != 0) ? (race.pos3 > 0 ? race.text2 : getResources().getString(R.string.Rank) + " " + String.valueOf(race.pos2)) : "";

                bottomLayout = new StaticLayout(bottomLabel, labelPaint, (int) ParseUtils.maxLineWidth(bottomLabel, labelPaint), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                bottomLabelBounds.right = bottomLabelBounds.left + bottomLayout.getWidth();
                bottomLabelBounds.bottom = bottomLabelBounds.top + bottomLayout.getHeight();
            }
        }

        Rect labelBounds;
        int x;
        int y;
        // The label goes left of the racer only if it fits with two gaps before startX; example:
        // racerX 300, gap 10 and label 80 give 200, so x = 210. Otherwise it goes one gap right of
        // the bitmap.
        if (racerX - (labelGap * 2) - topLabelBounds.width() > startX) {
            labelBounds = topLabelBounds;
            x = Math.round(racerX - labelGap - labelBounds.width());
            y = plotBounds.top + (plotBounds.height() / 4);
        }
        else {
            labelBounds = topLabelBounds;
            x = Math.round(racerX + w + labelGap);
            y = plotBounds.top + (plotBounds.height() / (twoRacers ? 4 : 2));
        }

        // Centers the label vertically on y, a quarter of the plot height for the top lane.
        labelBounds.offsetTo(x, y - (topLabelBounds.height() / 2));

        if (twoRacers) {
            if (racer2X - (labelGap * 2) - bottomLabelBounds.width() > startX) {
                labelBounds = bottomLabelBounds;
                x = Math.round(racer2X - labelGap - labelBounds.width());
                // The bottom label is centered three quarters down the plot, the middle of the
                // second lane.
                y = plotBounds.top + (plotBounds.height() * 3  / 4);
            }
            else {
                labelBounds = bottomLabelBounds;
                x = Math.round(racer2X + w + labelGap);
                y = plotBounds.top + (plotBounds.height() * 3  / 4);
            }
            labelBounds.offsetTo(x, y - (bottomLabelBounds.height() / 2));
        }
    }

    protected void layoutTrack() {
        Rect r1 = new Rect();
        ParseUtils.measureTextBounds("0123456789", textSize, typeface, r1);

        plotBounds.left = trackBounds.left;
        plotBounds.right = trackBounds.right;
        plotBounds.top = trackBounds.top;
        // Reserves a strip at the bottom tall enough for digit labels plus padding, so tick labels
        // sit below the plot.
        plotBounds.bottom = trackBounds.bottom - r1.height() - Math.round(labelPadding);

        laneY = (float)Math.floor((plotBounds.top + plotBounds.bottom) / 2.0f) + 0.5f;

        int racerWidth = racerBitmap.getWidth();
        int racerHeight = racerBitmap.getHeight();

        trackRect.right = plotBounds.right;
        trackRect.left = trackRect.right - clipWidth;

        // With two racers the spare height is split into four so each bitmap is centered in its
        // half; example: plot 100 and bitmap 30 give 10. A single racer is centered with (100 -
        // 30) / 2 = 35.
        racerOffsetY = twoRacers ? (float)(plotBounds.height() - (racerHeight * 2)) / 4.0f : (float)(plotBounds.height() - racerHeight) / 2.0f;

        // Leaves room for one bitmap width left of startX, where a racer at zero progress is
        // drawn.
        startX = plotBounds.left + racerWidth + 0.5f;
        // Progress ends at the finish strip's left edge, clipWidth from the right.
        endX = trackRect.left;

        trackRect.top = trackBounds.top;
        trackRect.bottom = trackBounds.bottom;

        // Set the positions of our labels and tick marks:
        for (TickMark mark : marks) {
            // Marks are positioned only here, so marks added by buildMarks appear in place after
            // the next measure pass.
            mark.layout();
        }

        ParseUtils.measureTextBounds(distanceLabel, textSize, typeface, distanceLabelBounds);

        distanceLabelBounds.offsetTo(Math.round(endX - tickWidth - labelPadding - distanceLabelBounds.width()), Math.round(trackBounds.bottom - labelPadding - distanceLabelBounds.height()));

		// Skip labels until they fit along the track.
		labelStep = 1;
		int count = marks.size();
		float distance = endX - startX;
		float height = distanceLabelBounds.width();
        // Uses the distance label's width as the width of every label and raises the step until
        // the labels shown fit the track; example: 9 marks, width 40 and track 200 give 8 x 40 =
        // 320 at step 1, then 3 x 40 = 120 at step 2, which fits.
        while (labelStep < count && ((count / labelStep) - 1) * height > distance) {
            ++labelStep;
		}

        layoutLabels();
    }

    /**
     * Uses race.levels as the exact mark distances when present; otherwise steps by segment.end
     * from the DISTANCE_SCALES entry that Segment.find picks, stopping below the full distance.
     */
    public void buildMarks() {
        labelStep = 1;

        if (race != null && race.levels != null) {
            marks.clear();
            for (int i = 0; i < race.levels.length; ++i) {
                marks.add(new TickMark(race.levels[i]));
            }
            return;
        }
        Segment segment = Segment.find(DISTANCE_SCALES, distance);
        marks.clear();
        for (int i = segment.end; i < distance; i += segment.end) {
            marks.add(new TickMark(i));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        // The finish strip is painted first so lines and racers are drawn over it.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(checkerShader);
        canvas.drawRect(trackRect, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
        boolean dash = dashOn > 0;
        if (dash) {
            paint.setPathEffect(new DashPathEffect(new float[] {dashOn, dashOff}, 0.0f));
        }

        // The dashed center line separating the lanes appears only with two racers; the path
        // effect is cleared so the start axis stays solid.
        if (twoRacers) {
            canvas.drawLine(startX, laneY, endX, laneY, paint);
        }
        if (dash) {
            paint.setPathEffect(null);
        }
        paint.setStrokeWidth(axisStrokeWidth);
        canvas.drawLine(startX, trackRect.top, startX, trackRect.bottom, paint);

        if (marks.size() > 0) {
            paint.setStrokeWidth(tickWidth);
            paint.setColor(tickColor);
            boolean tickDash = tickDashOn > 0;
            if (tickDash) {
                paint.setPathEffect(new DashPathEffect(new float[] {tickDashOn, tickDashOff}, 0.0f));
            }
            // Draws a tick line for every mark except the last.
            for (int count = marks.size() - 1, i = 0; i < count; ++i) {
                TickMark mark = marks.get(i);
                canvas.drawLine(mark.centerX, trackBounds.top, mark.centerX, trackBounds.bottom, paint);
            }
            if (tickDash) {
                paint.setPathEffect(null);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);

        // The last mark's label is left out; the distance label is drawn at the end instead.
        for (int i = marks.size() - 1 - labelStep; i >= 0; i -= labelStep) {
            TickMark mark = marks.get(i);
            canvas.drawText(mark.label, mark.bounds.left, mark.bounds.bottom, paint);
        }
        canvas.drawText(distanceLabel, distanceLabelBounds.left, distanceLabelBounds.bottom, paint);

        canvas.drawBitmap(racerBitmap, racerX, plotBounds.top + racerOffsetY, paint);

        if (twoRacers) {
            // The second racer sits in the lower lane, starting from laneY instead of the plot
            // top.
            canvas.drawBitmap(racerBitmap, racer2X, laneY + racerOffsetY, paint);
        }
        if (race != null) {
            if (twoRacers) {
                // StaticLayout draws at the origin, so the canvas is moved to each label's bounds
                // and then restored; both layouts exist here because layoutLabels builds them
                // whenever race is set and there are two racers.
                canvas.save();
                canvas.translate(topLabelBounds.left, topLabelBounds.top);
                topLayout.draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.translate(bottomLabelBounds.left, bottomLabelBounds.top);
                bottomLayout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both spec sizes as given whatever the mode, and derives the track from them minus
        // padding before layoutTrack runs.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        viewBounds.left = 0;
        viewBounds.top = 0;
        viewBounds.right = w;
        viewBounds.bottom = h;

        trackBounds.left = viewBounds.left + getPaddingLeft();
        trackBounds.top = viewBounds.top + getPaddingTop();
        trackBounds.right = viewBounds.right - getPaddingRight();
        trackBounds.bottom = viewBounds.bottom - getPaddingBottom();

        layoutTrack();

        setMeasuredDimension(w, h);
    }

    public void setRace(WorkoutState race) {
        this.race = race;
		// Without a race the track length falls back to 1000 m, and only a race with rank 1 or
		// below shows a single racer.
		distance = this.race != null ? this.race.maxValue : 1000;
        twoRacers = false;
        if (this.race == null || this.race.rank > 1) {
            twoRacers = true;
        }
        // Example: 2000 gives "2000m", drawn at the end of the track in place of the last mark's
        // label.
        distanceLabel = String.valueOf(distance) + "m";
        // refresh does not reposition the new marks. Their positions are set by layoutTrack during
        // measuring, which the layout request brings about.
        buildMarks();
        requestLayout();
        refresh();
    }

    float axisStrokeWidth;
    float lineWidth;
    int lineColor;
    float dashOn;
    float dashOff;

    float clipWidth;
    float labelGap;

    // Tick label information.
    float labelTextSize;
    float tickWidth;
    int tickColor;
    float tickDashOn;
    float tickDashOff;
    float labelPadding;
    float textSize;
    int textColor;

    WorkoutState race;
    int distance;
    boolean twoRacers;
    float racerX;
    float racer2X;
	String topLabel;
    String bottomLabel;

	TextPaint labelPaint;
    StaticLayout topLayout;
    StaticLayout bottomLayout;
    Rect viewBounds;
    Rect trackBounds;
    Rect plotBounds;
    RectF trackRect;
    float racerOffsetY;
    float laneY;
    float startX;
    float endX;
    Rect distanceLabelBounds;
    String distanceLabel;
	int labelStep;
    Rect topLabelBounds;
    Rect bottomLabelBounds;
    Bitmap racerBitmap;
    BitmapShader checkerShader;
	ArrayList<TickMark> marks;
    /**
     * Scale table searched by Segment.find in buildMarks; the chosen entry's end field sets the
     * tick spacing.
     */
    public static final Segment [] DISTANCE_SCALES = new Segment[] {
        new Segment(  0,     10,     2),
        new Segment( 10,     20,     4),
        new Segment( 20,     50,    10),
        new Segment( 50,    100,    20),
        new Segment(100,    200,    40),
        new Segment(200,    500,   100),
        new Segment(500,   1000,   200),
        new Segment(1000,  2000,   400),
        new Segment(2000,  5000,  1000),
        new Segment(5000, 10000,  2000),
        new Segment(10000,20000,  4000),
        new Segment(20000,50000, 10000),
        new Segment(50000,100000,20000),
        new Segment(100000,200000,40000),
        new Segment(200000,500000,100000),
        new Segment(500000,Integer.MAX_VALUE,200000)
    };
}
