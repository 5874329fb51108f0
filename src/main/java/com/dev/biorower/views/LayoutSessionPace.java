/*
 * Arranges exactly seven child views into fixed cells: a header cell spanning all three columns on
 * top and, under it, three columns that each stack a title cell over a value cell. onMeasure
 * derives every cell rectangle from the measure spec sizes, stores them in cellRects and measures
 * each child to exactly its cell. onLayout then places the children at those stored rectangles, so
 * it relies on a prior onMeasure with the same seven children. Spacing, padding and stroke
 * settings come from styled attributes read once in the constructor. With any other child count,
 * this class neither measures nor positions the children.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import com.dev.biorower.Styleables;

@SuppressWarnings("unused")
public class LayoutSessionPace extends ViewGroup {
    /**
     * Pixel gaps between neighbouring columns and between the header and the column row, both
     * rounded up from attribute dimensions; strokeColor is the ARGB colour given to the paint in
     * dispatchDraw.
     */
    protected int columnSpacing
            , rowSpacing, strokeColor;
    protected float strokeWidth;
    /**
     * Inset in pixels on each side of a column before its title and value cells are placed, and
     * above and below the cell block.
     */
    protected int cellPadding;
    /**
     * cellRects has one rectangle per child in child order (0 header, 1-2 column 0, 3-4 column 1,
     * 5-6 column 2); columnRects holds the three column bounds; both are overwritten in place by
     * each onMeasure.
     */
    protected Rect[] cellRects,columnRects;

    public LayoutSessionPace(Context context) {
        this(context, null);
    }

    public LayoutSessionPace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSessionPace(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initRects();
        // Reads the LayoutSessionRower attribute set by index: 4 column spacing, 5 row spacing, 3
        // cell padding, 1 stroke width, 0 stroke colour; the fallbacks are raw pixels because
        // getDimension returns its default unconverted.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.LayoutSessionRower);
        // Math.ceil turns a fractional dimension such as 5.25 px into 6, so all layout math stays
        // in whole pixels.
        columnSpacing = (int) Math.ceil(a.getDimension(4, 6));
        rowSpacing = (int) Math.ceil(a.getDimension(5, 6));
        cellPadding = (int) Math.ceil(a.getDimension(3, 0));
        int topbottomCellPadding = (int) Math.ceil(a.getDimension(2, 0));
        strokeWidth = a.getDimension(1, 1f);
        strokeColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }

    /**
     * Creates the Rect objects once; onMeasure mutates them in place, so a measure pass allocates
     * nothing.
     */
    private void initRects() {
        columnRects = new Rect[3];
        for (int ii = 0; ii < columnRects.length; ii++) {
            columnRects[ii] = new Rect();
        }
        cellRects = new Rect[7];
        for (int ii = 0; ii < cellRects.length; ii++) {
            cellRects[ii] = new Rect();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount == 7) {
            for (int ii = 0; ii < childCount; ii++) {
                View child = getChildAt(ii);
                Rect rect = cellRects[ii];
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int rowCount = 7;
        if (childCount == rowCount) {
            int columns = 3;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Subtracts columnSpacing once per column: width 300 and spacing 6 give columnWidth =
            // floor(282 / 3) = 94, horizontalSpace = 300 - (18 + 282) = 0, left = 0.
            int columnWidth = (int)Math.floor((width - columnSpacing * columns) / (1f * columns));
            int horizontalSpace = width - (columnSpacing * columns + (int) Math.ceil(columnWidth * columns));
            int left = horizontalSpace / 2;
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The header cell takes 3.2 units of height, the column row below it 1 unit
            float rowsos = 4.2f;
            // Height less one row gap is split into 4.2 units: height 420 and rowSpacing 6 give
            // building = floor(414 / 4.2) = 98, verticalSpace = 420 - 6 - ceil(411.6) = 2, top =
            // 1.
            int building = (int)Math.floor((height - rowSpacing) / rowsos);
            int verticalSpace = height - rowSpacing - (int) Math.ceil(building * rowsos);
            int top = verticalSpace / 2;
            int columnHeight = (int)Math.floor(building * 1f);
            // Inside a column the title takes 1 unit and the value 2.9 units
            float cellRows = 3.9f;
            // Column height less top and bottom padding is split into 3.9 units: columnHeight 98
            // with padding 0 gives cellBuilding = floor(98 / 3.9) = 25, and the leftover (98 -
            // ceil(97.5)) / 2 = 0 centres the cell block.
            int cellBuilding = (int)Math.floor((columnHeight - cellPadding * 2) / cellRows);
            int buildingCellTopBottomPadding = (columnHeight - ((int) Math.ceil(cellBuilding * cellRows) + cellPadding * 2)) / 2;
            // The factor 0 makes this gap zero for any cellBuilding, so each value cell starts
            // where its title cell ends.
            int titleValueSpacing = (int)Math.floor(cellBuilding * 0f);
            columnRects[0].left = left;
            columnRects[0].right = columnRects[0].left + (int)Math.floor(1.0f * columnWidth);
            // Columns sit at the bottom, inset by the same top margin: bottom = 420 - 1 = 419, top
            // = 419 - 98 = 321 in the example.
            columnRects[0].bottom = height - top;
            columnRects[0].top = columnRects[0].bottom - columnHeight;
            columnRects[1].left = columnRects[0].right + columnSpacing;
            columnRects[1].right = columnRects[1].left + (int)Math.floor(1.0f * columnWidth);
            columnRects[1].top = columnRects[0].top;
            columnRects[1].bottom = columnRects[0].bottom;
            columnRects[2].left = columnRects[1].right + columnSpacing;
            // The last column ends at width - left and takes the leftover pixels: in the example
            // the columns span 0-94, 100-194 and 200-300, so the last is 100 wide.
            columnRects[2].right = width - left;
            columnRects[2].top = columnRects[0].top;
            columnRects[2].bottom = columnRects[0].bottom;
            cellRects[0].left = columnRects[0].left;
            cellRects[0].right = columnRects[2].right;
            // The header fills from the top margin to one row gap above the columns, 1 to 315 in
            // the example, about 3.2 of the 98-pixel units.
            cellRects[0].top = top;
            cellRects[0].bottom = columnRects[1].top - rowSpacing;
            cellRects[1].left = cellRects[2].left = columnRects[0].left + cellPadding;
            cellRects[1].right = cellRects[2].right = columnRects[0].right - cellPadding;
            // In the example the title spans 321-346 and the value 346-418 (floor(25 * 2.9) = 72),
            // inside the column's 321-419.
            cellRects[1].top = columnRects[0].top + buildingCellTopBottomPadding + cellPadding;
            cellRects[1].bottom = cellRects[1].top + (int)Math.floor(cellBuilding * 1.0f);
            cellRects[2].top = cellRects[1].bottom + titleValueSpacing;
            cellRects[2].bottom = cellRects[2].top + (int)Math.floor(cellBuilding * 2.9f);
            /* Column 1 */
            cellRects[3].left = cellRects[4].left = columnRects[1].left + cellPadding;
            cellRects[3].right = cellRects[4].right = columnRects[1].right - cellPadding;
            // Columns 1 and 2 copy column 0's vertical bounds so all titles and all values line
            // up.
            cellRects[3].top = cellRects[1].top;
            cellRects[3].bottom = cellRects[1].bottom;
            cellRects[4].top = cellRects[2].top;
            cellRects[4].bottom = cellRects[2].bottom;
            /* Column 2 */
            cellRects[5].left = cellRects[6].left = columnRects[2].left + cellPadding;
            cellRects[5].right = cellRects[6].right = columnRects[2].right - cellPadding;
            cellRects[5].top = cellRects[1].top;
            cellRects[5].bottom = cellRects[1].bottom;
            cellRects[6].top = cellRects[2].top;
            cellRects[6].bottom = cellRects[2].bottom;
            // Each child gets EXACTLY its cell size; index ii must match the index onLayout uses
            // for the same child.
            for (int ii = 0; ii < childCount; ii++) {
                View child = getChildAt(ii);
                Rect rect = cellRects[ii];
                child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
            }
        }
        // Sets this group's own measured size from the spec sizes through View's default handling;
        // it runs even when the child count is not seven.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
