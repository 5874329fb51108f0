/*
 * Draws the left and right signal traces of a recalled session in one graph, with four coloured
 * captions. onCreateView binds a BalanceGraph3 model to the left and right tracker samples and the
 * session metrics; later code only asks that model to recompute, through redrawGraph. Event 38,
 * resets and refreshes redraw at once, while events 41, 33 and 34 are limited to one redraw per 50
 * ms by means of lastUpdateMs.
 */
package com.dev.biorower.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.calendar.BalanceGraph3;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.graph.GraphView;

public class RecallSignalsFragment3 extends SessionFragment2 {

    /* Controls */
    
    GraphView signalsGraph;
    /**
     * Indexed in step with paramViews: caption i belongs to panel i, 0 and 1 for the left side, 2
     * and 3 for the right.
     */
    TextView[] paramTexts;
    View[] paramViews;

    /* Models */
    
    BalanceGraph3 signalsModel;

    /* State */

    long lastUpdateMs;

    /* Mandatory constructor for instantiating the fragment */

    public RecallSignalsFragment3() {
        /* Required empty constructor */
    }
    public static RecallSignalsFragment3 newInstance() {
        return new RecallSignalsFragment3();
    }
    /* Graph display */
    
    public void setParam(
        int index,
        String captionStr,
        int color)
    {
        // index must be 0 to 3, the length of both arrays; if either view is missing, the whole
        // update is skipped. SRC_IN tints the panel's background with color while keeping its
        // shape.
        View panel = paramViews[index];
        TextView caption = paramTexts[index];

        if (panel != null && caption != null) {
            panel.getBackground().setColorFilter(
                color, PorterDuff.Mode.SRC_IN);

            caption.setText(captionStr);
        }
    }
    
    /* Event handler */
    
    @Override
    public void onSessionEvent(IntBitSet events, Object e) {
        super.onSessionEvent(events, e);
        if (events.containsAny(38))
        {
            redrawGraph();
        }
        // lastUpdateMs of 0, as set in onCreateView, means no redraw yet, so the first such event
        // always redraws. After that a redraw needs at least 50 ms since the last one: with
        // lastUpdateMs at 1000, an event at 1030 is dropped and one at 1060 redraws. Dropped
        // events are not queued, so the graph catches up only on a later event.
        if (events.containsAny(41, 33, 34))
        {
            /* Time elapsed since the last redraw */

            boolean update = lastUpdateMs == 0;

            if (!update) {
                // Milliseconds from the monotonic nanoTime clock, the same unit stored in
                // lastUpdateMs; a negative period skips the redraw.
                long period = (System.nanoTime() / 1000000L) - lastUpdateMs;

                /* Redraw at most once every 50 ms */
                if (period >= 0 && 50L <= period)
                {
                    ParseUtils.log("offset signals pkg " + signalsModel.data.syncOffset
                        + " | pkg cntL: " + activity.app.service.deviceListener.primarySignal.value
                        + " | pkg cntR: " + activity.app.service.deviceListener.secondarySignal.value
                        + " | pkg noL: " + activity.app.service.deviceListener.primarySignal.value
                        + " | pkg noR: " + activity.app.service.deviceListener.secondarySignal.value);

                    update = true;
                }
            }

            if (update) {
                redrawGraph();

                // Stored only after a redraw, so the 50 ms window counts from the last actual
                // redraw.
                lastUpdateMs = (System.nanoTime() / 1000000L);
            }
        }
    }

    @Override
    public void onReset() {
        redrawGraph();
    }

    @Override
    public void refresh() {
        super.refresh();
        redrawGraph();
    }
    
    /* Implementation */
    
    public void redrawGraph() {
        // Holds the device listener's monitor while the model recomputes, so no other block
        // synchronized on that object, such as the refresh of SessionRowerFragment2, runs at the
        // same time.
        synchronized (activity.app.service.deviceListener) {
                signalsModel.notifyScaleChanged();
        }
    }
    
    /* Fragment implementation */

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        /* Initialize state */

        lastUpdateMs = 0;
                
        /* Inflate the layout for this fragment */

        View v = inflater.inflate(R.layout.fragment_recall_signals, container, false);

        /* Find controls */
        
        signalsGraph = (GraphView) v.findViewById(R.id.gvSignals);
        paramViews = new View[] {
            (View) v.findViewById(R.id.vParam0),
            (View) v.findViewById(R.id.vParam1),
            (View) v.findViewById(R.id.vParam2),
            (View) v.findViewById(R.id.vParam3) };
        paramTexts = new TextView[] {
            (TextView) v.findViewById(R.id.tvParam0),
            (TextView) v.findViewById(R.id.tvParam1),
            (TextView) v.findViewById(R.id.tvParam2),
            (TextView) v.findViewById(R.id.tvParam3) };

        /* Set styles */

        signalsGraph.setTypeface(activity.typeface);
        paramTexts[0].setTypeface(activity.typeface);
        paramTexts[1].setTypeface(activity.typeface);
        paramTexts[2].setTypeface(activity.typeface);
        paramTexts[3].setTypeface(activity.typeface);

        /* Create the signals graph model */

        signalsGraph.minPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_inset_top_small);

        signalsModel = new BalanceGraph3();
        
        // Channel 0 takes the left samples and channel 1 the right; the model is attached to the
        // graph only once its sources are set.
        signalsModel.channels[0] = activity.app.service.deviceListener.session.leftTracker.samples;
        signalsModel.channels[1] = activity.app.service.deviceListener.session.rightTracker.samples;
        signalsModel.data = activity.app.service.deviceListener.session.sessionMetrics;
        
         signalsGraph.setModel(signalsModel);

        /* Set up signal parameters */
        
        ModuleManager modules = activity.app.service.syncManager;

        Module fAngleModule = ModuleManager.baseModules.baseModule1016;
        Module fPowerModule = ModuleManager.baseModules.baseModule1017;
        int leftColor = getResources().getColor(R.color.br_balance_left);
        int rightColor = getResources().getColor(R.color.br_balance_right);

        // Captions 0 and 2 come from string resources and 1 and 3 from module names; the first two
        // use the left balance colour, the last two the right.
        setParam(0, getResources().getString(R.string.ForceLN), leftColor);
        setParam(1, fAngleModule.getUpperName(), leftColor);
        setParam(2, getResources().getString(R.string.ForceRN), rightColor);
        setParam(3, fPowerModule.getUpperName(), rightColor);
        
        /* Refresh readouts */

        updateBottomMargin(v);

        // Runs last, once the model and captions are in place, and ends in redrawGraph.
        refresh();

        return v;
    }
}
