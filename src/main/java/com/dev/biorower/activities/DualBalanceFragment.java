/*
 * Shows left and right scull force data in two side-by-side graphs that can switch between stroke
 * curves and balance gauges. Stroke curves are ChannelGraph models that read the session's left
 * and right trackers. Balance gauges are GaugeGraph models filled from the DualSignal of the
 * newest TrackPoint with a valid primary value. onCreateView restores the saved mode, builds both
 * model pairs, binds the pair for that mode through updateLabels and draws it through refresh.
 * After that, session events and the toggle tap drive redraws through onSessionEvent and
 * updateGraphs, which falls back to onReset when no usable point exists.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.app.calendar.ChannelGraph;
import com.dev.biorower.app.calendar.GaugeGraph;
import com.dev.biorower.app.workout.DualSignal;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.GraphView;

public class DualBalanceFragment extends SessionFragment2
{
    GraphView leftGraph;
    GraphView rightGraph;
    TextView xAxisLeft;
    TextView xAxisRight;
    ImageView toggleIcon;

    /**
     * Each stroke graph plots its own side as series and the opposite side as upperSeries; the
     * pairing is set in onCreateView.
     */
    ChannelGraph strokeLeft;
    ChannelGraph strokeRight;

    GaugeGraph balanceLeft;
    GaugeGraph balanceRight;

    /**
     * True shows stroke curves, false shows balance gauges; it is saved under
     * session_balance_not_stroke on every toggle.
     */
    boolean strokeMode;
    /**
     * Millisecond time, taken from System.nanoTime, of the last throttled stroke redraw; 0 means
     * none yet, so the first qualifying event redraws at once.
     */
    long lastUpdateMillis;

    public static DualBalanceFragment create()
    {
        return new DualBalanceFragment();
    }

    @Override
    public void onSessionEvent(IntBitSet events, Object data) {
        super.onSessionEvent(events, data);

        if (strokeMode)
        {
            if (events.contains(38))
                updateGraphs(false);

            if (events.containsAny(41, 33, 34))
            {
                // redraw the stroke graphs at most every 100 ms
                boolean refresh = lastUpdateMillis == 0;
                if (!refresh)
                {
                    // Example: a last redraw at 5000 ms and a current time of 5080 give 80 ms, so
                    // no redraw happens; at 5120 the gap is 120 ms and both graphs redraw.
                    long millis = System.nanoTime() / 1000000 - lastUpdateMillis;
                    refresh = 100 <= millis;
                }

                if (refresh)
                {
                    // Takes the same deviceListener monitor that updateGraphs holds while reading
                    // splitContext, so the stroke models are notified while that lock is held.
                    synchronized (activity.app.service.deviceListener)
                    {
                        if (refresh)
                        {
                            strokeLeft.notifyScaleChanged();
                            strokeRight.notifyScaleChanged();
                        }
                    }
                    // The stamp is taken after the redraw, so the next 100 ms window counts from
                    // when this redraw finished.
                    lastUpdateMillis = System.nanoTime() / 1000000;
                }
            }
        }
        else if (events.containsAny(38, 126))
            updateGraphs(true);
    }

    /**
     * Scans splitContext backwards under the device lock for the newest point whose primary value
     * is valid. With no session, a null or empty list, or no valid point, control reaches onReset
     * instead.
     */
    public void updateGraphs(boolean force)
    {
        DeviceController device = activity.app.service.deviceListener;
        if (device.session.currentSession != null)
        {
            TrackPoint point = null;
            synchronized (device)
            {
                // currentSession is checked again inside the lock because the first check ran
                // before the lock was held.
                if (device.session.currentSession != null && device.session.currentSession.splitContext != null && !device.session.currentSession.splitContext.isEmpty())
                    for (int i = device.session.currentSession.splitContext.size() - 1; 0 <= i; --i)
                    {
                        point = (TrackPoint) device.session.currentSession.splitContext.get(i);
                        if (point.isPrimaryValid())
                            break;
                    }
            }

            // If the scan ends without a break, point holds the oldest entry, which failed
            // isPrimaryValid, so validity is checked again here.
            if (point != null && point.isPrimaryValid())
            {
                // Stroke curves read the trackers directly, so this branch only redraws and does
                // so only when forced; a non-forced call in stroke mode changes nothing.
                if (strokeMode)
                {
                    if (force)
                    {
                        strokeLeft.notifyScaleChanged();
                        strokeRight.notifyScaleChanged();
                    }
                    return;
                }

                // The cast assumes a scull session stores a DualSignal in signalData.
                DualSignal signal = (DualSignal)point.signalData;
                balanceLeft.setData(signal.frcLeft, signal.angleLeft, signal.offset);
                balanceRight.setData(signal.frcRight, signal.angleRight, signal.offset);

                // Both gauges take the larger top so they share one scale; for example, tops of
                // 300 and 450 both become 450.
                if (balanceLeft.top != balanceRight.top)
                    if (balanceLeft.top < balanceRight.top)
                        balanceLeft.setTop(balanceRight.top);
                    else
                        balanceRight.setTop(balanceLeft.top);

                this.balanceLeft.notifyScaleChanged();
                this.balanceRight.notifyScaleChanged();
                return;
            }
        }

        onReset();
    }

    @Override
    public void onReset(){
        // Stroke mode has no per-point data to clear, so it only redraws. Balance mode empties
        // both gauges with null force and angle and an offset of 0.
        if (strokeMode)
        {
            strokeLeft.notifyScaleChanged();
            strokeRight.notifyScaleChanged();
        }
        else
        {
            this.balanceLeft.setData(null, null, 0);
            this.balanceRight.setData(null, null, 0);
            this.balanceLeft.notifyScaleChanged();
            this.balanceRight.notifyScaleChanged();
        }
    }

    @Override
    public void refresh()
    {
        super.refresh();

        // super.refresh updates the bottom margin first, then the graphs are redrawn with force
        // set.
        updateGraphs(true);
    }

    /**
     * Swaps which model pair the two GraphViews display. Balance-mode axis labels prefix the left
     * or right force string to the module title.
     */
    public void updateLabels(){
        if (strokeMode)
        {
            leftGraph.setModel(strokeLeft);
            rightGraph.setModel(strokeRight);
            xAxisLeft.setText(activity.app.service.syncManager.baseModules.baseModule1016.getTitle());
            xAxisRight.setText(activity.app.service.syncManager.baseModules.baseModule1017.getTitle());
        }
        else
        {
            leftGraph.setModel(balanceLeft);
            rightGraph.setModel(balanceRight);
            xAxisLeft.setText(getResources().getString(R.string.ForceLN) + ", " + activity.app.service.syncManager.baseModules.baseModule1016.getTitle());
            xAxisRight.setText(getResources().getString(R.string.ForceRN) + ", " + activity.app.service.syncManager.baseModules.baseModule1017.getTitle());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_recall_balance_biorower_scull, container, false);
        // Reads the same settings key that the toggle writes, so the chosen mode survives the view
        // being recreated.
        strokeMode = activity.app.service.settings.getBoolean2("session_balance_not_stroke", true);
        lastUpdateMillis = 0;

        toggleIcon = v.findViewById(R.id.ivToggle);
        toggleIcon.setImageResource(strokeMode? R.drawable.png_icon_graph_stroke: R.drawable.png_icon_graph_balance);

        LinearLayout lyToggle = v.findViewById(R.id.lyToggle);
        lyToggle.setVisibility(View.VISIBLE);
        lyToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The order matters: flip and save the mode, update the icon, rebind the models in
                // updateLabels, then force a redraw of the newly bound pair.
                strokeMode = !strokeMode;
                activity.app.service.settings.putBoolean("session_balance_not_stroke", strokeMode);
                toggleIcon.setImageResource(strokeMode? R.drawable.png_icon_graph_stroke: R.drawable.png_icon_graph_balance);
                updateLabels();
                updateGraphs(true);
            }
        });

        leftGraph = v.findViewById(R.id.gvGraphL);
        rightGraph = v.findViewById(R.id.gvGraphR);
        xAxisLeft = v.findViewById(R.id.tvXAxisL);
        xAxisRight = v.findViewById(R.id.tvXAxisR);

        leftGraph.setTypeface(activity.typeface);
        rightGraph.setTypeface(activity.typeface);
        xAxisLeft.setTypeface(activity.typeface);
        xAxisRight.setTypeface(activity.typeface);

        leftGraph.minPaddingTop = rightGraph.minPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_inset_top_small);

        strokeLeft = new ChannelGraph(true, "", getResources().getString(R.string.ForceLN));
        strokeRight = new ChannelGraph(false, "", getResources().getString(R.string.ForceRN));

        // The left graph plots left over right and the right graph plots right over left, so each
        // curve is shown against the other side.
        strokeLeft.series = activity.app.service.deviceListener.session.leftTracker;
        strokeLeft.upperSeries = activity.app.service.deviceListener.session.rightTracker;

        strokeRight.series = activity.app.service.deviceListener.session.rightTracker;
        strokeRight.upperSeries = activity.app.service.deviceListener.session.leftTracker;

        // Index 0 is used for the left gauge and 1 for the right, the same choice
        // SingleBalanceFragment makes by device side.
        balanceLeft = new GaugeGraph(0, "");
        balanceRight = new GaugeGraph(1, "");

        // The models must exist before updateLabels binds them and refresh draws them. v is passed
        // to updateBottomMargin explicitly because getView() still returns null inside
        // onCreateView, so the null-root path in refresh returns early.
        updateLabels();
        updateBottomMargin(v);
        refresh();

        return v;
    }

}
