/*
 * Draws a horizontal pace chart: a track with one or two racer icons placed at fractions of its
 * width, labelled tick markers above it, a text label beside each racer and names in a strip at
 * the right. onMeasure sets contentRect from the padding and calls layoutTrack. layoutTrack sizes
 * the track and icons and then calls layoutLabels, which calls layoutMarkers before it places the
 * text rectangles. setTargetModel and refresh rerun this layout against the ScaleModel, and its
 * ticks and texts are read while holding its lock. onDraw only paints from the rectangles, markers
 * and paint that layout leaves behind, so layout must run before a draw shows new model data.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dev.biorower.R;
import com.dev.biorower.Styleables;
import com.dev.biorower.app.workout.ScaleModel;
import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class PaceTargetView extends BaseChartView {
    //region Members
    Rect bounds;
    /**
     * View bounds minus padding, set in onMeasure; the outer box that every layout step measures
     * against.
     */
    Rect contentRect;
    // Stride used when walking the markers
    int step;

    /**
     * Vertical space between a lane's top and its racer icon, so the icon sits centered in its
     * lane.
     */
    float bitmapOffset;
    Bitmap racerBitmap;
    /**
     * Covers the whole racer bitmap; both icons are drawn from it and scaled into their own
     * destination rects.
     */
    Rect sourceRect;
    /**
     * Upper-lane racer destination; layoutTrack sets its width and vertical span and layoutLabels
     * moves its left edge to the racer position.
     */
    Rect racerRect;
    /**
     * Lower-lane racer, positioned only when the chart has two lanes.
     */
    Rect altRacerRect;

    float trackWidth;
    float trackLineWidth;
    int trackColor;
    /**
     * Chart area below the marker text row; its right edge is where the end line is drawn.
     */
    Rect trackRect;
    /**
     * trackLeft and trackRight bound the x range that fractions map onto.
     */
    float trackLeft;
    float trackRight;
    /**
     * Half-pixel y of the dashed divider between the two lanes.
     */
    float centerY;

    float lineWidth;
    int lineColor;
    /**
     * Null when dashOn is 0 or less, so the divider is drawn solid.
     */
    DashPathEffect primaryDash;

    float highlightStrokeWidth;
    DashPathEffect highlightDash;

    float dashOn, dashOff;
    float highlightDashOn, highlightDashOff;

    float topLineWidth;
    int topLineColor;

    float labelGap;
    float iconPadding;

    TextPaint textPaint;
    /**
     * Built from label in layoutLabels and null when there is no model; onDraw skips it when null.
     */
    StaticLayout labelLayout;
    String label, altLabel;
    /**
     * Left edge of each racer icon, so the icon's right edge lands on its fraction's x.
     */
    float labelX, altX;
    ScaleModel targetModel;
    Rect labelRect, altLabelRect;

    String name, altName;
    Rect nameRect, altNameRect;

    float labelTextSize;
    int textColor;

    /**
     * One entry per model tick; entries are reused while the tick count stays the same.
     */
    ArrayList<Marker> markers;
    float markerStrokeWidth;
    int markerColor;
    float markerDashOn, markerDashOff;
    DashPathEffect markerDash;

    float markerTextSize;
    float textGap;
    /**
     * x where the name texts start: past the end line's half stroke plus iconPadding.
     */
    int rightEdge;
    //endregion

    //region Init
    public PaceTargetView(Context context) {
        this(context, null);
    }

    public PaceTargetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaceTargetView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        // Attributes are read by index within Styleables.PaceTargetView; each second argument is
        // the default used when the attribute is absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.PaceTargetView);

        topLineWidth = a.getDimension(7, 1);
        topLineColor = a.getColor(4, 0xffffffff);

        trackLineWidth = a.getDimension(1, 3);
        trackWidth = a.getDimension(9, 1);
        trackColor = a.getColor(0, 0xff000000);

        lineWidth = a.getDimension(8, 1);
        lineColor = a.getColor(3, 0xffffffff);
        dashOff = a.getDimension(5, 5);
        dashOn = a.getDimension(6, 5);

        // Read but not used
        a.getDimension(2, 20);
        a.getColor(21, 0xffffffff);

        highlightStrokeWidth = a.getDimension(12, 2);
        highlightDashOn = a.getDimension(11, 4);
        highlightDashOff = a.getDimension(10, 2);

        markerStrokeWidth = a.getDimension(17, 1);
        markerColor = a.getColor(14, 0xffffffff);
        markerDashOff = a.getDimension(15, 1);
        markerDashOn = a.getDimension(16, 1);

        labelGap = a.getDimension(22, 10);
        iconPadding = a.getDimension(13, 4);

        labelTextSize = a.getDimension(23, 10);
        textColor = a.getColor(18, 0xffffffff);

        markerTextSize = a.getDimension(20, 10);
        textGap = a.getDimension(19, 4);

        a.recycle();

        // reset builds the dash effects from the dash lengths above, so it has to run after they
        // are read.
        reset();
    }
    //endregion

    //region Base Overrides
    @Override
    public float fractionToX(double fraction) {
        // Linear map with no clamping: with trackLeft 40.5 and trackRight 298.5, fraction 0.25
        // gives 40.5 + 0.25 * 258 = 105, and values outside 0..1 land outside the track.
        return trackLeft + (float) fraction * (trackRight - trackLeft);
    }

    @Override
    public void reset() {
        // Drops the model and text, rebuilds the dash effects, allocates fresh rects and marker
        // list, and decodes the racer bitmap again.
        targetModel = null;

        labelX = 0;
        altX = 0;
        label = "";
        altLabel = "";

        name = "";
        altName = "";

        // A dash length of 0 or less yields null, and a null path effect draws a solid line.
        primaryDash = (dashOn > 0) ? new DashPathEffect(new float[]{dashOn, dashOff}, 0) : null;
        markerDash = (markerDashOn > 0) ? new DashPathEffect(new float[]{markerDashOn, markerDashOff}, 0) : null;
        highlightDash = (highlightDashOn > 0) ? new DashPathEffect(new float[]{
                highlightDashOn, highlightDashOff}, 0) : null;

        textPaint = null;
        labelLayout = null;

        bounds = new Rect();
        contentRect = new Rect();
        trackRect = new Rect();
        sourceRect = new Rect();

        racerRect = new Rect();
        altRacerRect = new Rect();

        labelRect = new Rect();
        altLabelRect = new Rect();

        nameRect = new Rect();
        altNameRect = new Rect();

        racerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.png_racer);

        markers = new ArrayList<>();

        // The source rect takes the decoded bitmap's full size, so it must follow the decode.
        sourceRect.left = 0;
        sourceRect.top = 0;
        sourceRect.right = racerBitmap.getWidth();
        sourceRect.bottom = racerBitmap.getHeight();

        step = 1;

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void refresh() {
        // Recomputes markers and labels against the current track without resizing it, then asks
        // for a redraw.
        layoutLabels();

        invalidate();
    }

    /**
     * Derives the track, lane split and racer icon rects from contentRect and the model, then lays
     * out the labels on top of them.
     */
    protected void layoutTrack() {
        Rect markerBounds = new Rect();
        Rect labelBounds = new Rect();

        // All digits, so the height covers every marker label
        ParseUtils.measureTextBounds("0123456789",
                markerTextSize, typeface, markerBounds);

        // With no model the view counts as editing, yet labelBounds stays empty, so only
        // iconPadding * 2 is reserved on the right.
        boolean editing = targetModel == null || targetModel.selectMode;

        if (editing && targetModel != null) {
            ParseUtils.measureTextBounds(targetModel.getEmptyText(),
                    labelTextSize, typeface, labelBounds);
        }

        float halfLine = trackLineWidth / 2;

        trackRect.left = contentRect.left;
        // Pulls the right edge in by half the end line's stroke so that stroke stays inside the
        // content.
        trackRect.right = contentRect.right - (int) Math.ceil(halfLine);
        trackRect.top = contentRect.top + Math.round(markerBounds.height() + textGap);
        trackRect.bottom = contentRect.bottom;

        if (editing) {
            // Reserves a strip on the right wide enough for the model's empty text plus padding on
            // both sides, where the names are drawn.
            trackRect.right -= labelBounds.width() + (int) Math.ceil(iconPadding * 2);
        }

        // Snaps to a half pixel so a thin line fills one pixel row: top 20 and bottom 101 give
        // floor(60.5) + 0.5 = 60.5.
        centerY = (float) Math.floor((trackRect.top + trackRect.bottom) / 2.0f) + 0.5f;

        int racerWidth = racerBitmap.getWidth();
        int racerHeight = racerBitmap.getHeight();
        int availableHeight = trackRect.height();

        boolean dual = targetModel == null || targetModel.clampEnabled;
        // Two lanes split the height, so each icon gets half of it.
        availableHeight /= (dual ? 2 : 1);

        // Shrink the racer icon to fit its lane
        if (racerHeight > 0 && availableHeight < racerHeight) {
            // Keeps the aspect ratio: a 40x30 icon in a 24-pixel lane becomes 40 * 24 / 30 = 32
            // wide and 24 high.
            racerWidth = (int) Math.floor((double) (racerWidth * availableHeight / racerHeight));
            racerHeight = availableHeight;
        }

        racerRect.left = altRacerRect.left = 0;
        racerRect.right = altRacerRect.right = racerWidth;

        // Centers icons in their lanes: height 100, two lanes and icon height 30 give (100 - 60) /
        // 4 = 10 above and below each icon.
        bitmapOffset = (trackRect.height() - (
                dual ? (racerHeight * 2) : racerHeight
        )) / (dual ? (4.0f) : 2.0f);

        racerRect.top = (int) Math.ceil(trackRect.top + bitmapOffset);
        racerRect.bottom = racerRect.top + racerHeight;

        if (dual) {
            altRacerRect.top = (int) Math.ceil(centerY + bitmapOffset);
            altRacerRect.bottom = altRacerRect.top + racerHeight;
        }

        // The track starts after one icon width, so a racer at fraction 0 sits wholly to the left
        // of the start line.
        trackLeft = trackRect.left + racerWidth + 0.5f;
        trackRight = trackRect.right - halfLine;
        rightEdge = trackRect.right + (int) Math.ceil(halfLine + iconPadding);

        layoutLabels();
    }

    public void layoutMarkers() {
        // The stride is reset to 1, so onDraw visits every marker.
        step = 1;

        if(targetModel != null) {
            synchronized (targetModel.lock) {
                int n = targetModel.ticks.size();
                int count = markers.size();

                // The list is rebuilt only when the tick count changes; otherwise existing markers
                // are overwritten in place.
                if (count != n) {
                    markers.clear();
                    markers.ensureCapacity(n);

                    for (int i = 0; i < n; ++i) {
                        markers.add(new Marker());
                    }
                }

                // -1 means no earlier label yet, so the first label is never pushed right.
                float nextX = -1;
                float margin = 0f;

                for (int i = 0; i < n; ++i) {
                    ScaleModel.Tick in = targetModel.ticks.get(i);
                    Marker out = markers.get(i);

                    out.label = in.label;
                    out.highlighted = in.major;
                    // Snapped to a half pixel like centerY, so one-pixel marker lines stay sharp.
                    out.x = (float) Math.floor(fractionToX(in.fraction)) + 0.5f;

                    ParseUtils.measureTextBounds(out.label, markerTextSize, typeface, out.bounds);

                    float width = out.bounds.width();

                    if (margin < width) {
                        margin = width;
                    }

                    float left = out.x - width / 2;

                    // Keep the label inside the content area
                    if (left + width + textGap > contentRect.right) {
                        left = contentRect.right - width - textGap;
                    }

                    // Push past the previous label when they overlap
                    if (nextX != -1 && left < nextX) {
                        // Each label starts textGap past the previous one's right edge: a previous
                        // right of 120 and a left of 115 give 124 with textGap 4.
                        left = nextX + textGap;
                    }

                    // All marker labels share the top row of the content area, above the track.
                    out.bounds.offsetTo(Math.round(left), contentRect.top);

                    nextX = out.bounds.right;
                }
            }
        } else {
            markers.clear();
        }
    }

    /**
     * Runs layoutMarkers first, then places both racers and their label and name rects from the
     * model's fractions and texts.
     */
    public void layoutLabels() {
        layoutMarkers();

        // A new paint each call; onDraw uses it for label and name text, so this method must have
        // run before a draw.
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(textColor);

        boolean editing = targetModel == null || targetModel.selectMode;
        int w = racerRect.width();

        if(targetModel != null) {
            synchronized (targetModel.lock) {
                labelX = fractionToX(targetModel.startFraction) - w;
                name = targetModel.valueText;
                racerRect.offsetTo((int) Math.floor(labelX), racerRect.top);

                // A text label shows only when baseRate is positive; it takes startText or endText
                // depending on isIncreasing and appends rangeText in parentheses when present.
                if (targetModel.baseRate > 0) {
                    label = targetModel.isIncreasing ? targetModel.startText : targetModel.endText;

                    if (!TextUtils.isEmpty(targetModel.rangeText)) {
                        label = label + " (" + targetModel.rangeText + ")";
                    }
                } else {
                    label = "";
                }

                // The layout width is ParseUtils.maxLineWidth of the label, so each line of the
                // label fits without extra wrapping.
                labelLayout = new StaticLayout(
                        label,
                        textPaint,
                        (int) ParseUtils.maxLineWidth(label, textPaint),
                        Layout.Alignment.ALIGN_NORMAL,
                        1.0f,
                        0.0f,
                        false
                );

                ParseUtils.measureTextBounds(name, labelTextSize, typeface, nameRect);

                // Only the size is set here; the position is chosen below once the lane center is
                // known.
                labelRect.right = labelRect.left + labelLayout.getWidth();
                labelRect.bottom = labelRect.top + labelLayout.getHeight();

                if (targetModel.clampEnabled) {
                    altX = fractionToX(targetModel.endFraction) - w;
                    altName = targetModel.scaleText;
                    altRacerRect.offsetTo((int) Math.floor(altX), altRacerRect.top);
                    // The second label is empty when distance is 0, otherwise it takes the text
                    // the first label did not.
                    altLabel = targetModel.distance == 0 ? "" : (targetModel.isIncreasing ? targetModel.endText : targetModel.startText);
                    ParseUtils.measureTextBounds(altLabel, labelTextSize, typeface, altLabelRect);
                    if (editing) {
                        ParseUtils.measureTextBounds(altName, labelTextSize, typeface, altNameRect);
                    }
                }
            }
        } else {
            // With no model both racers sit at fraction 0 and no label text is shown.
            labelX = fractionToX(0) - w;
            altX = labelX;
            label = "";
            altLabel = "";
            labelLayout = null;
        }

        boolean dual = targetModel == null || targetModel.clampEnabled;
        // Center of the upper lane (a quarter of the height) with two lanes, or of the whole track
        // with one.
        int labelCenterY = trackRect.top + (trackRect.height() / (dual ? 4 : 2));

        // Label goes right of the racer if it fits, otherwise left of it
        if(labelX + w + labelGap * 2 + labelRect.width() <= trackRight) {
            // Example: labelX 200, icon 30, gap 10 and label width 60 need 310; if trackRight is
            // 298.5 the label goes left instead, at 200 - 10 - 60 = 130.
            labelRect.offsetTo(Math.round(labelX + w + labelGap), labelCenterY - labelRect.height() / 2);
        } else {
            labelRect.offsetTo(Math.round(labelX - labelGap - labelRect.width()), labelCenterY - labelRect.height() / 2);
        }

        if(editing) {
            // Names sit in the strip reserved on the right, centered on their lane.
            nameRect.offsetTo(rightEdge, labelCenterY - nameRect.height() / 2);
        }

        if(dual) {
            // Three-quarters down the track is the center of the lower lane.
            labelCenterY = trackRect.top + trackRect.height() * 3 / 4;

            if (altX + w + labelGap * 2 + altLabelRect.width() <= trackRight) {
                altLabelRect.offsetTo(Math.round(altX + w + labelGap), labelCenterY - altLabelRect.height() / 2);
            } else {
                altLabelRect.offsetTo(Math.round(altX - labelGap - altLabelRect.width()), labelCenterY - altLabelRect.height() / 2);
            }

            if(editing) {
                altNameRect.offsetTo(rightEdge, labelCenterY - altNameRect.height() / 2);
            }
        }
    }
    //endregion

    //region Setters/Getters
    public void setTargetModel(ScaleModel newTarget) {
        // Runs the full track layout, because the lane count and the reserved name strip depend on
        // the model.
        targetModel = newTarget;

        if(targetModel != null) {
            int visibleSpan = targetModel.visibleSpan;
        }

        layoutTrack();
        invalidate();
    }
    //endregion

    //region Drawing
    @Override
    protected void onDraw(Canvas canvas) {
        // A new paint per draw, restyled for each element in turn.
        Paint p = new Paint();
        p.setTypeface(typeface);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);

        if (topLineWidth > 0) {
            p.setStrokeWidth(topLineWidth);
            p.setColor(topLineColor);

            // Marks the top of the track at a half-pixel y, spanning the full content width.
            canvas.drawLine(
                    contentRect.left,
                    trackRect.top + 0.5f,
                    contentRect.right,
                    trackRect.top + 0.5f,
                    p
            );
        }

        p.setStrokeWidth(trackLineWidth);
        p.setColor(trackColor);

        // End line at the track's right edge.
        canvas.drawLine(
                trackRect.right,
                trackRect.top,
                trackRect.right,
                trackRect.bottom,
                p
        );

        p.setStrokeWidth(lineWidth);
        p.setColor(lineColor);

        boolean dual = targetModel == null || targetModel.clampEnabled;
        boolean editing = targetModel == null || targetModel.selectMode;

        boolean drawPerforation = false;

        // The dashed lane divider is drawn only when there are two lanes.
        if (dual) {
            drawPerforation = dashOn > 0;

            if (drawPerforation) {
                p.setPathEffect(primaryDash);
            }

            canvas.drawLine(
                    trackLeft,
                    centerY,
                    trackRight,
                    centerY,
                    p
            );

            if (drawPerforation) {
                p.setPathEffect(null);
            }
        }

        p.setStrokeWidth(trackWidth);

        // Start line at trackLeft, just right of a racer at fraction 0.
        canvas.drawLine(
                trackLeft,
                trackRect.top,
                trackLeft,
                trackRect.bottom,
                p
        );

        if(markers.size() > 0) {
            p.setStrokeWidth(markerStrokeWidth);
            p.setColor(markerColor);
            // Walks markers from last to first by the stride; major ticks use the highlight width
            // and dash and all others use the marker ones.
            for (int i = markers.size() - step; i >= 0; i -= step) {
                Marker m = markers.get(i);

                p.setStrokeWidth(m.highlighted ? highlightStrokeWidth : markerStrokeWidth);
                p.setPathEffect(m.highlighted ? highlightDash : markerDash);

                canvas.drawLine(
                        m.x,
                        trackRect.top,
                        m.x,
                        trackRect.bottom,
                        p
                );
            }

            if (drawPerforation) {
                p.setPathEffect(null);
            }
        }

        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(textColor);
        p.setTextSize(markerTextSize);
        p.setTextAlign(Paint.Align.LEFT);

        for(int i = markers.size() - step; i >= 0; i -= step) {
            Marker m = markers.get(i);

            // Each label's bounds.bottom is its text baseline, and its left edge the x from
            // layoutMarkers.
            canvas.drawText(m.label, m.bounds.left, m.bounds.bottom, p);
        }

        // The paint is still fill style here, with no path effect on the icons.
        canvas.drawBitmap(racerBitmap, sourceRect, racerRect, p);
        if(dual) {
            canvas.drawBitmap(racerBitmap, sourceRect, altRacerRect, p);
        }

        // StaticLayout draws at the origin, so the canvas is moved to labelRect and restored
        // afterwards.
        canvas.save();
            canvas.translate(labelRect.left, labelRect.top);
            if(labelLayout != null) {
                labelLayout.draw(canvas);
            }
        canvas.restore();
        if(editing) {
            canvas.drawText(name, nameRect.left, nameRect.bottom, textPaint);
        }

        if(dual) {
            canvas.drawText(altLabel, altLabelRect.left, altLabelRect.bottom, textPaint);
            if(editing) {
                canvas.drawText(altName, altNameRect.left, altNameRect.bottom, textPaint);
            }
        }
    }
    //endregion

    //region Measuring
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given whatever the spec mode, so the view fills the space
        // offered.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        bounds.left = 0;
        bounds.top = 0;
        bounds.right = w;
        bounds.bottom = h;

        contentRect.left = bounds.left + getPaddingLeft();
        contentRect.top = bounds.top + getPaddingTop();
        contentRect.right = bounds.right - getPaddingRight();
        contentRect.bottom = bounds.bottom - getPaddingBottom();

        // Layout runs here, before the first draw, using the new contentRect.
        layoutTrack();

        setMeasuredDimension(w, h);
    }
    //endregion

    //region Inner
    public class Marker {
        /**
         * Holds one tick's text, whether it is a major tick, its half-pixel x and the text bounds
         * that layoutMarkers places.
         */
        public Marker() {
            label = "";
            highlighted = false;
            x = 0.0f;
            bounds = new Rect();
        }

        public String label;
        public boolean highlighted;
        public float x;
        public Rect bounds;
    }
    //endregion
}
