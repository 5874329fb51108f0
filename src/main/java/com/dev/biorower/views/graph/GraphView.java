/*
 * Lays out and paints a chart for a GraphAxisModel: a plot rectangle (model.viewport.screenRect)
 * inside the padded view area, grid lines with point labels, x value labels, stacked columns of y
 * labels, two axis titles, and series drawn as dots, lines, filled areas or bars. onMeasure, the
 * model's viewport callbacks and setModelDontInvalidate all run updateAll, which measures text,
 * derives the plot rectangle in layoutPlot and then positions everything else. onDraw only paints
 * the rectangles, coordinates and paths cached by that pass. The inner classes are non-static and
 * read the view's fields and current model directly.
 */
package com.dev.biorower.views.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dev.biorower.Styleables;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.BaseChartView;
import com.dev.biorower.views.scroll.ScrollHelper;
import com.dev.biorower.views.util.ActionGate;

import java.util.ArrayList;

public class GraphView extends BaseChartView implements GraphAxisModel.ViewportListener {

    /**
     * Full measured size with its origin at 0,0; contentBounds is this minus the view's own
     * padding.
     */
    Rect measureBounds;
    Rect contentBounds;
    /**
     * Strip under the plot that holds the x value labels; it shares the plot's left and right
     * edges.
     */
    RectF xAxisBounds;
    /**
     * Working rectangles that AxisTick.positionLabels pushes outward column by column;
     * layoutAxisLabels later reads leftAxisBounds.left to place a rotated y title.
     */
    RectF leftAxisBounds;
    RectF rightAxisBounds;
    /**
     * Only the measured size of each title's text is used from these, not their position.
     */
    Rect xTitleBounds;
    Rect yTitleBounds;


    /**
     * Preferences---------------------------------------------------------------------------------
     */

    public ScrollHelper scrollHelper;

    /**
     * 0 makes onDraw stroke the whole plot outline; 1 makes onDraw stroke only the bottom edge
     * while Grid draws the sides and top where no tick line covers them; other values draw no
     * outline.
     */
    public int frameStyle;
    public int frameColor;
    public float frameWidth;
    public boolean gridVisible;
    /**
     * 1 applies a DashPathEffect built from gridDashOn and gridDashOff when the on length is above
     * zero; 2 lets model.onDrawTickLine restyle the paint for each vertical line.
     */
    public int gridDashMode;
    public float gridDashOn;
    public float gridDashOff;

    /**
     * Controls the horizontal grid lines; secondaryGridDashMode follows the same 1 and 2 scheme,
     * with model.onDrawTickLabel as the per-line callback.
     */
    public boolean showSecondaryGrid;
    public int secondaryGridDashMode;
    public float secondaryDashOn;
    public float secondaryDashOff;

    /**
     * Zero skips the plot background fill.
     */
    public int backgroundColor;

    /**
     * Size and color of the grid's point labels; the two offsets set the gap between a label and
     * its mapped point and also pad the overlap test in Grid.layoutLabels.
     */
    public float xLabelSize;
    public int xLabelColor;
    public float xLabelOffsetX;
    public float xLabelOffsetY;
    /**
     * Size used to measure and draw the x value labels and the x axis title's sample height;
     * yLabelColor is their color.
     */
    public float yLabelSize;
    public int yLabelColor;

    /**
     * Vertical gap between the plot bottom and the x value label strip.
     */
    public float titleSpacing;
    /**
     * Governs the x axis title: 2 places it rotated in a vertical strip beside the plot, 3
     * reserves its height in the bottom padding, other values center it horizontally below the
     * plot.
     */
    public int yTitleMode;
    /**
     * 1 anchors the x axis title next to the plot or label strip; other values anchor it to the
     * content edge.
     */
    public int yLabelSide;
    /**
     * Text size of the x axis title in both measuring and drawing.
     */
    public float yTitleSize;
    public float labelMargin;
    /**
     * titleSize and titleColor style the y tick labels; titleColor also colors the y axis title.
     */
    public float titleSize;
    public int titleColor;
    /**
     * Space added before each y label column.
     */
    public float labelGap;
    /**
     * Governs the y axis title: 1 draws it horizontally above the plot's left edge, 0 reserves its
     * width in the left padding, other values draw it rotated.
     */
    public int xTitleMode;
    /**
     * 1 anchors the y axis title to the plot or the left label columns; other values anchor it to
     * the content edge.
     */
    public int xLabelSide;

    /**
     * Text size of the y axis title and its gap from neighbouring edges.
     */
    public float axisTitleSize;
    public float axisTitleGap;

    /**
     * Lower bounds applied to the computed plot padding on each side.
     */
    public float minPaddingLeft;
    public float minPaddingTop;
    public float minPaddingRight;
    public float minPaddingBottom;

    /**
     * State---------------------------------------------------------------------------------------
     */
    GraphAxisModel model;
    public Grid grid;
    /**
     * Fired at the end of each onDraw, after everything else is painted.
     */
    public ActionGate overlay;
    XAxis xAxis;
    YAxis yAxis;
    SeriesSet seriesSet;


    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads every styled attribute by index from Styleables.GraphView, each with a pixel or color
     * default, before init runs.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleables.GraphView);

        frameStyle = arr.getInt(0, 0);
        gridVisible = arr.getBoolean(14, true);
        gridDashMode = arr.getInt(17, 0);
        gridDashOn = arr.getDimension(16, 6);
        gridDashOff = arr.getDimension(15, 2);

        showSecondaryGrid = arr.getBoolean(25, true);
        secondaryGridDashMode = arr.getInt(28, 0);
        secondaryDashOn = arr.getDimension(27, 4);
        secondaryDashOff = arr.getDimension(26, 1);

        backgroundColor = arr.getColor(1, 0);
        frameColor = arr.getColor(2, 0xA0FFFFFF);
        frameWidth = arr.getDimension(9, 1);

        xLabelSize = arr.getDimension(8, 14);
        xLabelColor = arr.getColor(7, 0xC0FFFFFF);
        xLabelOffsetX = arr.getDimension(5, 10);
        xLabelOffsetY = arr.getDimension(6, 10);
        yLabelSize = arr.getDimension(24, 14);
        yLabelColor = arr.getColor(23, 0xC0FFFFFF);

        titleSpacing = arr.getDimension(22, 6);
        yTitleMode = arr.getInt(20, 3);
        yLabelSide = arr.getInt(18, 0);
        yTitleSize = arr.getDimension(21, 24);
        labelMargin = arr.getDimension(19, 20);
        titleSize = arr.getDimension(35, 14);
        titleColor = arr.getColor(34, 0xC0FFFFFF);
        labelGap = arr.getDimension(33, 4);
        xTitleMode = arr.getInt(31, 1);
        xLabelSide = arr.getInt(29, 0);
        axisTitleSize = arr.getDimension(32, 24);
        axisTitleGap = arr.getDimension(30, 20);

        minPaddingLeft = arr.getDimension(11, 0);
        minPaddingTop = arr.getDimension(13, 0);
        minPaddingRight = arr.getDimension(12, 0);
        minPaddingBottom = arr.getDimension(10, 0);

        // Recycling must follow the last read; the TypedArray cannot be used afterwards.
        arr.recycle();

        // init depends on the dash fields read above to decide the layer type.
        init();
    }



    /**
     * Builds the state objects in dependency order: XAxis, YAxis and SeriesSet read the model in
     * their constructors, so the model has to exist first.
     */
    public void init() {
        measureBounds = new Rect();
        contentBounds = new Rect();
        xAxisBounds = new RectF();
        leftAxisBounds = new RectF();
        rightAxisBounds = new RectF();
        xTitleBounds = new Rect();
        yTitleBounds = new Rect();

        // A fresh model is registered as listener so its viewport changes call onViewportChanged.
        model = new GraphAxisModel();
        model.listeners.add(this);

        // The helper is bound to the model's viewport, with scrolling off on both axes until a
        // caller enables it.
        scrollHelper = new ScrollHelper(this);
        scrollHelper.setViewport(model.viewport);
        scrollHelper.canScrollX = false;
        scrollHelper.canScrollY = false;

        grid = new Grid();
        xAxis = new XAxis();
        yAxis = new YAxis();
        seriesSet = new SeriesSet();

        // Creates one Series per model series and loads each style through model.onCustomDraw.
        seriesSet.refresh();

        //dashed or model-styled grid lines need software rendering
        if (gridDashMode == 2 ||
            secondaryGridDashMode == 2 ||
            (gridDashMode == 1 && gridDashOn > 0.0f) ||
            (secondaryGridDashMode == 1 && secondaryDashOn > 0.0f)
        ) {
            // The condition mirrors drawGrid exactly: mode 1 only dashes when its on length is
            // above zero, and mode 2 always hands the paint to the model.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        overlay = new ActionGate();
    }



    /**
     * Places the two title rectangles from the final plot rectangle, the x label strip and
     * leftAxisBounds, so it must run after layoutPlot and YAxis.updateBounds. For a rotated title
     * the rectangle's width is the text height and its length is the text width clipped to the
     * plot size; for example a 120 by 18 title beside a 100 pixel tall plot gets an 18 by 100
     * rectangle.
     */
    public void layoutAxisLabels() {

        if (!TextUtils.isEmpty(xAxis.title)) {
            if (yTitleMode == 2) {
                // Clipping to the plot height keeps the rotated title from running past the plot's
                // vertical extent.
                int height = (int) Math.ceil(Math.min(xTitleBounds.width(), model.viewport.screenRect.height()));

                // With yLabelSide 1 the strip starts labelMargin right of the plot; otherwise it
                // ends labelMargin inside the content's right edge.
                if (yLabelSide == 1) {
                    xAxis.bounds.left = (int) Math.ceil(model.viewport.screenRect.right + labelMargin);
                    xAxis.bounds.right = xAxis.bounds.left + xTitleBounds.height();
                } else {
                    xAxis.bounds.right = (int) Math.floor(contentBounds.right - labelMargin);
                    xAxis.bounds.left = xAxis.bounds.right - xTitleBounds.height();
                }

                // The rotated title's rectangle is bottom-aligned with the plot.
                xAxis.bounds.top = (int) Math.ceil(model.viewport.screenRect.bottom) - height;
                xAxis.bounds.bottom = xAxis.bounds.top + height;
            } else {
                int width = (int) Math.ceil(Math.min(xTitleBounds.width(), model.viewport.screenRect.width()));

                // Centers on the plot: plot left 50, width 300 and title width 120 give left =
                // ceil(50 + 90) = 140.
                xAxis.bounds.left = (int) Math.ceil(model.viewport.screenRect.left + (model.viewport.screenRect.width() - width) / 2);
                xAxis.bounds.right = xAxis.bounds.left + width;

                // With yLabelSide 1 the title sits labelMargin below the x label strip; otherwise
                // it rests labelMargin above the content bottom.
                if (yLabelSide == 1) {
                    xAxis.bounds.top = (int) Math.ceil(xAxisBounds.bottom + labelMargin);
                    xAxis.bounds.bottom = xAxis.bounds.top + xTitleBounds.height();
                } else {
                    xAxis.bounds.bottom = (int) Math.floor(contentBounds.bottom - labelMargin);
                    xAxis.bounds.top = xAxis.bounds.bottom - xTitleBounds.height();
                }
            }
        }

        if (!TextUtils.isEmpty(yAxis.title)) {
            // Horizontal title, left-aligned with the plot and no wider than it.
            if (xTitleMode == 1) {
                int width = (int) Math.ceil(Math.min(yTitleBounds.width(), model.viewport.screenRect.width()));

                yAxis.bounds.left = (int) Math.floor(model.viewport.screenRect.left);
                yAxis.bounds.right = yAxis.bounds.left + width;

                // With xLabelSide 1 the title's bottom sits axisTitleGap above the plot; otherwise
                // its top sits axisTitleGap below the content top.
                if (xLabelSide == 1) {
                    yAxis.bounds.bottom = (int) Math.floor(model.viewport.screenRect.top - axisTitleGap);
                    yAxis.bounds.top = yAxis.bounds.bottom - yTitleBounds.height();
                } else {
                    yAxis.bounds.top = (int) Math.ceil(contentBounds.top + axisTitleGap);
                    yAxis.bounds.bottom = yAxis.bounds.top + yTitleBounds.height();
                }
            } else {
                int width = (int) Math.ceil(Math.min(yTitleBounds.width(), model.viewport.screenRect.height()));

                // With xLabelSide 1 the rotated title sits axisTitleGap left of the outermost left
                // label column; otherwise it starts axisTitleGap inside the content's left edge.
                if (xLabelSide == 1) {
                    yAxis.bounds.right = (int) Math.ceil(leftAxisBounds.left - axisTitleGap);
                    yAxis.bounds.left = yAxis.bounds.right - yTitleBounds.height();
                } else {
                    yAxis.bounds.left = (int) Math.ceil(contentBounds.left + axisTitleGap);
                    yAxis.bounds.right = yAxis.bounds.left + yTitleBounds.height();
                }

                // Centers the rotated title vertically on the plot.
                yAxis.bounds.top = (int) Math.floor(model.viewport.screenRect.top + (model.viewport.screenRect.height() - width) / 2);
                yAxis.bounds.bottom = yAxis.bounds.top + width;
            }
        }
    }

    /**
     * Code 1 rebuilds the series and rereads both titles before relayout, 2 and 3 only relayout,
     * and any other code just repaints.
     */
    @Override
    public void onViewportChanged(int what) {
        switch (what) {
            case 1:
                seriesSet.refresh();
                xAxis.loadTitle();
                yAxis.loadTitle();
                updateAll();
                break;

            case 2:
            case 3:
                updateAll();
                break;
        }
        invalidate();
    }

    /**
     * Turns measured text into padding around the plot. Bottom holds the gap, the x label height
     * and, for yTitleMode 3, the x title; left holds the left label columns and, for xTitleMode 0,
     * the y title; top and right hold half of the tallest y label and of the last x label so edge
     * labels are not cut off.
     */
    protected void layoutPlot() {
        boolean hasXTitle = !TextUtils.isEmpty(xAxis.title);
        boolean hasYTitle = !TextUtils.isEmpty(yAxis.title);

        if (hasXTitle) {
            // Measured at the same sizes that XAxis and YAxis later draw these titles with.
            ParseUtils.measureTextBounds(xAxis.title, yTitleSize, typeface, xTitleBounds);
        }
        if (hasYTitle) {
            ParseUtils.measureTextBounds(yAxis.title, axisTitleSize, typeface, yTitleBounds);
        }

        float labelHeight = xAxis.measureTitleHeight();
        float xTitleExtent = hasXTitle ? xTitleBounds.height() + labelMargin : 0;
        float yTitleExtent = hasYTitle ? yTitleBounds.height() + axisTitleGap : 0;

        // Example: titleSpacing 6, label height 10 and an 18 pixel title with a labelMargin of 20
        // in mode 3 give 6 + 10 + 38 = 54.
        float paddingBottom = titleSpacing + labelHeight + ((yTitleMode == 3) ? xTitleExtent : 0);
        paddingBottom = paddingBottom < minPaddingBottom ? minPaddingBottom : paddingBottom;

        float paddingLeft = yAxis.getTotalLabelWidth() + (xTitleMode == 0 ? yTitleExtent : 0);
        paddingLeft = paddingLeft < minPaddingLeft ? minPaddingLeft : paddingLeft;

        // Rounded up: a tallest label of 13 gives 7.
        float halfLabelHeight = (float) Math.ceil(yAxis.getMaxLabelHeight() / 2);

        float paddingTop;
        // The y title's extent only competes with the half label height when it reaches
        // minPaddingTop; below that the minimum wins instead.
        if (xTitleMode == 1 &&
            yTitleExtent >= minPaddingTop
        ) {
            paddingTop = halfLabelHeight < yTitleExtent ? yTitleExtent : halfLabelHeight;
        } else {
            paddingTop = halfLabelHeight < minPaddingTop ? minPaddingTop : halfLabelHeight;
        }

        // getMaxLabelWidth reads the last measured x label, which sits at the right edge.
        float halfLabelWidth = (float) Math.ceil(xAxis.getMaxLabelWidth() / 2);

        float paddingRight;
        if (yTitleMode == 2 &&
            xTitleExtent >= minPaddingRight
        ) {
            paddingRight = halfLabelWidth < xTitleExtent ? xTitleExtent : halfLabelWidth;
        } else {
            paddingRight = halfLabelWidth < minPaddingRight ? minPaddingRight : halfLabelWidth;
        }

        // Paddings are rounded up, then 0.5 is added so one pixel strokes on the plot edges land
        // on pixel centers; content left 0 with padding 33.2 gives 34.5.
        model.viewport.screenRect.left = contentBounds.left + (float) Math.ceil(paddingLeft) + 0.5f;
        model.viewport.screenRect.right = contentBounds.right - (float) Math.ceil(paddingRight) - 0.5f;
        model.viewport.screenRect.top = contentBounds.top + (float) Math.ceil(paddingTop) + 0.5f;
        model.viewport.screenRect.bottom = contentBounds.bottom - (float) Math.ceil(paddingBottom) - 0.5f;

        // The x label strip spans the plot's width and starts titleSpacing below it.
        xAxisBounds.left = model.viewport.screenRect.left;
        xAxisBounds.right = model.viewport.screenRect.right;
        xAxisBounds.top = model.viewport.screenRect.bottom + titleSpacing;
        xAxisBounds.bottom = xAxisBounds.top + labelHeight;
    }

    /**
     * Lets the scroll helper advance its scroll on each frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        scrollHelper.update();
    }

    /**
     * Measures the labels and lays out the plot; labels and series are positioned only once the viewport is no
     * longer dirty.
     */
    protected void updateAll() {
        // Measuring comes first because layoutPlot reads the y column widths, the tallest y label
        // and the last x label width. refreshLabels runs before layoutLabels so there is one
        // AxisTick per y series.
        grid.measureLabels();
        xAxis.measureLabels();
        yAxis.refreshLabels();
        yAxis.layoutLabels();

        // The plot rectangle is recomputed on every pass, even when the viewport is dirty.
        layoutPlot();

        // While dirty, grid coordinates, label positions and series geometry keep the values from
        // the previous pass.
        if (!model.viewport.isDirty()) {
            grid.layoutLabels();
            xAxis.positionLabels();
            // Must precede layoutAxisLabels, which reads leftAxisBounds as set here.
            yAxis.updateBounds();
            layoutAxisLabels();

            seriesSet.updateSeries();
        }
    }

    /**
     * Paints back to front: background, grid and point labels, the x title and labels, the y title
     * and labels, series clipped to the plot, scroll decoration, the frame, then the overlay. One
     * Paint is shared, so each drawer sets the style, color and size it needs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setTypeface(typeface);

        grid.drawGrid(canvas, fillPaint);

        xAxis.drawTitleAndTicks(canvas, fillPaint);
        yAxis.drawTitleAndLabels(canvas, fillPaint);

        seriesSet.draw(canvas, fillPaint);

        scrollHelper.draw(canvas);

        // The frame is stroked last so it covers grid and series edges.
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(frameWidth);
        fillPaint.setColor(frameColor);

        if (frameStyle == 0){
            canvas.drawRect(model.viewport.screenRect, fillPaint);
        }

        else if (frameStyle == 1){
            canvas.drawLine(model.viewport.screenRect.left,model.viewport.screenRect.bottom,model.viewport.screenRect.right,model.viewport.screenRect.bottom,fillPaint);
        }

        overlay.fire();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measureBounds.left = 0;
        measureBounds.top = 0;
        measureBounds.right = width;
        measureBounds.bottom = height;

        contentBounds.left = measureBounds.left + getPaddingLeft();
        contentBounds.top = measureBounds.top + getPaddingTop();
        contentBounds.right = measureBounds.right - getPaddingRight();
        contentBounds.bottom = measureBounds.bottom - getPaddingBottom();

        // Layout runs before the size is reported so the following draw finds current geometry.
        updateAll();

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroll helper sees each event first; the base view handles only events it does not
        // consume.
        return scrollHelper.onTouch(ev) || super.onTouchEvent(ev);
    }

    public void setModel(GraphAxisModel model) {
        setModelDontInvalidate(model);
        invalidate();
    }

    /**
     * The view leaves the old model's listeners before switching, so that model stops driving this
     * view. It then rebinds the scroll viewport, rebuilds the series styles, rereads the titles
     * and relays out without requesting a redraw, which setModel adds.
     */
    public void setModelDontInvalidate(GraphAxisModel model) {
        this.model.listeners.remove(this);
        this.model = model;
        this.model.listeners.add(this);
        scrollHelper.setViewport(this.model.viewport);
        seriesSet.refresh();
        xAxis.loadTitle();
        yAxis.loadTitle();
        updateAll();
    }

    /**
     * Grid line geometry and point labels: measureLabels sizes the labels, layoutLabels turns tick
     * fractions into pixel coordinates and places the labels, and drawGrid paints the result. A
     * range start of -1 means there is nothing to show.
     */
    public class Grid {
        IntRange xRange;
        IntRange yRange;

        float[] xCoords;
        float[] yCoords;

        IntRange labelRange;
        Rect[] labelRects;

        Grid() {
            xRange = new IntRange(-1, -1);
            yRange = new IntRange(-1, -1);
            xCoords = new float[0];
            yCoords = new float[0];
            labelRange = new IntRange(-1, -1);
            labelRects = new Rect[0];
        }

        /**
         * An empty model clears the labels, while a -1 range keeps the previous rectangles. Arrays
         * are reallocated only when the label count changes.
         */
        public void measureLabels() {
            if (model.getPointCount() <= 0) {
                labelRects = new Rect[0];
                return;
            }

            model.computeFullRange(labelRange);
            if (labelRange.start == -1)
                return;

            int length = labelRange.length();
            if (labelRects.length != length) {
                labelRects = new Rect[length];
                for (int i = 0; i < length; i++) {
                    labelRects[i] = new Rect();
                }
            }

            for (int i = 0; i < length; i++) {
                String label = model.getXLabel(labelRange.start + i);
                ParseUtils.measureTextBounds(label,xLabelSize,typeface,labelRects[i]);
            }
        }

        /**
         * Order matters: the background goes under the lines, dash effects are cleared before the
         * frame segments, and the labels are painted on top.
         */
        void drawGrid(Canvas canvas, Paint paint) {
            //draw background
            if (backgroundColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundColor);
                canvas.drawRect(model.viewport.screenRect, paint);
            }

            //draw the vertical grid lines
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(frameColor);
            paint.setStrokeWidth(frameWidth);
            // Vertical lines need the grid on, at least one tick and a computed range.
            if (gridVisible && model.getXTickCount() > 0 && xRange.start != -1) {
                int length = xRange.length();

                if (length > 0) {
                    //set up the path for effects if given
                    if (gridDashMode == 1 &&
                        gridDashOn > 0.0f
                    ) {
                        PathEffect effect = new DashPathEffect(new float[]{gridDashOn, gridDashOff}, 0.0f);
                        paint.setPathEffect(effect);
                    }

                    //leftmost line
                    if (frameStyle != 0 ||
                        model.getViewportXPosition(xRange.start) != 0.0f
                    ) {
                        if (gridDashMode == 2)
                            model.onDrawTickLine(xRange.start, paint);
                        float x = xCoords[0];
                        canvas.drawLine(x, model.viewport.screenRect.bottom, x, model.viewport.screenRect.top, paint);
                    }

                    //middle lines
                    for (int i = 1; i <= length - 2; i++) {
                        if (gridDashMode == 2)
                            model.onDrawTickLine(xRange.start + i, paint);
                        float x = xCoords[i];
                        canvas.drawLine(
                                x, model.viewport.screenRect.bottom, x, model.viewport.screenRect.top,
                                paint
                        );
                    }

                    //rightmost line
                    if (length > 1 &&
                        (frameStyle != 0 ||
                         model.getViewportXPosition(xRange.end) != 1.0)
                    ) {
                        if (gridDashMode == 2)
                            model.onDrawTickLine(xRange.end, paint);
                        float x = xCoords[length - 1];
                        canvas.drawLine(x, model.viewport.screenRect.bottom, x, model.viewport.screenRect.top, paint);
                    }
                }
            }

            //restore the paint and draw the vertical frame lines
            if (gridDashMode == 2) {
                paint.setColor(frameColor);
                paint.setStrokeWidth(frameWidth);
            }
            paint.setPathEffect(null);
            drawVerticalGrid(canvas, paint);

            //draw the horizontal grid lines
            if (showSecondaryGrid && model.getYTickCount() > 0 && yRange.start != -1) {
                int length = yRange.length();
                if (length > 0) {
                    if (secondaryGridDashMode == 1 &&
                        secondaryDashOn > 0.0f
                    ) {
                        PathEffect effect = new DashPathEffect(new float[]{secondaryDashOn, secondaryDashOff}, 0.0f);
                        paint.setPathEffect(effect);
                    }

                    // Horizontal lines go top down: the line at the range end first, then the
                    // inner lines, then the bottom line.
                    if (length > 1 &&
                        (frameStyle != 0 ||
                         model.getViewportY(yRange.end) != 1.0)
                    ) {
                        if (secondaryGridDashMode == 2)
                            model.onDrawTickLabel(yRange.end, paint);
                        float y = yCoords[length - 1];
                        canvas.drawLine(model.viewport.screenRect.left, y, model.viewport.screenRect.right, y, paint);
                    }

                    for (int i = length - 2; i >= 1; i--) {
                        if (secondaryGridDashMode == 2)
                            model.onDrawTickLabel(yRange.start + i, paint);
                        float y = yCoords[i];
                        canvas.drawLine(model.viewport.screenRect.left, y, model.viewport.screenRect.right, y, paint);
                    }

                    // The bottom line is skipped at fraction 0 whatever the frameStyle, since
                    // onDraw strokes the bottom edge for both styles 0 and 1.
                    if (model.getViewportY(yRange.start) != 0.0f) {
                        if (secondaryGridDashMode == 2)
                            model.onDrawTickLabel(yRange.start, paint);
                        float y = yCoords[0];
                        canvas.drawLine(model.viewport.screenRect.left, y, model.viewport.screenRect.right, y, paint);
                    }
                }
            }

            //draw the top frame line
            paint.setPathEffect(null);
            drawHorizontalGrid(canvas, paint);

            //draw labels
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(xLabelSize);
            paint.setColor(xLabelColor);

            //we have already measured the labels and determined if they should overlap or not
            if (model.getPointCount() > 0 && labelRange.start != -1) {
                int length = labelRange.length();
                for (int i = 0; i < length; i++) {
                    Rect labelRect = labelRects[i];

                    switch (model.getSeriesLength(labelRange.start + i)) {
                        case 0:
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(model.getXLabel(labelRange.start + i),
                                            labelRect.left, labelRect.bottom, paint);
                            break;

                        case 1:
                            paint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText(model.getXLabel(labelRange.start + i),
                                            labelRect.exactCenterX(), labelRect.bottom, paint);
                            break;

                        case 2:
                            paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(model.getXLabel(labelRange.start + i),
                                            labelRect.right, labelRect.bottom, paint);
                            break;
                    }
                }
            }
        }

        /**
         * X line positions come from xAxisBounds, which matches the plot's width, and y line
         * positions from the plot height. With the grid or secondary grid off, the matching
         * coordinates are left untouched.
         */
        public void layoutLabels() {
            //compute the grid line positions
            if (gridVisible) {
                if (model.getXTickCount() > 0) {
                    model.computeXRangeRelative(xRange);
                    if (xRange.start != -1){
                        int length = xRange.length();
                        if (xCoords.length != length) {
                            xCoords = new float[length];
                        }

                        float span = xAxisBounds.width();
                        for (int i = 0; i < length; i++) {
                            // Example: left 40.5, fraction 0.25 and span 300 give floor(115.5) +
                            // 0.5 = 115.5, a pixel center.
                            xCoords[i] = (float) Math.floor(xAxisBounds.left + model.getViewportXPosition(xRange.start + i) * span) + 0.5f;
                        }
                    }
                } else {
                    xCoords = new float[0];
                }
            }

            if (showSecondaryGrid) {
                if (model.getYTickCount() > 0) {
                    model.computeYRange(yRange);
                    if (yRange.start != -1){
                        int length = yRange.length();
                        if (yCoords.length != length) {
                            yCoords = new float[length];
                        }

                        float span = model.viewport.screenRect.height();
                        for (int i = 0; i < length; i++) {
                            // Screen y grows downward, so fraction 0 is the plot bottom: bottom
                            // 200.5, fraction 0.5 and height 150 give floor(125.5) + 0.5 = 125.5.
                            yCoords[i] = (float) Math.floor(model.viewport.screenRect.bottom - model.getViewportY(
                                    yRange.start + i) * span) +
                                         0.5f;
                        }
                    }
                } else {
                    yCoords = new float[0];
                }
            }

            //position the labels and stagger overlapping ones
            if (model.getPointCount() > 0 && labelRange.start != -1) {
                int length = labelRange.length();
                // Negated so that Rect.inset grows the compared rectangles: an offset of 10 widens
                // an earlier label by 10 pixels on each side for the overlap test.
                int offsetX = -(int) Math.ceil(xLabelOffsetX);
                int offsetY = -(int) Math.ceil(xLabelOffsetY);

                //determine tick points and offset label positions
                PointF point = new PointF();
                Rect prevLabel = null;
                int i = 0;
                int nextX = 0;
                while (i < length) {
                    Rect labelRect = labelRects[i];
                    model.mapPoint(labelRange.start + i, point);

                    //offset the label by the specified pixel value
                    float labelX;
                    // A series length of 1 centers the label on its point, 2 puts it left of the
                    // point by the offset, and anything else puts it right of the point.
                    switch (model.getSeriesLength(labelRange.start + i)) {
                        case 1:
                            labelX = point.x - labelRect.width() / 2;
                            break;
                        case 2:
                            labelX = point.x - xLabelOffsetX - labelRect.width();
                            break;
                        default:
                            labelX = point.x + xLabelOffsetX;
                            break;
                    }
                    int left = (int) Math.ceil(labelX);

                    //offset vertically
                    float labelY;
                    // A series offset of 1 centers the label vertically, 2 puts it above the point
                    // by the offset, and anything else puts it below.
                    switch (model.getSeriesOffset(labelRange.start + i)) {
                        case 1:
                            labelY = point.y - labelRect.height() / 2;
                            break;
                        case 2:
                            labelY = point.y - xLabelOffsetY - labelRect.height();
                            break;
                        default:
                            labelY = point.y + xLabelOffsetY;
                            break;
                    }
                    int top = (int) Math.ceil(labelY);

                    labelRect.offsetTo(left, top);

                    // Breaking out of this block skips the nextX update, so staggered labels do
                    // not move the cursor for labels on the main row.
                    staggered:
                    {
                        //compare with the labels placed before this one
                        if (prevLabel != null) {
                            boolean overlap = false;

                            for (int j = i - 1; j >= 0; j--) {
                                // Rect.intersect overwrites its receiver, so a copy keeps the
                                // stored label rectangle unchanged.
                                Rect labelRect2 = new Rect(labelRects[j]);
                                labelRect2.inset(offsetX, offsetY);

                                if (labelRect2.intersect(labelRect)) {
                                    overlap = true;
                                    break;
                                }
                            }

                            if (overlap) { //check if we can stagger
                                // The staggered row starts one offset below the previous label and
                                // is used only if the label still ends at least one offset above
                                // the plot bottom.
                                int staggerY = (int) Math.ceil(prevLabel.bottom + xLabelOffsetY);
                                if (labelRect.height() + staggerY <= model.viewport.screenRect.bottom - xLabelOffsetY) {
                                    //stagger line
                                    for (int j = i - 1; j >= 0; j--) {
                                        if (Math.abs(labelRects[j].top - staggerY) < 5) {
                                            int right = labelRects[j].right;
                                            if (left < right - offsetX) {
                                                left = right - offsetX;
                                            }
                                            break;
                                        }
                                    }

                                    labelRect.offsetTo(left, staggerY);
                                    break staggered;
                                }

                                //no room to stagger, so place it after the last unstaggered label
                                labelRect.offsetTo(nextX, top);
                            }
                        }

                        nextX = labelRect.right - offsetX;
                    }

                    prevLabel = labelRect;
                    i++;
                }
            }
        }



        /**
         * Draws the plot's side edges when frameStyle is 1, at the x label strip's edges, which
         * equal the plot's. Each side is drawn unless a vertical tick line already sits on it.
         */
        void drawVerticalGrid(Canvas canvas, Paint paint) {
            if (frameStyle != 1)
                return;
            boolean noTicks = !gridVisible || model.getXTickCount() == 0 || xRange.start == -1;
            boolean drawLeft = noTicks || (gridVisible && model.getViewportXPosition(xRange.start) != 0.0f);
            boolean drawRight = noTicks || (gridVisible && model.getViewportXPosition(xRange.end) != 1.0f);
            if (drawLeft) {
                canvas.drawLine(xAxisBounds.left, model.viewport.screenRect.bottom, xAxisBounds.left, model.viewport.screenRect.top, paint);
            }
            if (drawRight) {
                canvas.drawLine(xAxisBounds.right, model.viewport.screenRect.bottom, xAxisBounds.right, model.viewport.screenRect.top, paint);
            }
        }

        /**
         * With frameStyle 1, draws the top edge unless a horizontal tick line already sits at
         * fraction 1; onDraw supplies the bottom edge.
         */
        void drawHorizontalGrid(Canvas canvas, Paint paint) {
            if (frameStyle != 1)
                return;
            boolean noTicks = !showSecondaryGrid || model.getYTickCount() == 0 || yRange.start == -1;
            boolean drawTop = noTicks || (showSecondaryGrid && model.getViewportY(yRange.end) != 1.0f);
            if (drawTop) {
                canvas.drawLine(model.viewport.screenRect.left, model.viewport.screenRect.top, model.viewport.screenRect.right, model.viewport.screenRect.top, paint);
            }
        }
    }

    /**
     * Holds one Series per model series; drawing is clipped to the plot rectangle.
     */
    class SeriesSet {
        Series series[];

        SeriesSet() {
            series = new Series[0];
        }

        /**
         * Replaces every Series, and so reloads every style, even when the count is unchanged;
         * only the array is reused.
         */
        void refresh() {
            int seriesCount = model.getSeriesCount();
            if (series.length != seriesCount) {
                series = new Series[seriesCount];
            }

            for (int i = 0; i < seriesCount; i++) {
                series[i] = new Series(i);
            }
        }

        void draw(Canvas canvas, Paint paint) {
            // Clipping cuts geometry outside the viewport; restore removes the clip before the
            // scroll helper and frame draw.
            canvas.save();
            canvas.clipRect(model.viewport.screenRect);
            for (int i = 0; i < series.length; i++) {
                series[i].drawSegments(canvas, paint);
            }
            canvas.restore();
        }

        void updateSeries() {
            for (int i = 0; i < series.length; i++) {
                series[i].refreshSegments();
            }
        }
    }

    /**
     * One model series split into segments; its style is filled by model.onCustomDraw and passed
     * to each segment.
     */
    class Series {
        int index;
        Segment segments[];
        GraphStyle style;

        Series(int index) {
            this.index = index;
            segments = new Segment[0];
            style = new GraphStyle();
            loadStyle();
        }

        void refreshSegments() {
            int segmentCount = model.getSeriesPerGroup(index);
            // Segments are recreated only when the count changes, but every segment's geometry is
            // recomputed.
            if (segments.length != segmentCount) {
                segments = new Segment[segmentCount];
                for (int i = 0; i < segmentCount; i++) {
                    segments[i] = new Segment(i);
                }
            }

            for (int i = 0; i < segments.length; i++) {
                segments[i].updatePoints(index, style);
            }
        }

        void drawSegments(Canvas canvas, Paint paint) {
            for (int i = 0; i < segments.length; i++) {
                segments[i].drawPoints(canvas, paint, index, style);
            }
        }

        void loadStyle() {
            model.onCustomDraw(index, style, getContext());
        }
    }

    /**
     * Cached pixel geometry for one segment of a series: mapped points for dots and lines, a
     * closed path for filled areas, and rectangles for bars, chosen by the bit flags in
     * style.numTicks, with 8 selecting bars.
     */
    class Segment {
        int index;
        IntRange range;
        PointF points[];
        int pointCount;
        RectF rects[];
        Path path;

        public Segment(int index) {
            this.index = index;
            range = new IntRange(-1, -1);
            points = new PointF[0];
            pointCount = 0;
            rects = new RectF[0];
            path = new Path();
        }

        public void updatePoints(int aSeries, GraphStyle style) {
            int segPointCount = model.getGridCount(aSeries, index);
            // A segment with no points clears its geometry, while a -1 visible range keeps the
            // previous geometry.
            if (segPointCount <= 0) {
                pointCount = 0;
                points = new PointF[0];
                rects = new RectF[0];
                return;
            }

            model.computeVisibleX(aSeries, index, range);
            if (range.start == -1)
                return;

            pointCount = range.length();
            //points (1), line (2) or fill (4)
            if ((style.numTicks & 7) != 0) {
                // Fill needs two extra points to close the area along the plot bottom: 5 visible
                // points reserve 7.
                int reserve = pointCount + ((style.numTicks & 4) != 0 ? 2 : 0);
                if (points.length != reserve) {
                    points = new PointF[reserve];

                    for (int i = 0; i < reserve; i++) {
                        points[i] = new PointF();
                    }
                }

                for (int i = 0; i < pointCount; i++) {
                    PointF point = points[i];
                    model.mapPoint(aSeries, index, range.start + i, point);
                }

                if ((style.numTicks & 4) != 0) { //handle fill
                    //connect the last point down to the bottom of the plot and back to below the first point
                    PointF tail = points[pointCount];
                    tail.x = points[pointCount - 1].x;
                    tail.y = model.viewport.screenRect.bottom;

                    PointF head = points[pointCount + 1];
                    head.x = points[0].x;
                    head.y = model.viewport.screenRect.bottom;

                    // The path runs through the points in order, down to the bottom under the last
                    // point, across to under the first, and close() returns to the first point.
                    path.reset();
                    PointF p = points[0];
                    path.moveTo(p.x, p.y);
                    for (int i = 1; i < reserve; i++) {
                        p = points[i];
                        path.lineTo(p.x, p.y);
                    }
                    path.close();
                }
            } else if ((style.numTicks & 8) != 0) { //compute the bar rectangles
                if (rects.length != pointCount) {
                    rects = new RectF[pointCount];
                    for (int i = 0; i < pointCount; i++) {
                        rects[i] = new RectF();
                    }
                }

                for (int i = 0; i < pointCount; i++) {
                    model.computeBar(aSeries, index, range.start + i, model.getXGridCount(aSeries, index), style,
                                     rects[i]
                    );
                }
            }
        }

        /**
         * The point bit takes precedence; otherwise fill and line share a branch with fill painted
         * first so the line sits on top; bars are drawn only when none of those bits are set.
         */
        void drawPoints(Canvas canvas, Paint paint, int aSeries, GraphStyle style) {
            int segPointCount = model.getGridCount(aSeries, index);
            if (segPointCount <= 0)
                return; //don't draw anything
            if (range.start == -1)
                return;

            if ((style.numTicks & 1) != 0) { //handle points
                paint.setColor(style.pointColor);
                paint.setStyle(Paint.Style.FILL);

                for (int i = 0; i < pointCount; i++) {
                    PointF point = points[i];
                    canvas.drawCircle(point.x, point.y, style.pointRadius, paint);
                }
            }
            else if ((style.numTicks & 6) != 0) {
                //handle fill
                if ((style.numTicks & 4) != 0) {
                    // A non-negative textColor selects a vertical gradient from fillColor at
                    // canvas y 0 to textColor at the plot's height, clamped beyond; a negative one
                    // (any ARGB value with an alpha of 0x80 or more) takes the solid fillColor
                    // branch.
                    if (style.textColor >= 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setShader(new LinearGradient(0, 0, 0, model.viewport.screenRect.height(), style.fillColor,
                                                           style.textColor, Shader.TileMode.CLAMP
                        ));
                        canvas.drawPath(path, paint);
                        paint.setShader(null);
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(style.fillColor);
                        canvas.drawPath(path, paint);
                    }
                }

                //draw the line
                if ((style.numTicks & 2) != 0 && points.length > 0) {
                    int i;
                    PointF point = points[0];

                    paint.setColor(style.pointColor);
                    // A single point has no segment to stroke, so it is drawn as a dot.
                    if (pointCount == 1) {
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(point.x, point.y, style.pointRadius, paint);
                    } else {
                        paint.setStrokeWidth(style.strokeWidth);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStyle(Paint.Style.STROKE);
                        PointF point2 = point;
                        // Joins consecutive points with round-capped strokes.
                        for (i = 1; i < pointCount; i++) {
                            point = points[i];
                            canvas.drawLine(point2.x, point2.y, point.x, point.y, paint);
                            point2 = point;
                        }
                    }
                }
            }

            //handle bars
            else if ((style.numTicks & 8) != 0) {
                paint.setStyle(Paint.Style.FILL);

                // Without drawPoints every bar shares pointColor; with it, each bar takes
                // model.getSeriesColor for its own point index.
                if (!style.drawPoints) { //no fancyness is needed so just draw all of them now
                    paint.setColor(style.pointColor);
                    for (int i = 0; i < rects.length; i++) {
                        canvas.drawRect(rects[i], paint);
                    }
                } else { //fancyness is needed so do it individually with the appropriate color set
                    for (int i = 0; i < rects.length; i++) {
                        paint.setColor(model.getSeriesColor(aSeries, range.start + i));
                        canvas.drawRect(rects[i], paint);
                    }
                }
            }
        }

    }


    /**
     * X value labels and the x axis title: measureLabels sizes them, positionLabels centers them
     * on their ticks in the label strip, and drawTitleAndTicks paints both.
     */
    class XAxis {
        String title;
        IntRange range;
        Rect[] rects;
        Rect bounds;

        XAxis() {
            range = new IntRange(-1, -1);
            rects = new Rect[0];
            loadTitle();
            bounds = new Rect();
        }


        /**
         * Measures a fixed digit sample, so the strip height does not depend on which labels are
         * visible; it is 0 when the model has no x values.
         */
        float measureTitleHeight() {
            float height = 0;
            if (model.getXCount() > 0) {
                Rect sampleRect = new Rect();
                ParseUtils.measureTextBounds("0123456789", yLabelSize, typeface, sampleRect);
                //the height is the only thing that matters since this is a horizontal label
                height = sampleRect.height();
            }
            return height;
        }


        void drawTitleAndTicks(Canvas canvas, Paint paint) {

            paint.setColor(yLabelColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(yTitleSize);

            if (title != ""){
                paint.setTextAlign(Paint.Align.LEFT);
                // In mode 2 the canvas is rotated 270 degrees about the rectangle's bottom-left
                // corner, and the baseline is offset by the rectangle's width, which
                // layoutAxisLabels set to the text height.
                if (yTitleMode == 2){
                    canvas.save();
                    canvas.rotate(270,bounds.left,bounds.bottom);
                    canvas.drawText(title,bounds.left,bounds.bottom + bounds.width(),paint);
                    canvas.restore();
                }
                else{
                    canvas.drawText(title,bounds.left,bounds.bottom,paint);
                }
            }

            paint.setTextSize(yLabelSize);
            paint.setTextAlign(Paint.Align.CENTER);

            if (model.getXCount() > 0 && range.start != -1) {
                int length = range.length();

                String label = model.formatXValue(range.start);
                // The first label is dropped when series 0 is not visible and its text matches the
                // first y column's first label.
                boolean skipLastLabel = !model.isSeriesVisible(0) &&
                                         yAxis.labels.size() != 0 &&
                                        label.equals(yAxis.labels.get(0).getLabelText());

                if (!skipLastLabel) {
                    Rect labelRect = rects[0];
                    canvas.drawText(model.formatXValue(range.start), labelRect.exactCenterX(), labelRect.bottom, paint);
                }

                //draw the rest of the labels
                for (int i = 1; i < length; i++) {
                    Rect labelRect = rects[i];
                    canvas.drawText(model.formatXValue(range.start + i), labelRect.exactCenterX(), labelRect.bottom, paint);
                }
            }
        }


        /**
         * Uses the last label only, which layoutPlot treats as the one overhanging the right edge.
         */
        float getMaxLabelWidth() {
            float max = 0;
            if (rects.length > 0) {
                max = rects[rects.length - 1].width();
            }
            return max;
        }


        void measureLabels() {
            if (model.getXCount() <= 0) {
                rects = new Rect[0];
                return;
            }

            model.computeXRange(range);
            if (range.start == -1) {
                return;
            }

            int length = range.length();
            if (rects.length != length) {
                rects = new Rect[length];
                for (int i = 0; i < length; i++) {
                    rects[i] = new Rect();
                }
            }

            for (int i = 0; i < length; i++) {
                String label = model.formatXValue(range.start + i);
                // Measured at yLabelSize, the same size drawTitleAndTicks draws them at.
                ParseUtils.measureTextBounds(label, yLabelSize, typeface, rects[i]);
            }
        }

        void loadTitle() {
            title = model.getXAxisLabel();
        }


        void positionLabels() {
            if (model.getXCount() > 0 &&
                range.start != -1) {
                int length = range.length();

                float span = xAxisBounds.width();
                for (int i = 0; i < length; i++) {
                    Rect labelRect = rects[i];

                    // Centers each label on its tick and bottom-aligns it in the strip: left 40.5,
                    // fraction 0.5, span 300 and width 20 give ceil(190.5) - 10 = 181.
                    labelRect.offsetTo(
                            (int) Math.ceil(xAxisBounds.left + model.getViewportXFraction(range.start + i) * span) -
                            labelRect.width() / 2,
                            (int) Math.ceil(xAxisBounds.bottom - labelRect.height())
                    );

                }
            }
        }
    }

    /**
     * Y axis title plus one AxisTick column per y series; the columns stack outward from the plot
     * in list order.
     */
    class YAxis {
        String title;
        ArrayList<AxisTick> labels;
        Rect bounds;

        public YAxis() {
            labels = new ArrayList<AxisTick>();
            loadTitle();
            bounds = new Rect();
        }

        float getMaxLabelHeight() {
            float max = 0;
            for (int i = 0, len = labels.size(); i < len; i++) {
                float h = labels.get(i).getLabelHeight();
                if (max < h) {
                    max = h;
                }
            }
            return max;
        }


        void drawTitleAndLabels(Canvas canvas, Paint paint) {
            paint.setColor(titleColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(axisTitleSize);

            if (title != ""){
                paint.setTextAlign(Paint.Align.LEFT);
                // xTitleMode 1 draws the title horizontally; other modes rotate it as XAxis does.
                if (xTitleMode == 1){
                    canvas.drawText(title,bounds.left,bounds.bottom,paint);
                }
                else{
                    canvas.save();
                    canvas.rotate(270,bounds.left,bounds.bottom);
                    canvas.drawText(title,bounds.left,bounds.bottom + bounds.width(),paint);
                    canvas.restore();
                }
            }

            for (int i = 0, len = labels.size(); i < len; i++) {
                AxisTick label = labels.get(i);
                label.drawLabels(canvas, paint);
            }
        }


        /**
         * Counts only columns with style index 1 whose series is not visible, exactly the columns
         * positionLabels stacks leftward from the plot's left edge.
         */
        float getTotalLabelWidth() {
            float w = 0;
            for (int i = 0, len = labels.size(); i < len; i++) {
                if (!model.isSeriesVisible(i) &&
                    model.getStyleIndex(i) == 1
                ) {
                    w += labels.get(i).maxWidth + labelGap;
                }
            }
            return w;
        }

        /**
         * Columns are rebuilt only when the y series count changes; otherwise the existing ranges
         * and sizes are kept.
         */
        void refreshLabels() {
            int numY = model.getYSeriesCount();
            if (labels.size() == numY)
                return;

            labels.clear();

            for (int i = 0; i < numY; i++) {
                AxisTick label = new AxisTick(i);
                labels.add(label);
            }
        }

        void loadTitle() {
            title = model.getYAxisLabel();
        }

        /**
         * Both working rectangles restart at the plot, then each column places itself and moves
         * the edge it used, so later columns sit further out.
         */
        void updateBounds() {
            rightAxisBounds.set(model.viewport.screenRect);
            leftAxisBounds.set(model.viewport.screenRect);

            for (int i = 0, len = labels.size(); i < len; i++) {
                AxisTick label = labels.get(i);
                label.positionLabels();
            }
        }

        void layoutLabels() {
            for (int i = 0, len = labels.size(); i < len; i++) {
                labels.get(i).updateLabels();
            }
        }
    }

    /**
     * Labels for one y series: range holds the visible tick indices, rects their text bounds and
     * maxWidth the widest label.
     */
    class AxisTick {
        int index;
        IntRange range;
        Rect[] rects;
        float maxWidth;

        AxisTick(int index) {
            this.index = index;
            range = new IntRange(-1, -1);
            rects = new Rect[0];
            maxWidth = 0;
        }

        String getLabelText() {
            return range.start == -1 ? "" : model.formatYLabel(index, range.start);
        }

        /**
         * Visible series are left-aligned at their rectangles' left edge; others are right-aligned
         * at their right edge.
         */
        void drawLabels(Canvas canvas, Paint paint) {
            paint.setColor(titleColor);
            paint.setTextSize(titleSize);
            paint.setStyle(Paint.Style.FILL);
            if (model.getYCountAt(index) <= 0 || range.start == -1) {
                return;
            }

            Rect labelRect;
            int length = range.length();
            if (model.isSeriesVisible(index)) {
                paint.setTextAlign(Paint.Align.LEFT);
                for (int i = 0; i < length; i++) {
                    labelRect = rects[i];

                    canvas.drawText(model.formatYLabel(index, range.start + i),
                                    labelRect.left, labelRect.bottom, paint);
                }
            } else {
                paint.setTextAlign(Paint.Align.RIGHT);
                for (int i = 0; i < length; i++) {
                    labelRect = rects[i];
                    canvas.drawText(model.formatYLabel(index, range.start + i),
                                    labelRect.right, labelRect.bottom, paint);
                }
            }
        }


        /**
         * Like XAxis.getMaxLabelWidth, reads only the last label.
         */
        float getLabelHeight() {
            float max = 0;
            if (rects.length > 0) {
                max = rects[rects.length - 1].height();
            }
            return max;
        }


        /**
         * maxWidth only grows here; updateLabels resets it before each measure.
         */
        void measureLabels() {
            if (range.length() <= 0) {
                rects = new Rect[0];
                return;
            }

            int length = range.length();
            if (rects.length != length) {
                rects = new Rect[length];
                for (int i = 0; i < length; i++) {
                    rects[i] = new Rect();
                }
            }

            for (int i = 0; i < length; i++) {
                Rect labelRect = rects[i];
                String label = model.formatYLabel(index, range.start + i);
                ParseUtils.measureTextBounds(label, titleSize, typeface, labelRect);

                float w = labelRect.width();
                if (maxWidth < w) {
                    maxWidth = w;
                }
            }
        }

        /**
         * Four placements chosen by style index 1 and visibility; each leaves a gap of labelGap,
         * lays out the column and then moves the used edge by maxWidth so the next column clears
         * it.
         */
        void positionLabels() {
            if (model.getYCountAt(index) > 0 && range.start != -1) {
                int length = range.length();
                Rect labelRect;

                if (model.getStyleIndex(index) == 1) {
                    // Left-aligned labelGap inside rightAxisBounds.left, with each label's top
                    // labelGap below its tick's y.
                    if (model.isSeriesVisible(index)) {
                        float span = rightAxisBounds.height();

                        rightAxisBounds.left += labelGap;
                        for (int i = 0; i < length; i++) {
                            labelRect = rects[i];
                            labelRect.offsetTo(
                                    (int) Math.floor(rightAxisBounds.left),
                                    (int) Math.floor(
                                            rightAxisBounds.bottom - model.normalizeY(
                                                    index, range.start + i) * span +
                                            labelGap));
                        }

                        rightAxisBounds.left = rightAxisBounds.left + maxWidth;
                    } else {
                        // Right-aligned labelGap left of the outer left edge and vertically
                        // centered: bottom 200.5, fraction 0.25, span 160 and height 12 give
                        // floor(160.5) - 6 = 154.
                        float span = leftAxisBounds.height();

                        leftAxisBounds.left -= labelGap;
                        for (int i = 0; i < length; i++) {
                            labelRect = rects[i];
                            float labelMinX = leftAxisBounds.left - labelRect.width();
                            labelRect.offsetTo(
                                    (int) Math.floor(labelMinX),
                                    (int) Math.floor(
                                            leftAxisBounds.bottom - model.normalizeY(index, range.start + i) *
                                            span) -
                                    labelRect.height() / 2
                            );
                        }

                        leftAxisBounds.left = leftAxisBounds.left - maxWidth;
                    }
                } else {
                    // Right-aligned labelGap inside rightAxisBounds.right, tops labelGap below the
                    // tick; the right edge then moves inward.
                    if (model.isSeriesVisible(index)) {
                        float span = rightAxisBounds.height();

                        rightAxisBounds.right -= labelGap;
                        for (int i = 0; i < length; i++) {
                            labelRect = rects[i];
                            float labelMaxX = rightAxisBounds.right - labelRect.width();
                            labelRect.offsetTo(
                                    (int) Math.floor(labelMaxX),
                                    (int) Math.floor(
                                            rightAxisBounds.bottom - model.normalizeY(index, range.start + i) *
                                            span +
                                            labelGap)
                            );
                        }

                        rightAxisBounds.right = rightAxisBounds.right - maxWidth;
                    } else {
                        // Left-aligned labelGap after leftAxisBounds.right and centered on the
                        // tick; the right edge then moves outward.
                        float span = leftAxisBounds.height();

                        leftAxisBounds.right += labelGap;
                        for (int i = 0; i < length; i++) {
                            labelRect = rects[i];

                            labelRect.offsetTo(
                                    (int) Math.floor(leftAxisBounds.right),
                                    (int) Math.floor(
                                            leftAxisBounds.bottom - model.normalizeY(index, range.start + i) *
                                            span) -
                                    labelRect.height() / 2
                            );
                        }

                        leftAxisBounds.right += maxWidth;
                    }
                }
            }
        }

        /**
         * When the series has no y values or no visible range, the previous rectangles stay, while
         * maxWidth is still reset to 0.
         */
        void updateLabels() {
            maxWidth = 0;
            if (model.getYCountAt(index) > 0) {
                model.computeVisibleY(index, range);
                if (range.start != -1)
                    measureLabels();
            }
        }
    }
}
