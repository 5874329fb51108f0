/*
 * Shows one sweep-oar force graph that can switch between a stroke curve (a ChannelGraph over the
 * session's left tracker) and a balance gauge. The gauge is a GaugeGraph filled from the
 * SingleSignal of the newest TrackPoint with a valid primary value. onCreateView restores the
 * saved mode, builds both models, binds the current one through updateLabels and draws through
 * refresh. Session events and the toggle tap then drive redraws through onSessionEvent and
 * updateGraphs, which calls onReset when no usable point is found.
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
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calendar.ChannelGraph;
import com.dev.biorower.app.calendar.GaugeGraph;
import com.dev.biorower.app.workout.SingleSignal;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.GraphView;

public class SingleBalanceFragment extends SessionFragment2
{
    GraphView graph;
    TextView xAxis;
    ImageView toggleIcon;

    ChannelGraph strokeSeries;

    GaugeGraph balanceSeries;

    /**
     * True shows the stroke curve and false the balance gauge; it shares the
     * session_balance_not_stroke key with DualBalanceFragment.
     */
    boolean strokeMode;
    /**
     * Millisecond stamp of the last throttled stroke redraw; 0 lets the first qualifying event
     * redraw at once.
     */
    long lastUpdateMillis;

    public static SingleBalanceFragment create()
    {
        return new SingleBalanceFragment();
    }

    @Override
    public void onSessionEvent(IntBitSet events, Object data) {
        // Stroke mode reacts to event 38 with a non-forced update and throttles redraws for events
        // 41, 33 and 34. Balance mode forces an update on events 38 or 126.
        super.onSessionEvent(events, data);

        if (strokeMode)
        {
            if (events.contains(38))
                updateGraphs(false);

            if (events.containsAny(41, 33, 34))
            {
                // redraw the stroke graph at most every 100 ms
                boolean refresh = lastUpdateMillis == 0;
                if (!refresh)
                {
                    // Example: with the last redraw at 2000 ms, a time of 2099 ms gives 99, so no
                    // redraw; 2100 ms gives 100, and the graph redraws.
                    long millis = System.nanoTime() / 1000000 - lastUpdateMillis;
                    refresh = 100 <= millis;
                }

                if (refresh)
                {
                    // Holds the deviceListener monitor that updateGraphs also takes when reading
                    // splitContext.
                    synchronized (activity.app.service.deviceListener)
                    {
                        if (refresh)
                            strokeSeries.notifyScaleChanged();
                    }
                    lastUpdateMillis = System.nanoTime() / 1000000;
                }
            }
        }
        else if (events.containsAny(38, 126))
            updateGraphs(true);
    }

    /**
     * Finds the newest valid TrackPoint by scanning splitContext from the end while the device is
     * locked. Any missing session, list or valid point sends control to onReset.
     */
    public void updateGraphs(boolean force)
    {
        DeviceController device = activity.app.service.deviceListener;
        if (device.session.currentSession != null)
        {
            TrackPoint point = null;
            synchronized (device)
            {
                if (device.session.currentSession != null && device.session.currentSession.splitContext != null && !device.session.currentSession.splitContext.isEmpty())
                    for (int i = device.session.currentSession.splitContext.size() - 1; 0 <= i; --i)
                    {
                        point = (TrackPoint) device.session.currentSession.splitContext.get(i);
                        if (point.isPrimaryValid())
                            break;
                    }
            }

            // A scan that finds nothing leaves point on the oldest, invalid entry, so validity is
            // tested again here.
            if (point != null && point.isPrimaryValid())
            {
                if (strokeMode)
                {
                    // The stroke curve reads the tracker itself, so only a forced call triggers a
                    // redraw here.
                    if (force)
                        strokeSeries.notifyScaleChanged();
                    return;
                }

                // The cast assumes a sweep session stores a SingleSignal; the offset is passed as
                // 0, unlike the scull page, which passes signal.offset.
                SingleSignal signal = (SingleSignal)point.signalData;
                balanceSeries.setData(signal.frc, signal.angle, 0);
                balanceSeries.notifyScaleChanged();
                return;
            }
        }

        onReset();
    }

    @Override
    public void onReset(){
        // Stroke mode only redraws; balance mode clears the gauge with null data and a zero
        // offset.
        if (strokeMode)
            strokeSeries.notifyScaleChanged();
        else
        {
            this.balanceSeries.setData(null, null, 0);
            this.balanceSeries.notifyScaleChanged();
        }
    }

    @Override
    public void refresh()
    {
        super.refresh();

        // The bottom margin is updated by super.refresh before the graph is redrawn with force
        // set.
        updateGraphs(true);
    }

    /**
     * Binds the model for the current mode and sets the axis title; balance mode prefixes the
     * force string.
     */
    public void updateLabels(){
        if (strokeMode)
        {
            graph.setModel(strokeSeries);
            xAxis.setText(activity.app.service.syncManager.baseModules.baseModule1018.getTitle());
        }
        else
        {
            graph.setModel(balanceSeries);
            xAxis.setText(getResources().getString(R.string.ForceN) + ", " + activity.app.service.syncManager.baseModules.baseModule1018.getTitle());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_recall_balance_biorower_sweep, container, false);
        // The mode comes from the same settings key the toggle writes.
        strokeMode = activity.app.service.settings.getBoolean2("session_balance_not_stroke", true);
        lastUpdateMillis = 0;

        toggleIcon = v.findViewById(R.id.ivToggle);
        toggleIcon.setImageResource(strokeMode? R.drawable.png_icon_graph_stroke: R.drawable.png_icon_graph_balance);

        LinearLayout lyToggle = v.findViewById(R.id.lyToggle);
        lyToggle.setVisibility(View.VISIBLE);
        lyToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The mode is flipped and saved, then the icon and labels change, and a forced
                // redraw follows only after the new model is bound.
                strokeMode = !strokeMode;
                activity.app.service.settings.putBoolean("session_balance_not_stroke", strokeMode);
                toggleIcon.setImageResource(strokeMode? R.drawable.png_icon_graph_stroke: R.drawable.png_icon_graph_balance);
                updateLabels();
                updateGraphs(true);
            }
        });

        graph = v.findViewById(R.id.gvGraph);
        xAxis = v.findViewById(R.id.tvXAxis);

        graph.setTypeface(activity.typeface);
        xAxis.setTypeface(activity.typeface);

        graph.minPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_inset_top_small);

        // Only the left tracker is plotted, with no upperSeries. The first argument follows
        // AppUtils.DeviceModeConfig.deviceSideLeftNotRight.
        strokeSeries = new ChannelGraph(AppUtils.DeviceModeConfig.deviceSideLeftNotRight, "", getResources().getString(R.string.ForceN));
        strokeSeries.series = activity.app.service.deviceListener.session.leftTracker;

        // The gauge index follows the device side: 0 when deviceSideLeftNotRight is true, 1
        // otherwise.
        balanceSeries = new GaugeGraph(AppUtils.DeviceModeConfig.deviceSideLeftNotRight? 0: 1, "");

        // The models must exist before binding and drawing. v is passed because getView() is still
        // null here, so the margin update inside refresh does nothing.
        updateLabels();
        updateBottomMargin(v);
        refresh();

        return v;
    }

}
