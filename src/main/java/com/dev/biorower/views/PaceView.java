/*
 * Draws a two-lane race track. The upper marker shows the distance a steady pace would have
 * covered by now (speedRatio times targetValue). The lower marker shows currentDistance, and a
 * checkered finish block sits at the right end. setTotalDistance sets the track length and pace
 * and rebuilds the distance ticks; onMeasure sets the padded content bounds and calls layoutTrack,
 * which fixes startX and endX before anything is placed with fractionToX. The chronometer's
 * display callback feeds elapsed seconds to setTarget, which moves the upper marker and lays out
 * the labels again; onDraw paints everything but shows the text labels only after the first whole
 * second.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.dev.biorower.R;
import com.dev.biorower.Styleables;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.Segment;
import com.dev.biorower.views.util.Chronometer;

import java.util.ArrayList;

public class PaceView extends BaseChartView {

    //==============================================================================================
    // mechanics
    //==============================================================================================

    public void setTotalDistance(float distance, float time)
    {
        // Needs the ticks list to exist, because buildTicks clears it; initialize creates the list
        // first. Example: 2000 m over 480 time units gives speedRatio 4.1667, so after 120 units
        // the pace marker sits at 500 m. A time of zero or less sets speedRatio to 0, which parks
        // the pace marker at the start.
        totalDistance = distance;
        // distance covered in 1 unit of time)
        speedRatio = (time > 0) ? (totalDistance/time) : 0;
        // Rounded to whole meters, so 1234.6 becomes "1235m"; layoutTrack places this label just
        // left of the finish line.
        totalLabel = String.valueOf(Math.round(totalDistance)) + "m";
        buildTicks();
    }


    //==============================================================================================
    // race ticks
    //==============================================================================================

    public class Tick
    {
        /**
         * One vertical distance marker with its value in meters. x and labelBounds stay zero until
         * layoutLabel runs, and that needs startX, endX and contentBounds from the current layout.
         */
        public Tick(int value)
        {
            this.value = value;
            label = String.valueOf(value) + "m";
            x = (float)0;
            labelBounds = new Rect();
        }

        public int value;
        public String label;
        public float x;
        public Rect labelBounds;

        public void layoutLabel()
        {
            // Flooring and adding 0.5 puts the line on a pixel centre so a one-pixel stroke stays
            // sharp; a fractionToX result of 170.8 gives x 170.5. The label is then right-aligned
            // to end tickMargin plus the stroke width left of the line, and it sits tickMargin
            // above the content bottom.
            x = (float)Math.floor(fractionToX(value / totalDistance)) + 0.5f;
            ParseUtils.measureTextBounds(label, tickTextSize, typeface, labelBounds);
            labelBounds.offsetTo(Math.round(x - tickStrokeWidth - tickMargin - labelBounds.width()), Math.round(contentBounds.bottom - tickMargin - labelBounds.height()));
        }
    }

    ArrayList<Tick> ticks;


    //==============================================================================================
    // chronometer
    //==============================================================================================

    public Chronometer ticker;

    /**
     * Contiguous distance ranges. buildTicks picks one by track length and uses its end as the
     * spacing between ticks, so longer tracks get wider spacing.
     */
    public static final Segment[] paceScales = new Segment[]
    {
        new Segment(0, 10, 2),
        new Segment(10, 20, 4),
        new Segment(20, 50, 10),
        new Segment(50, 100, 20),
        new Segment(100, 200, 40),
        new Segment(200, 500, 100),
        new Segment(500, 1000, 200),
        new Segment(1000, 2000, 400),
        new Segment(2000, 5000, 1000),
        new Segment(5000, 10000, 2000),
        new Segment(10000, 20000, 4000),
        new Segment(20000, 50000, 10000),
        new Segment(50000, 100000, 20000),
        new Segment(100000, 200000, 40000),
        new Segment(200000, 500000, 100000),
        new Segment(500000, Integer.MAX_VALUE, 200000)
    };

    /**
     * Reused by onDraw on every frame, so the text metrics are read without a new allocation each
     * time.
     */
    Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * Ticks fall on every multiple of the chosen segment's end that is strictly below
     * totalDistance, so none lands on the finish, which carries totalLabel instead. Example: a
     * segment end of 400 on a 1000 m track gives ticks at 400 and 800. New ticks keep x at 0 until
     * the next layoutTrack.
     */
    public void buildTicks()
    {
        // choose pace scale segment
        Segment paceScale = Segment.find(paceScales, (int)totalDistance);

        // delete old ticks
        ticks.clear();

        // add new ticks
        for (int pace = paceScale.end; pace < totalDistance; pace += paceScale.end)
            ticks.add(new Tick(pace));
    }


    //==============================================================================================
    // constructor
    //==============================================================================================

    public PaceView(Context context)
    {
        this(context, null);
    }

    public PaceView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // get styleable attributes from xml
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.PaceView);
        // Attributes are read by index into the Styleables.PaceView array, so each index must
        // match that array's order. The second argument is the value used when the XML omits the
        // attribute.
        mainStrokeWidth = a.getDimension(6, 1.f);
        baseStrokeWidth = a.getDimension(5, 1.f);
        baseColor = a.getColor(2, Color.WHITE);
        dashOn = a.getDimension(4, 5.f);
        dashOff = a.getDimension(3, 5.f);
        markerWidth = a.getDimension(0, 20);
        float markerHeight = a.getDimension(1, 20);
        labelPadding = a.getDimension(15, 10);
        labelTextSize = a.getDimension(16, 10);
        labelColor = a.getColor(14, Color.WHITE);
        tickStrokeWidth = a.getDimension(10, 1);
        tickColor = a.getColor(7, Color.WHITE);
        tickDashOn = a.getDimension(9, 1);
        tickDashOff = a.getDimension(8, 1);
        tickMargin = a.getDimension(12, 4);
        tickTextSize = a.getDimension(13, 10);
        tickTextColor = a.getColor(11, Color.WHITE);
        a.recycle();

        // initialize runs after the attributes are read. It allocates the rects, bitmaps, tick
        // list and chronometer that layout and drawing depend on.
        initialize();
    }


    //==============================================================================================
    // view layout attributes
    //==============================================================================================

    float mainStrokeWidth;
    float baseStrokeWidth;
    int baseColor;
    float dashOn;
    float dashOff;
    float markerWidth;
    float labelPadding;
    float labelTextSize;
    int labelColor;
    float tickStrokeWidth;
    int tickColor;
    float tickDashOn;
    float tickDashOff;
    float tickMargin;
    float tickTextSize;
    int tickTextColor;

    Rect viewBounds;                // bounds of view including padding
    Rect contentBounds;             // bounds of padded view contents
    float totalDistance;            // total number of meters for the track
    float speedRatio;               // meters per unit of time
    Rect trackBounds;               // bounds of track
    /**
     * Checkered finish block: markerWidth wide at the right edge of the content, spanning the full
     * content height.
     */
    RectF trackRect;
    float trackY;                   // y value of track centerline
    /**
     * startX and endX are the x positions of fraction 0 and fraction 1; fractionToX maps between
     * them.
     */
    float startX;
    float endX;

    Bitmap racerBitmap;             // racer marker image
    BitmapShader checkerShader;
    float markerOffsetY;            // offset from top of track to place racers on track

    float currentDistance;            // current distance
    /**
     * fraction belongs to the pace marker and clampedFraction to the currentDistance marker; both
     * are capped at 1.
     */
    float fraction;                 // fraction of track covered
    float clampedFraction;
    float unitSpan;
    float targetValue;                 // elapsed time
    /**
     * leftMarkerX and rightMarkerX are the left edges of the racer bitmaps, one bitmap width left
     * of their fraction's x, so each marker's front edge sits on its distance.
     */
    float leftMarkerX;
    float rightMarkerX;
    /**
     * Time ahead of the pace marker (negative) or behind it (positive), as computed in
     * updateRacer.
     */
    float remainingTime;

    String limitLabel;
    String currentDistanceLabel;
    String timeLabel;
    String totalLabel;


    /**
     * Filled by layoutLabels and layoutTrack and read by onDraw.
     */
    Rect limitLabelBounds;
    Rect distanceLabelBounds;
    Rect totalLabelBounds;
    Rect timeLabelBounds;


    //==============================================================================================
    // layout
    //==============================================================================================

    public float fractionToX(float value)
    {
        // Linear map from track fraction to x: 0 gives startX and 1 gives endX. With startX 40.5
        // and endX 300, a fraction of 0.5 gives 170.25.
        return startX + value * (endX - startX);
    }

    protected void layoutTrack()
    {
        // measure tick label height
        Rect totalLabelBounds = new Rect();
        // Measuring all ten digits gives a height that covers any tick label. This local shadows
        // the field of the same name, which is used further down through this.
        ParseUtils.measureTextBounds("0123456789", tickTextSize, typeface, totalLabelBounds);

        // determine track bounds
        trackBounds.left = contentBounds.left;
        trackBounds.right = contentBounds.right;
        trackBounds.top = contentBounds.top;
        // The track stops tickMargin above the label strip, while the finish block and tick lines
        // still run to the content bottom. trackY is the integer midpoint plus 0.5, so top 10 and
        // bottom 111 give 60.5, a pixel centre for the thin baseline.
        trackBounds.bottom = contentBounds.bottom - totalLabelBounds.height() - Math.round(tickMargin);

        // calculate track centerline y value
        trackY = (float)Math.floor((trackBounds.top + trackBounds.bottom) / 2) + 0.5f;

        // determine marker size and offset
        int racerWidth = racerBitmap.getWidth();
        int racerHeight = racerBitmap.getHeight();
        trackRect.right = trackBounds.right;
        trackRect.left = trackBounds.right - markerWidth;
        // Splits the track into two lanes and centres one racer in each. With track height 100 and
        // racer height 20 the offset is 15, so the upper racer spans 15 to 35 from the top,
        // centred in its 50-pixel lane. Integer division drops any remainder.
        markerOffsetY = (float)((trackBounds.height() - 2 * racerHeight) / 4);
        // Starting one racer width in keeps a marker at fraction 0 inside the track, because
        // markers are drawn one width left of their position. endX is the finish block's left
        // edge, so a finished racer touches the block.
        startX = (float)(trackBounds.left + racerWidth) + 0.5f;
        endX = trackRect.left;
        trackRect.top = contentBounds.top;
        trackRect.bottom = contentBounds.bottom;

        // update racer position
        updateRacer();

        // layout ticks
        for (Tick tick : ticks)
            tick.layoutLabel();

        // layout total label
        ParseUtils.measureTextBounds(totalLabel, tickTextSize, typeface, this.totalLabelBounds);
        // Racers, ticks and this label all use startX and endX, so they are placed only after
        // those are set. The total label sits left of the finish line, the same way a tick label
        // sits left of its tick.
        this.totalLabelBounds.offsetTo(Math.round(endX - tickStrokeWidth - tickMargin - this.totalLabelBounds.width()), Math.round(contentBounds.bottom - tickMargin - this.totalLabelBounds.height()));

        // layoutLabels returns early until the chronometer has passed one whole second.
        layoutLabels();
    }

    public void layoutLabels()
    {
        // don't lay out until the race is timing
        if (ticker.wholeSeconds <= 0)
            return;

        // calculate bounds for each label
        float markerWidth = racerBitmap.getWidth();
        // The local markerWidth above is the racer bitmap width; it shadows the styled markerWidth
        // field, which sizes the finish block.
        ParseUtils.measureTextBounds(limitLabel, labelTextSize, typeface, limitLabelBounds);
        ParseUtils.measureTextBounds(currentDistanceLabel, labelTextSize, typeface, distanceLabelBounds);
        ParseUtils.measureTextBounds(timeLabel, labelTextSize, typeface, timeLabelBounds);

        // position each label within the track area
        float x = (leftMarkerX - 2 * labelPadding - limitLabelBounds.width() > startX) ? leftMarkerX - labelPadding - limitLabelBounds.width() : leftMarkerX + markerWidth + labelPadding;
        // The limit label goes before the pace marker if it and two paddings fit right of startX;
        // otherwise it goes just after the marker. Vertically it is centred at one quarter of the
        // track height, the middle of the upper lane.
        limitLabelBounds.offsetTo(Math.round(x), trackBounds.top + trackBounds.height() / 4 - limitLabelBounds.height() / 2);

        // The distance and time labels are stacked and share a left edge, so the wider of the two
        // decides whether the pair fits before the lower marker.
        Rect wideLabelBounds = (distanceLabelBounds.width() >= timeLabelBounds.width()) ? distanceLabelBounds : timeLabelBounds;

        float spacing = 1.8f;

        // Height of the stack: the distance line takes 1.8 times its own height, then the time
        // line follows. Heights of 10 and 10 give 28, and the stack is centred at three quarters
        // of the track height, the middle of the lower lane.
        int labelY = Math.round(distanceLabelBounds.height() * spacing + timeLabelBounds.height());

        x = (rightMarkerX - 2 * labelPadding - wideLabelBounds.width() > startX) ? rightMarkerX - labelPadding - wideLabelBounds.width() : rightMarkerX + markerWidth + labelPadding;
        distanceLabelBounds.offsetTo(Math.round(x), trackBounds.top + 3 * trackBounds.height() / 4 - labelY / 2);

        timeLabelBounds.offsetTo(distanceLabelBounds.left, Math.round(distanceLabelBounds.top +  spacing * distanceLabelBounds.height()));
    }


    //==============================================================================================
    // View methods
    //==============================================================================================
    @Override
    protected void onDraw(Canvas canvas)
    {
        // paint for positioning elements
        Paint p = new Paint();
        // A fresh Paint is made each frame, and each section sets the style, colour and width it
        // needs. Path effects are cleared after each dashed line so later strokes come out solid.
        p.setTypeface(typeface);
        p.setAntiAlias(true);

        // draw solid elements
        p.setStyle(Paint.Style.FILL);

        // draw track
        p.setShader(checkerShader);
        // The repeating checker shader tiles the finish block; clearing it afterwards keeps the
        // pattern off later shapes.
        canvas.drawRect(trackRect, p);
        p.setShader(null);

        p.setStyle(Paint.Style.STROKE);

        // draw base track
        p.setStrokeWidth(baseStrokeWidth);
        p.setColor(baseColor);
        p.setStrokeWidth(baseStrokeWidth);
        boolean dashed = dashOn > 0;
        if (dashed)
            p.setPathEffect(new DashPathEffect(new float[] { dashOn, dashOff }, 0));
        // The centreline is dashed only when dashOn is positive; zero or less draws it solid.
        canvas.drawLine(startX, trackY, endX, trackY, p);
        if (dashed)
            p.setPathEffect(null);

        // draw start line
        p.setStrokeWidth(mainStrokeWidth);
        // The start line spans the finish block's full height and keeps the base colour set above.
        canvas.drawLine(startX, trackRect.top, startX, trackRect.bottom, p);

        // draw ticks
        if (ticks.size() > 0)
        {
            p.setStrokeWidth(tickStrokeWidth);
            p.setColor(tickColor);
            dashed = tickDashOn > 0;
            if (dashed)
                p.setPathEffect(new DashPathEffect(new float[]{tickDashOn, tickDashOff}, 0));
            // Tick lines run the full content height, through the label strip under the track.
            for (Tick tick : ticks)
                canvas.drawLine(tick.x, contentBounds.top, tick.x, contentBounds.bottom, p);
            if (dashed)
                p.setPathEffect(null);

        }

        // draw tick labels
        p.setStyle(Paint.Style.FILL);
        p.setColor(tickTextColor);
        p.setTextSize(tickTextSize);
        p.setTextAlign(Paint.Align.LEFT);
        for (Tick tick : ticks)
            canvas.drawText(tick.label, tick.labelBounds.left, tick.labelBounds.bottom, p);

        // draw total label
        canvas.drawText(totalLabel, totalLabelBounds.left, totalLabelBounds.bottom, p);

        // draw racers
        canvas.drawBitmap(racerBitmap, leftMarkerX, trackBounds.top + markerOffsetY, p);
        // The currentDistance marker uses the lower lane, which starts at the centreline; the pace
        // marker above uses the upper lane from the track top.
        canvas.drawBitmap(racerBitmap, rightMarkerX, trackY + markerOffsetY, p);

        // draw labels
        if (ticker.wholeSeconds > 0)
        {
            p.setStyle(Paint.Style.FILL);
            p.setColor(labelColor);
            p.setTextSize(labelTextSize);
            p.setTextAlign(Paint.Align.LEFT);

            // Fills fontMetrics for the label text size; the distance baseline is shifted down by
            // descent, and the time baseline by top minus ascent.
            p.getFontMetrics(fontMetrics);

            canvas.drawText(limitLabel, limitLabelBounds.left, limitLabelBounds.bottom, p);
            canvas.drawText(currentDistanceLabel, distanceLabelBounds.left, distanceLabelBounds.bottom + fontMetrics.descent, p);
            canvas.drawText(timeLabel, timeLabelBounds.left, timeLabelBounds.bottom + fontMetrics.top - fontMetrics.ascent, p);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // get parent-specified view bounds
        int specifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specifiedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are used whatever the spec mode, so the view takes exactly what the
        // parent offers.
        viewBounds.left = 0;
        viewBounds.top = 0;
        viewBounds.right = specifiedWidth;
        viewBounds.bottom = specifiedHeight;

        // determine the dimensions of the contents of the view
        contentBounds.left = viewBounds.left + getPaddingLeft();
        contentBounds.top = viewBounds.top + getPaddingTop();
        contentBounds.right = viewBounds.right - getPaddingRight();
        contentBounds.bottom = viewBounds.bottom - getPaddingBottom();

        // The whole layout is redone on every measure pass, after contentBounds is set, because
        // every position is derived from it.
        layoutTrack();

        // use specified dimensions for view
        setMeasuredDimension(specifiedWidth, specifiedHeight);
    }

    public void initialize()
    {
        // create local rects
        viewBounds = new Rect();
        contentBounds = new Rect();
        trackBounds = new Rect();
        trackRect = new RectF();
        limitLabelBounds = new Rect();
        distanceLabelBounds = new Rect();
        timeLabelBounds = new Rect();
        totalLabelBounds = new Rect();

        // create bitmaps
        racerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.png_racer);
        checkerShader = new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.png_checkerboard), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // create ticks list
        ticks = new ArrayList<>();

        // totalDistance is still 0 here, so the time argument is 0 and speedRatio starts at 0. The
        // track is 1000 m until setTotalDistance is called again.
        setTotalDistance(1000, totalDistance / 300);

        reset();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // The display callback stores the whole seconds, which gate label layout and drawing, and
        // passes the exact seconds to setTarget.
        ticker = new Chronometer(getContext().getMainLooper())
        {
            @Override
            protected void display(double seconds)
            {
                wholeSeconds = (long)Math.floor(seconds);
                setTarget((float)seconds);
            }
        };
    }



    /**
     * Refreshes the pace marker first through clampVisibleDistance, then the currentDistance
     * marker and the lead or lag time. layoutTrack calls this method, whereas setTarget refreshes
     * only the pace side.
     */
    public void updateRacer()
    {
        // get current target distance based on updated time elapsed
        float rightDistance = clampVisibleDistance();

        // set actual clamped fraction of whole track
        clampedFraction = (currentDistance / totalDistance);

        // also clamps NaN to 1
        if (!(clampedFraction <= 1))
            clampedFraction = 1;

        // update right racer position
        rightMarkerX = fractionToX(clampedFraction) - racerBitmap.getWidth();

        // update remaining time attributes
        float r2;
        // When ahead of the pace marker, the lead in meters is turned into time at the pace speed
        // and made negative: a 20 m lead at speedRatio 4 gives -5. When behind, the gap is divided
        // by currentDistance over unitSpan.
        if (currentDistance >= rightDistance)
        {
            r2 = currentDistance - rightDistance;
            remainingTime = -r2 / speedRatio;
        }
        else
        {
            r2 = rightDistance - currentDistance;
            remainingTime = r2 / (currentDistance / unitSpan);
        }

        // The distance is truncated, so 437.9 becomes "437m".
        currentDistanceLabel = String.valueOf((int)(Math.floor(currentDistance))) + "m";
        timeLabel = ParseUtils.formatSignedHours(remainingTime);
    }

    public float clampVisibleDistance()
    {
        // Example: speedRatio 4 and targetValue 30 give 120 m, and on a 1000 m track fraction is
        // 0.12. Past the finish the distance is held at totalDistance. A zero totalDistance gives
        // NaN for any non-negative distance, and the check below turns that into 1.
        float visibleDistance = speedRatio * targetValue;
        if (visibleDistance > totalDistance)
            visibleDistance = totalDistance;
        fraction = (visibleDistance / totalDistance);
        // also clamps NaN to 1
        if (!(fraction <= 1))
            fraction = 1;
        leftMarkerX = fractionToX(fraction) - racerBitmap.getWidth();
        limitLabel = String.valueOf((int)Math.floor(visibleDistance)) + "m";
        return visibleDistance;
    }

    public void reset()
    {
        // Clears race progress and labels back to zero but leaves totalDistance, speedRatio, ticks
        // and the chronometer as they are; invalidate schedules a redraw.
        currentDistance = 0;
        unitSpan = 0;
        targetValue = 0;
        clampedFraction = 0;
        fraction = 0;
        leftMarkerX = 0;
        rightMarkerX = 0;
        remainingTime = 0;
        limitLabel = "0m";
        currentDistanceLabel = "0m";
        timeLabel = "0s";
        invalidate();
    }

    // set elapsed time and update the left marker
    public void setTarget(float time)
    {
        // Only the pace marker and the limit label move here. rightMarkerX and the distance and
        // time labels keep the values from the last updateRacer.
        targetValue = time;
        clampVisibleDistance();
        layoutLabels();
        invalidate();
    }
}
