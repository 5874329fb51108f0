/*
 * Arranges exactly six child views into three columns, each stacking a title cell over a value
 * cell over the full height, then draws a horizontal stroke along the bottom edge. onMeasure
 * computes the column and cell rectangles from the measure spec sizes and measures each child
 * exactly to its cell; onLayout places the children at the stored rectangles. Touch handling
 * hit-tests the column rectangles from the last measure: a press records the column, and the
 * release hands that column's value view to itemClickListener. Spacing, padding and stroke
 * settings come from styled attributes read in the constructor.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dev.biorower.Styleables;

@SuppressWarnings("unused")
public class LayoutSessionTop3Values extends ViewGroup {
    /**
     * Pixel gap between columns and the ARGB colour of the bottom line.
     */
    protected int columnSpacing
             , strokeColor;
    protected float strokeWidth;
    /**
     * Padding on each side of a column and above and below the cell block; defaults to 6 pixels
     * here.
     */
    protected int cellPadding;
    /**
     * cellRects index: 0-1, 2-3, 4-5 are title and value of columns 0 to 2; columnRects has four
     * entries but onMeasure fills only the first three, leaving the fourth an empty Rect.
     */
    protected Rect[] cellRects,columnRects;

    public LayoutSessionTop3Values(Context context) {
        this(context, null);
    }

    public LayoutSessionTop3Values(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSessionTop3Values(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initRects();
        // Same attribute indices as the sibling layouts except that row spacing is not read; cell
        // padding falls back to 6 pixels instead of 0.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.LayoutSessionRower);
        columnSpacing = (int) Math.ceil(a.getDimension(4, 6));
        cellPadding = (int) Math.ceil(a.getDimension(3, 6));
        int topbottomCellPadding = (int) Math.ceil(a.getDimension(2, 0));
        strokeWidth = a.getDimension(1, 1f);
        strokeColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }

    /**
     * Created once and mutated in place by onMeasure.
     */
    private void initRects() {
        columnRects = new Rect[4];
        for (int ii = 0; ii < columnRects.length; ii++) {
            columnRects[ii] = new Rect();
        }
        cellRects = new Rect[6];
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
        // Drawn after super.dispatchDraw, so the line lies over the children.
        if (columnRects.length > 1) {
            int right = getWidth();
            // Column bottom equals the view height, so y = height - 0.5; a 1-pixel stroke centred
            // there fills exactly the last pixel row instead of being half clipped.
            float y = columnRects[0].bottom - 0.5f;

            // Spans the whole view width, including the side margins outside the columns.
            canvas.drawLine(0, y, right, y, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
        int childCount = getChildCount();
        int defualtChildCount=6;
        if (childCount == defualtChildCount) {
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
        int rowCount = 6;
        if (childCount == rowCount) {
            int columns = 3;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 300 and spacing 6 give columnWidth = floor(288 / 3) = 96, horizontalSpace =
            // 300 - (12 + 288) = 0, so the columns span 0-96, 102-198 and 204-300.
            int columnWidth = (int)Math.floor((width - columnSpacing * (columns - 1)) / (1f * columns));
            int horizontalSpace = width - (columnSpacing * (columns - 1) + (int) Math.ceil(columnWidth * columns));
            int left = horizontalSpace / 2 ;
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Inside a column the title takes 1.2 units and the value 2.7 units
            float rowsos = 3.9f;
            // Height less top and bottom padding is split into 3.9 units: height 120 and padding 6
            // give building = floor(108 / 3.9) = 27, verticalSpace = 120 - (12 + ceil(105.3)) = 2,
            // top = 1.
            int building = (int)Math.floor((height - cellPadding *2) / rowsos);
            int titleValueSpacing = (int)Math.floor(building * 0f);
            int verticalSpace = height - (cellPadding * 2 + (int) Math.ceil(building * rowsos)) ;
            int top = verticalSpace / 2 ;
            columnRects[0].left = left;
            columnRects[0].right = columnRects[0].left + (int)Math.floor(1.0f * columnWidth);
            // Columns span the full height, so their rects are also the touch targets down to the
            // bottom edge.
            columnRects[0].top = 0;
            columnRects[0].bottom = columnRects[0].top + height;
            columnRects[1].left = columnRects[0].right + columnSpacing;
            columnRects[1].right = columnRects[1].left + (int)Math.floor(1.0f * columnWidth);
            columnRects[1].top = columnRects[0].top;
            columnRects[1].bottom = columnRects[0].bottom;
            columnRects[2].left = columnRects[1].right + columnSpacing;
            columnRects[2].right = width - left;
            columnRects[2].top = columnRects[0].top;
            columnRects[2].bottom = columnRects[0].bottom;

            cellRects[0].left = cellRects[1].left = columnRects[0].left + cellPadding;
            cellRects[0].right = cellRects[1].right = columnRects[0].right - cellPadding;
            // In the example the title spans 7 to 7 + floor(32.4) = 39 and the value 39 to 39 +
            // floor(72.9) = 111.
            cellRects[0].top = columnRects[0].top + top + cellPadding;
            cellRects[0].bottom = cellRects[0].top + (int)Math.floor(building * 1.2f);
            cellRects[1].top = cellRects[0].bottom + titleValueSpacing;
            cellRects[1].bottom = cellRects[1].top + (int)Math.floor(building * 2.7f);

            // Columns 1 and 2 copy column 0's vertical bounds so titles and values align.
            cellRects[2].left = cellRects[3].left = columnRects[1].left + cellPadding;
            cellRects[2].right = cellRects[3].right = columnRects[1].right - cellPadding;
            cellRects[2].top = cellRects[0].top;
            cellRects[2].bottom = cellRects[0].bottom;
            cellRects[3].top = cellRects[1].top;
            cellRects[3].bottom = cellRects[1].bottom;

            cellRects[4].left = cellRects[5].left = columnRects[2].left + cellPadding;
            cellRects[4].right = cellRects[5].right = columnRects[2].right - cellPadding;
            cellRects[4].top = cellRects[0].top;
            cellRects[4].bottom = cellRects[0].bottom;
            cellRects[5].top = cellRects[1].top;
            cellRects[5].bottom = cellRects[1].bottom;
            // Each child gets EXACTLY its cell size, in the same index order that onLayout uses.
            for (int ii = 0; ii < childCount; ii++) {
                View child = getChildAt(ii);
                Rect rect = cellRects[ii];
                child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
            }
        }
        // Sets this group's own size from the spec sizes; this runs even when the child count is
        // not six.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * -1 means no column is pressed; otherwise it holds the column index hit by the last
     * ACTION_DOWN.
     */
    protected int pressedIndex = -1;
    /**
     * Null disables hit testing; the single listener receives the value child view, not this
     * group.
     */
    public OnClickListener itemClickListener = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (itemClickListener != null) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Cleared on each press, so a press outside every column cancels an earlier
                    // one.
                    pressedIndex = -1;
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    // An empty Rect never contains a point, so the unfilled fourth column cannot
                    // match and pressedIndex stays in 0 to 2; touches in the gaps between columns
                    // miss.
                    for (int ii = 0, len = columnRects.length; ii < len; ii++) {
                        if (columnRects[ii].contains(x, y)) {
                            pressedIndex = ii;
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Fires on release wherever the finger lifts, as long as the press landed in a
                    // column; columns 0, 1, 2 map to children 1, 3, 5.
                    if (pressedIndex != -1) {
                        // The value view of the pressed column receives the click
                        View child = getChildAt(pressedIndex * 2 + 1);
                        itemClickListener.onClick(child);
                        pressedIndex = -1;
                    }
                    break;
                }
            }
        }

        return true;
    }
}
