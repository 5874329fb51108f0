/*
 * Arranges exactly ten child views: two header cells sharing the top row and, under them, four
 * columns that each stack a title cell over a value cell. onMeasure computes column and cell
 * rectangles from the measure spec sizes, stores them in cellRects by child index and measures
 * each child exactly to its cell. onLayout places the children at those rectangles, so it depends
 * on the preceding onMeasure. Which of the first two children are visible decides how the header
 * row is split. Spacing, padding and stroke settings come from styled attributes read in the
 * constructor.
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
public class LayoutSessionRower extends ViewGroup {
    /**
     * Pixel gaps between columns and between the header row and the columns, rounded up;
     * strokeColor is the ARGB colour for the paint in dispatchDraw.
     */
    protected int columnSpacing
            , rowSpacing, strokeColor;
    protected float strokeWidth;
    protected int cellPadding;
    /**
     * cellRects index: 0 and 1 header cells, then title and value pairs 2-3, 4-5, 6-7, 8-9 for
     * columns 0 to 3; columnRects holds the four column bounds. Both are rewritten in place by
     * each onMeasure with ten children.
     */
    protected Rect[] cellRects,columnRects;

    public LayoutSessionRower(Context context) {
        this(context, null);
    }

    public LayoutSessionRower(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSessionRower(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initRects();
        // Attribute indices: 4 column spacing, 5 row spacing, 3 cell padding, 1 stroke width, 0
        // stroke colour; the fallbacks are raw pixel values.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.LayoutSessionRower);
        columnSpacing = (int) Math.ceil(a.getDimension(4, 6));
        rowSpacing = (int) Math.ceil(a.getDimension(5, 6));
        cellPadding = (int) Math.ceil(a.getDimension(3, 0));
        int topbottomCellPadding = (int) Math.ceil(a.getDimension(2, 0));
        strokeWidth = a.getDimension(1, 1f);
        strokeColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }

    /**
     * Allocated once so that onMeasure can mutate the rects instead of creating new ones per pass.
     */
    private void initRects() {
        columnRects = new Rect[4];
        for (int ii = 0; ii < columnRects.length; ii++) {
            columnRects[ii] = new Rect();
        }
        cellRects = new Rect[10];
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
        if (childCount == 10) {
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
        int rowCount = 10;
        if (childCount == rowCount) {
            int columns = 4;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Subtracts the three gaps between four columns: width 400 and spacing 6 give
            // columnWidth = floor(382 / 4) = 95, horizontalSpace = 400 - (18 + 380) = 2, left = 1.
            int columnWidth = (int)Math.floor((width - columnSpacing * (columns - 1)) / (1f * columns));
            int horizontalSpace = width - (columnSpacing * (columns - 1) + (int) Math.ceil(columnWidth * columns));
            int left = horizontalSpace / 2;
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The two header cells take 3.2 units of height, the column row below them 1 unit
            float rowsos = 4.2f;
            // Same 4.2-unit split as the header layout: height 420 and rowSpacing 6 give building
            // 98, verticalSpace 2 and top 1, so the columns span 321-419.
            int building = (int)Math.floor((height - rowSpacing) / rowsos);
            int verticalSpace = height - rowSpacing - (int) Math.ceil(building * rowsos);
            int top = verticalSpace / 2;
            int columnHeight = (int)Math.floor(building * 1f);
            // Inside a column the title takes 1.2 units and the value 2.7 units
            float cellRows = 3.9f;
            // cellBuilding 25 (padding 0) gives a title of floor(25 * 1.2) = 30 and a value of
            // floor(25 * 2.7) = 67 pixels, spanning 321-351 and 351-418.
            int cellBuilding = (int)Math.floor((columnHeight - cellPadding * 2) / cellRows);
            int buildingCellTopBottomPadding = (columnHeight - ((int) Math.ceil(cellBuilding * cellRows) + cellPadding * 2)) / 2;
            // Zero for any cellBuilding, so value cells start where title cells end.
            int titleValueSpacing = (int)Math.floor(cellBuilding * 0f);
            columnRects[0].left = left;
            columnRects[0].right = columnRects[0].left + (int)Math.floor(1.0f * columnWidth);
            columnRects[0].bottom = height - top;
            columnRects[0].top = columnRects[0].bottom - columnHeight;
            columnRects[1].left = columnRects[0].right + columnSpacing;
            columnRects[1].right = columnRects[1].left + (int)Math.floor(1.0f * columnWidth);
            columnRects[1].top = columnRects[0].top;
            columnRects[1].bottom = columnRects[0].bottom;
            columnRects[2].left = columnRects[1].right + columnSpacing;
            columnRects[2].right = columnRects[2].left + (int)Math.floor(1.0f * columnWidth);
            columnRects[2].top = columnRects[0].top;
            columnRects[2].bottom = columnRects[0].bottom;
            columnRects[3].left = columnRects[2].right + columnSpacing;
            // The last column ends at width - left and absorbs the rounding; in the example the
            // columns span 1-96, 102-197, 203-298 and 304-399.
            columnRects[3].right = width - left;
            columnRects[3].top = columnRects[0].top;
            columnRects[3].bottom = columnRects[0].bottom;

            // Visibility is read during measure, so the header is re-split on the next measure
            // pass after children 0 or 1 change visibility.
            boolean isWidth = getChildAt(0).getVisibility() == View.VISIBLE;
            boolean isDistance = getChildAt(1).getVisibility() == View.VISIBLE;
            // Each header cell gets half of the full width, not of the column span: width 400
            // makes cell 0 span 1-201 and cell 1 span 199-399.
            int widtDistChild = width / 2;

            // Both header cells share the row from the top margin down to one row gap above the
            // columns, whatever their visibility.
            cellRects[1].top = cellRects[0].top = top;
            cellRects[1].bottom = cellRects[0].bottom = columnRects[1].top - rowSpacing;
            if(isWidth && isDistance){
                cellRects[0].left = columnRects[0].left;
                cellRects[0].right = cellRects[0].left+widtDistChild;
                cellRects[1].right = columnRects[3].right;
                cellRects[1].left = cellRects[1].right-widtDistChild;

            }
            else if(!isWidth){
                // Only child 1 visible: it spans from column 0's left to column 3's right and
                // child 0 collapses to zero width at the left edge. If neither is visible, no
                // branch sets horizontal bounds, so both keep the values from the previous pass,
                // or 0 on the first.
                if(isDistance){
                    cellRects[1].left = columnRects[0].left;
                    cellRects[1].right = columnRects[3].right;
                    cellRects[0].left= cellRects[0].right = columnRects[0].left;
                }
            }else {
                // Only child 0 visible: it takes the full column span and child 1 becomes a
                // zero-width rect at the right edge.
                cellRects[0].left = columnRects[0].left;
                cellRects[0].right = columnRects[3].right;
                cellRects[1].left = cellRects[1].right = columnRects[3].right;
            }
            // Column 0 title and value cells, inset by cellPadding and vertically centred by
            // buildingCellTopBottomPadding.
            cellRects[2].left = cellRects[3].left = columnRects[0].left + cellPadding;
            cellRects[2].right = cellRects[3].right = columnRects[0].right - cellPadding;
            cellRects[2].top = columnRects[0].top + buildingCellTopBottomPadding + cellPadding;
            cellRects[2].bottom = cellRects[2].top + (int)Math.floor(cellBuilding * 1.2f);
            cellRects[3].top = cellRects[2].bottom + titleValueSpacing;
            cellRects[3].bottom = cellRects[3].top + (int)Math.floor(cellBuilding * 2.7f);
            /* Column 1 */
            cellRects[4].left = cellRects[5].left = columnRects[1].left + cellPadding;
            cellRects[4].right = cellRects[5].right = columnRects[1].right - cellPadding;
            // Columns 1 to 3 copy column 0's vertical bounds so all titles and values align.
            cellRects[4].top = cellRects[2].top;
            cellRects[4].bottom = cellRects[2].bottom;
            cellRects[5].top = cellRects[3].top;
            cellRects[5].bottom = cellRects[3].bottom;
            /* Column 2 */
            cellRects[6].left = cellRects[7].left = columnRects[2].left + cellPadding;
            cellRects[6].right = cellRects[7].right = columnRects[2].right - cellPadding;
            cellRects[6].top = cellRects[2].top;
            cellRects[6].bottom = cellRects[2].bottom;
            cellRects[7].top = cellRects[3].top;
            cellRects[7].bottom = cellRects[3].bottom;
            /* Column 3 */
            cellRects[8].left = cellRects[9].left = columnRects[3].left + cellPadding;
            cellRects[8].right = cellRects[9].right = columnRects[3].right - cellPadding;
            cellRects[8].top = cellRects[2].top;
            cellRects[8].bottom = cellRects[2].bottom;
            cellRects[9].top = cellRects[3].top;
            cellRects[9].bottom = cellRects[3].bottom;
            // A zero-width header rect measures its child with EXACTLY 0 width.
            for (int ii = 0; ii < childCount; ii++) {
                View child = getChildAt(ii);
                Rect rect = cellRects[ii];
                child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
            }
        }
        // Sets this group's own size from the spec sizes; this runs even when the child count is
        // not ten.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
