/*
 * Lists, for each custom view, the attribute ids it passes to obtainStyledAttributes, and the view
 * then reads each value from the returned TypedArray by its position in that list. Position is
 * therefore the contract: moving, inserting or removing an entry shifts every later index, so the
 * reading view must change in step, or it reads, say, graphFrameColor where it expects
 * graphBackgroundColor. graphReserved3 and graphReserved4 hold positions 3 and 4, so removing them
 * would shift every GraphView index from 5 on. One array can serve several views, as
 * LayoutSessionRower serves four session layouts and BoundedView the two bounded layouts, so those
 * views must agree on the indices. A new attribute goes after the last entry and gets the next
 * index comment, for example 36 in GraphView.
 */
package com.dev.biorower;

/**
 * Attribute sets of the custom views, used like R.styleable arrays: each view reads its set by
 * index, so entry i is the attribute the view reads at index i. The ids are declared in
 * res/values/attrs.xml in this same order, which makes every array ascending as
 * obtainStyledAttributes requires.
 */
public final class Styleables {

    /** Read by GraphView. */
    public static final int[] GraphView = {
            R.attr.graphFrameStyle, // 0
            R.attr.graphBackgroundColor, // 1
            R.attr.graphFrameColor, // 2
            R.attr.graphReserved3, // 3
            R.attr.graphReserved4, // 4
            R.attr.graphXLabelOffsetX, // 5
            R.attr.graphXLabelOffsetY, // 6
            R.attr.graphXLabelColor, // 7
            R.attr.graphXLabelSize, // 8
            R.attr.graphFrameWidth, // 9
            R.attr.graphMinPaddingBottom, // 10
            R.attr.graphMinPaddingLeft, // 11
            R.attr.graphMinPaddingRight, // 12
            R.attr.graphMinPaddingTop, // 13
            R.attr.graphGridVisible, // 14
            R.attr.graphGridDashOff, // 15
            R.attr.graphGridDashOn, // 16
            R.attr.graphGridDashMode, // 17
            R.attr.graphYLabelSide, // 18
            R.attr.graphLabelMargin, // 19
            R.attr.graphYTitleMode, // 20
            R.attr.graphYTitleSize, // 21
            R.attr.graphTitleSpacing, // 22
            R.attr.graphYLabelColor, // 23
            R.attr.graphYLabelSize, // 24
            R.attr.graphShowSecondaryGrid, // 25
            R.attr.graphSecondaryDashOff, // 26
            R.attr.graphSecondaryDashOn, // 27
            R.attr.graphSecondaryGridDashMode, // 28
            R.attr.graphXLabelSide, // 29
            R.attr.graphAxisTitleGap, // 30
            R.attr.graphXTitleMode, // 31
            R.attr.graphAxisTitleSize, // 32
            R.attr.graphLabelGap, // 33
            R.attr.graphTitleColor, // 34
            R.attr.graphTitleSize // 35
    };

    /** Read by PaceView. */
    public static final int[] PaceView = {
            R.attr.paceMarkerWidth, // 0
            R.attr.paceMarkerHeight, // 1
            R.attr.paceBaseColor, // 2
            R.attr.paceDashOff, // 3
            R.attr.paceDashOn, // 4
            R.attr.paceBaseStrokeWidth, // 5
            R.attr.paceMainStrokeWidth, // 6
            R.attr.paceTickColor, // 7
            R.attr.paceTickDashOff, // 8
            R.attr.paceTickDashOn, // 9
            R.attr.paceTickStrokeWidth, // 10
            R.attr.paceTickTextColor, // 11
            R.attr.paceTickMargin, // 12
            R.attr.paceTickTextSize, // 13
            R.attr.paceLabelColor, // 14
            R.attr.paceLabelPadding, // 15
            R.attr.paceLabelTextSize // 16
    };

    /** Read by PaceTargetView. */
    public static final int[] PaceTargetView = {
            R.attr.targetTrackColor, // 0
            R.attr.targetTrackLineWidth, // 1
            R.attr.targetMarkerSize, // 2
            R.attr.targetLineColor, // 3
            R.attr.targetTopLineColor, // 4
            R.attr.targetDashOff, // 5
            R.attr.targetDashOn, // 6
            R.attr.targetTopLineWidth, // 7
            R.attr.targetLineWidth, // 8
            R.attr.targetTrackWidth, // 9
            R.attr.targetHighlightDashOff, // 10
            R.attr.targetHighlightDashOn, // 11
            R.attr.targetHighlightStrokeWidth, // 12
            R.attr.targetIconPadding, // 13
            R.attr.targetMarkerColor, // 14
            R.attr.targetMarkerDashOff, // 15
            R.attr.targetMarkerDashOn, // 16
            R.attr.targetMarkerStrokeWidth, // 17
            R.attr.targetTextColor, // 18
            R.attr.targetTextGap, // 19
            R.attr.targetMarkerTextSize, // 20
            R.attr.targetLabelColor, // 21
            R.attr.targetLabelGap, // 22
            R.attr.targetLabelTextSize // 23
    };

    /** Read by CountdownView. */
    public static final int[] CountdownView = {
            R.attr.countdownProgressColor, // 0
            R.attr.countdownStrokeWidth, // 1
            R.attr.countdownTextColor, // 2
            R.attr.countdownTextOffset // 3
    };

    /** Read by LayoutSessionRower, LayoutSessionPace, LayoutSessionTop3Values and LayoutSessionTop4Values. */
    public static final int[] LayoutSessionRower = {
            R.attr.sessionStrokeColor, // 0
            R.attr.sessionStrokeWidth, // 1
            R.attr.sessionTopBottomCellPadding, // 2
            R.attr.sessionCellPadding, // 3
            R.attr.sessionColumnSpacing, // 4
            R.attr.sessionRowSpacing // 5
    };

    /** Read by LinearLayoutBounded and RelativeLayoutBounded. */
    public static final int[] BoundedView = {
            R.attr.boundedMaxHeight, // 0
            R.attr.boundedMaxWidth // 1
    };

    /** Read by EditTextWCaption. */
    public static final int[] EditTextWCaption = {
            R.attr.captionText, // 0
            R.attr.captionAlignX, // 1
            R.attr.captionOffsetY, // 2
            R.attr.captionAlignY // 3
    };

    /** Read by PreferenceProgressBar. */
    public static final int[] PreferenceProgressBar = {
            R.attr.prefButtonVisible, // 0
            R.attr.prefButtonDrawable, // 1
            R.attr.prefSummaryTruncated, // 2
            R.attr.prefProgressVisible // 3
    };

    /**
     * The private constructor keeps the class from being instantiated; it only carries the static
     * arrays, which views read as Styleables.GraphView and so on.
     */
    private Styleables() {
    }
}
