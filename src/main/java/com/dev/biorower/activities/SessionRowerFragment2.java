/*
 * Shows live rowing readouts for one side of the device: a VU meter plus power and angle with
 * their averages, and shared fields filled from speed, pace500, pace2k and distance. onCreateView
 * picks the side from AppUtils.DeviceModeConfig, hides the other side's layout and binds the
 * chosen side's views to the L-named fields. refresh takes a snapshot of the current split under
 * the device listener's lock, finds the newest stroke with a valid primary reading and writes it
 * to the views. Without a session, usable split or valid stroke it falls back to onReset, which
 * shows zero for every value.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.VUMeterVBiorower;

public class SessionRowerFragment2 extends SessionFragment2 {

    /**
     * Bound to either the left or the right meter in onCreateView, depending on the configured
     * side.
     */
    VUMeterVBiorower vuMeter;

    /**
     * The L suffix is kept on both sides: on a right-side device these fields hold the R views.
     */
    TextView headerPowerL;
    TextView headerPowerAvgL;
    TextView headerAngleL;
    TextView headerAngleAvgL;
    TextView valuePowerL;
    TextView valuePowerAvgL;
    TextView valueAngleL;
    TextView valueAngleAvgL;

    TextView headerPower;
    TextView headerPace;
    TextView headerPowBal;
    TextView headerDistance;

    /**
     * refresh fills valuePower, valuePace and valuePowBal from the track point's speed, pace500
     * and pace2k.
     */
    TextView valuePower;
    TextView valuePace;
    TextView valuePowBal;
    TextView valueDistance;



    /* Mandatory constructor for instantiating the fragment */

    public SessionRowerFragment2() {
        /* Required empty constructor */
    }
    public static SessionRowerFragment2 newInstance() {

        return new SessionRowerFragment2();
    }
    /* Event handler */

    @Override
    public void onSessionEvent(IntBitSet events, Object e) {
        super.onSessionEvent(events, e);
        // Refreshes on events 38 and 126 with no throttling, after the base class has handled the
        // event.
        if (events.containsAny(38, 126)) {
            refresh();
        }
    }

    @Override
    public void onReset() {
        // Resets the meter, then sets all four of its values to zero. Each text is zero formatted
        // by the same module refresh uses for that view, so units and layout match the live
        // values.
        vuMeter.reset();
        vuMeter.setValues(0.0F, 0.0F, 0.0F, 0.0F);
        valuePowerL.setText(ModuleManager.baseModules.baseModule1014.formatValue(0.0));
        valuePowerAvgL.setText(ModuleManager.extendedModules.extModule2028.formatValue(0.0));
        valueAngleL.setText(ModuleManager.baseModules.baseModule1018.formatValue(0.0));
        valueAngleAvgL.setText(ModuleManager.extendedModules.extModule2036.formatValue(0.0));

        valuePower.setText(ModuleManager.baseModules.baseModule1002.formatValue(0.0));
        valuePace.setText(ModuleManager.baseModules.baseModule1003.formatValue(0.0));
        valuePowBal.setText(ModuleManager.baseModules.baseModule1004.formatValue(0.0));
        valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(0.0));
    }

    @Override
    public void refresh() {
        super.refresh();

        /* Check state validity */

        DeviceController c = activity.app.service.deviceListener;

        // Checked outside the lock as an early exit; the block below reads the session again under
        // the lock, so every value used comes from one locked read.
        if (c.session.currentSession != null)
        {
            TrackPoint p = null;
            WorkoutStats s = null;
            float sessionAngleAvg = 0.0F;
            float sessionPowerAvg = 0.0F;

            // Only references and two floats are taken while holding the lock; all view updates
            // happen after it is released, which keeps the lock short.
            synchronized(c) {
                if (activity.app.service.deviceListener.session.currentSession != null && activity.app.service.deviceListener.session.currentSession.currentSplit != null
                    && !activity.app.service.deviceListener.session.currentSession.currentSplit.isDegenerate())
                {
                    s = activity.app.service.deviceListener.session.currentSession.currentSplit.summary;
                    // The meter's averages come from the whole session's summary, while the text
                    // averages below use the current split's summary s.
                    sessionAngleAvg = activity.app.service.deviceListener.session.currentSession.summary.getField(2036);
                    sessionPowerAvg = activity.app.service.deviceListener.session.currentSession.summary.getField(2028);

                    /* Retrieve the latest valid track point */

                    for (int i = activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.size() - 1; i >= 0; --i) {
                        // Walks back from the last stroke and keeps the first with a valid primary
                        // reading: for strokes A valid, B invalid, C invalid it checks C, then B,
                        // and picks A. With no valid stroke p stays null and onReset runs.
                        TrackPoint tp = (TrackPoint) activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.get(i);

                        if (tp.isPrimaryValid()) {
                            p = tp;
                            break;
                        }
                    }
                }
            }
            // p is only set in the same locked block that assigns s, so s is null here only if the
            // split summary itself is null; then the averages and distance show zero while the
            // instantaneous values still show.
            if (p != null && p.isPrimaryValid()) {
                vuMeter.setValues(p.angle, sessionAngleAvg,
                    p.power, sessionPowerAvg);

                valuePowerL.setText(ModuleManager.baseModules.baseModule1014.formatValue(p.power));
                valueAngleL.setText(ModuleManager.baseModules.baseModule1018.formatValue(p.angle));

                valuePower.setText(ModuleManager.baseModules.baseModule1002.formatValue(p.speed));
                valuePace.setText(ModuleManager.baseModules.baseModule1003.formatValue(p.pace500));
                valuePowBal.setText(ModuleManager.baseModules.baseModule1004.formatValue(p.pace2k));

                if (s != null) {
                    valuePowerAvgL.setText(ModuleManager.extendedModules.extModule2028.formatValue(s.getField(2028)));
                    valueAngleAvgL.setText(ModuleManager.extendedModules.extModule2036.formatValue(s.getField(2036)));

                    valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(s.distance));
                }
                else {
                    valuePowerAvgL.setText(ModuleManager.extendedModules.extModule2028.formatValue(0.0));
                    valueAngleAvgL.setText(ModuleManager.extendedModules.extModule2036.formatValue(0.0));

                    valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(0.0));
                }
            }
            else {
                // Reached when the split was missing or degenerate, or when no stroke had a valid
                // primary reading.
                onReset();
            }
        }
        else {
            onReset();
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

        /* Inflate the layout for this fragment */

        View v = inflater.inflate(R.layout.fragment_session_rower, container, false);

        /* Find controls */

        if (AppUtils.DeviceModeConfig.deviceSideLeftNotRight) {
            // The side is fixed at view creation: the unused side's layout is GONE and the shared
            // field names are bound to the shown side's views.
            v.findViewById(R.id.lyRight).setVisibility(View.GONE);

            vuMeter = (VUMeterVBiorower) v.findViewById(R.id.vuL);

            headerPowerL = (TextView) v.findViewById(R.id.tvHeaderPowerL);
            headerPowerAvgL = (TextView) v.findViewById(R.id.tvHeaderPowerAvgL);
            headerAngleL = (TextView) v.findViewById(R.id.tvHeaderAngleL);
            headerAngleAvgL = (TextView) v.findViewById(R.id.tvHeaderAngleAvgL);
            valuePowerL = (TextView) v.findViewById(R.id.tvValuePowerL);
            valuePowerAvgL = (TextView) v.findViewById(R.id.tvValuePowerAvgL);
            valueAngleL = (TextView) v.findViewById(R.id.tvValueAngleL);
            valueAngleAvgL = (TextView) v.findViewById(R.id.tvValueAngleAvgL);
        }
        else {
            v.findViewById(R.id.lyLeft).setVisibility(View.GONE);

            vuMeter = (VUMeterVBiorower) v.findViewById(R.id.vuR);

            headerPowerL = (TextView) v.findViewById(R.id.tvHeaderPowerR);
            headerPowerAvgL = (TextView) v.findViewById(R.id.tvHeaderPowerAvgR);
            headerAngleL = (TextView) v.findViewById(R.id.tvHeaderAngleR);
            headerAngleAvgL = (TextView) v.findViewById(R.id.tvHeaderAngleAvgR);
            valuePowerL = (TextView) v.findViewById(R.id.tvValuePowerR);
            valuePowerAvgL = (TextView) v.findViewById(R.id.tvValuePowerAvgR);
            valueAngleL = (TextView) v.findViewById(R.id.tvValueAngleR);
            valueAngleAvgL = (TextView) v.findViewById(R.id.tvValueAngleAvgR);
        }

        // These shared readouts exist once in the layout and are bound the same way for both
        // sides.
        headerPower = (TextView) v.findViewById(R.id.tvHeaderPower);
        valuePower = (TextView) v.findViewById(R.id.tvValuePower);
        headerPace = (TextView) v.findViewById(R.id.tvHeaderPace);
        valuePace = (TextView) v.findViewById(R.id.tvValuePace);
        headerPowBal = (TextView) v.findViewById(R.id.tvHeaderPowBal);
        valuePowBal = (TextView) v.findViewById(R.id.tvValuePowBal);
        headerDistance = (TextView) v.findViewById(R.id.tvHeaderDistance);
        valueDistance = (TextView) v.findViewById(R.id.tvValueDistance);

        /* Set control properties */

        headerPowerL.setTypeface(activity.typeface);
        headerPowerAvgL.setTypeface(activity.typeface);
        headerAngleL.setTypeface(activity.typeface);
        headerAngleAvgL.setTypeface(activity.typeface);
        valuePowerL.setTypeface(activity.typeface);
        valuePowerAvgL.setTypeface(activity.typeface);
        valueAngleL.setTypeface(activity.typeface);
        valueAngleAvgL.setTypeface(activity.typeface);

        headerPower.setTypeface(activity.typeface);
        valuePower.setTypeface(activity.typeface);
        headerPace.setTypeface(activity.typeface);
        valuePace.setTypeface(activity.typeface);
        headerPowBal.setTypeface(activity.typeface);
        valuePowBal.setTypeface(activity.typeface);
        headerDistance.setTypeface(activity.typeface);
        valueDistance.setTypeface(activity.typeface);

        vuMeter.setTypeface(activity.typeface);

        // Headers set here are power, angle, both averages, headerPower and headerPowBal;
        // headerPace and headerDistance keep the text from the layout.
        headerPowerL.setText(R.string.PWRW);
        headerAngleL.setText(R.string.ANGdegree);

        String avgStr = getResources().getString(R.string.AVG);

        headerPowerAvgL.setText(avgStr);
        headerPowerAvgL.setText(avgStr);
        headerAngleAvgL.setText(avgStr);
        headerAngleAvgL.setText(avgStr);

        valuePowerL.setTextColor(ModuleManager.baseModules.baseModule1014.index);
        valuePowerAvgL.setTextColor(ModuleManager.extendedModules.extModule2028.index);
        valueAngleL.setTextColor(ModuleManager.baseModules.baseModule1018.index);
        valueAngleAvgL.setTextColor(ModuleManager.extendedModules.extModule2036.index);

        headerPower.setText(R.string.SPDms);
        headerPowBal.setText(R.string.PACE2km);

        // refresh needs every view above bound, so it stays last, after the bottom margin is
        // applied.
        updateBottomMargin(v);

        /* Refresh readouts */

        refresh();

        return v;
    }
}
