/*
 * Shows live per-side rowing data for the current session: left and right power and angle with
 * their split averages, two VU meters, total power, pace, power balance and distance. While
 * holding the deviceListener lock, refresh reads the split summary and finds the latest stroke of
 * the current split whose primary values are valid. It then writes every view. With no session, no
 * usable split or no valid stroke, it falls back to onReset, which shows formatted zeros.
 * onSessionEvent triggers refresh on two event bits, and onCreateView binds all views before its
 * first refresh.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.app.workout.ExtendedMetrics;
import com.dev.biorower.app.workout.ExtendedSummary;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.VUMeterVBiorower;

public class SessionRowerFragment extends SessionFragment2 {

    /**
     * Left and right meters. refresh keeps their levels equal.
     */
    VUMeterVBiorower leftVu, rightVu;
    TextView headerPowerLeft, headerPowerAvgLeft, headerPowerRight, headerPowerAvgRight, headerAngleLeft, headerAngleAvgLeft, headerAngleRight, headerAngleAvgRight;
    TextView valuePowerLeft, valuePowerAvgLeft, valuePowerRight, valuePowerAvgRight, valueAngleLeft, valueAngleAvgLeft, valueAngleRight, valueAngleAvgRight;
    TextView headerPower, valuePower, headerPace, valuePace, headerPowBal, valuePowBal, headerDistance, valueDistance;

    public static SessionRowerFragment newInstance() {
        SessionRowerFragment fragment = new SessionRowerFragment();
        return fragment;
    }

    @Override
    public void onSessionEvent(IntBitSet what, Object data) {
        super.onSessionEvent(what, data);
        // Only events with bit 38 or 126 set redraw the values. All other events are handled by
        // the base class alone.
        if (what.containsAny(38, 126))
            refresh();
    }

    @Override
    public void onReset() {
        // Clears both meters and writes each value text as its module's formatting of zero, so the
        // screen shows zeros in the usual format rather than blanks. Power balance shows zero on
        // both sides.
        leftVu.reset();
        rightVu.reset();
        leftVu.setValues(0,0,0,0);
        rightVu.setValues(0,0,0,0);
        valuePowerLeft.setText(ModuleManager.baseModules.baseModule1012.formatValue(0));
        valuePowerAvgLeft.setText(ModuleManager.extendedModules.extModule2024.formatValue(0));
        valuePowerRight.setText(ModuleManager.baseModules.baseModule1013.formatValue(0));
        valuePowerAvgRight.setText(ModuleManager.extendedModules.extModule2026.formatValue(0));
        valueAngleLeft.setText(ModuleManager.baseModules.baseModule1016.formatValue(0));
        valueAngleAvgLeft.setText(ModuleManager.extendedModules.extModule2032.formatValue(0));
        valueAngleRight.setText(ModuleManager.baseModules.baseModule1017.formatValue(0));
        valueAngleAvgRight.setText(ModuleManager.extendedModules.extModule2034.formatValue(0));
        valuePower.setText(ModuleManager.baseModules.baseModule1014.formatValue(0));
        valuePowBal.setText(ModuleManager.baseModules.baseModule1015.formatValue(0) + " - " + ModuleManager.baseModules.baseModule1015.formatValue(0));
        valuePace.setText(ModuleManager.baseModules.baseModule1003.formatValue(0));
        valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(0));
    }

    @Override
    public void refresh() {
        super.refresh();

        // device1 is the deviceListener itself and is used below as the lock object.
        DeviceController device1 = activity.app.service.deviceListener;
        ExtendedMetrics metrics = null;
        ExtendedSummary summary = null;


        // Quick exit outside the lock when there is no session at all.
        if(activity.app.service.deviceListener.session.currentSession == null) {
            onReset();
            return;
        }

        // While this monitor is held, no other code synchronized on deviceListener can run, so the
        // summary and stroke list are read together.
        synchronized (device1) {
            // The session is checked again inside the lock. A missing or degenerate split leaves
            // both summary and metrics null.
            if (activity.app.service.deviceListener.session.currentSession != null && activity.app.service.deviceListener.session.currentSession.currentSplit != null && !activity.app.service.deviceListener.session.currentSession.currentSplit.isDegenerate()) {
                summary = (ExtendedSummary) activity.app.service.deviceListener.session.currentSession.currentSplit.summary;
                // Walks back from the newest stroke. With strokes [valid, valid, invalid], i = 2
                // fails the check and i = 1 breaks, so metrics is stroke 1. If no stroke is valid,
                // the loop ends holding stroke 0, which is invalid.
                int i = activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.size() - 1;
                // the latest valid metrics entry of the current split
                for (; i >= 0; i--) {
                    metrics = (ExtendedMetrics) activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.get(i);
                    if (metrics.isPrimaryValid())
                        break;
                }
            }
        }

        // Catches both a null result and a scan that ran out of strokes without finding a valid
        // one.
        if (metrics == null || metrics != null && !metrics.isPrimaryValid()) {
            onReset();
            return;
        }

        // Each meter takes current angle, average angle, current power and average power, in that
        // order. The averages fall back to 0 when no summary was read.
        leftVu.setValues(metrics.angleLeft, summary != null ? summary.getField(2032) : 0, metrics.powerLeft, summary != null ? summary.getField(2024) : 0);
        rightVu.setValues(metrics.angleRight, summary != null ? summary.getField(2034) : 0, metrics.powerRight, summary != null ? summary.getField(2026) : 0);

        // The lower of the two meter levels is raised to the higher, so both meters show the same
        // level. For example, levels 3 and 5 both end at 5.
        if (leftVu.level < rightVu.level)
            leftVu.setLevel(rightVu.level);
        else if (rightVu.level < leftVu.level)
            rightVu.setLevel(leftVu.level);

        valuePowerLeft.setText(ModuleManager.baseModules.baseModule1012.formatValue(metrics.powerLeft));
        valuePowerRight.setText(ModuleManager.baseModules.baseModule1013.formatValue(metrics.powerRight));
        valueAngleLeft.setText(ModuleManager.baseModules.baseModule1016.formatValue(metrics.angleLeft));
        valueAngleRight.setText(ModuleManager.baseModules.baseModule1017.formatValue(metrics.angleRight));
        valuePower.setText(ModuleManager.baseModules.baseModule1014.formatValue(metrics.power));
        valuePace.setText(ModuleManager.baseModules.baseModule1003.formatValue(metrics.pace500));
        // Balance is shown as the left share and its complement. For example, 62 gives the values
        // 62 and 38, each formatted by the same module.
        valuePowBal.setText(ModuleManager.baseModules.baseModule1015.formatValue(metrics.powerBalance) + " - " + ModuleManager.baseModules.baseModule1015.formatValue(100.0f - metrics.powerBalance));


        // Averages and distance come only from the summary. Without one they show formatted zeros,
        // while the current values above still update.
        if (summary != null) {
            valuePowerAvgLeft.setText(ModuleManager.extendedModules.extModule2024.formatValue(summary.getField(2024)));
            valuePowerAvgRight.setText(ModuleManager.extendedModules.extModule2026.formatValue(summary.getField(2026)));
            valueAngleAvgLeft.setText(ModuleManager.extendedModules.extModule2032.formatValue(summary.getField(2032)));
            valueAngleAvgRight.setText(ModuleManager.extendedModules.extModule2034.formatValue(summary.getField(2034)));
            valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(summary.distance));
        } else {
            valuePowerAvgLeft.setText(ModuleManager.extendedModules.extModule2024.formatValue(0));
            valuePowerAvgRight.setText(ModuleManager.extendedModules.extModule2026.formatValue(0));
            valueAngleAvgLeft.setText(ModuleManager.extendedModules.extModule2032.formatValue(0));
            valueAngleAvgRight.setText(ModuleManager.extendedModules.extModule2034.formatValue(0));
            valueDistance.setText(ModuleManager.extendedModules.extModule2002.formatValue(0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's return value is not used. The root comes from fragment_session_rower,
        // inflated with attachToRoot false, so it is not attached to the container here.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_session_rower, container, false);

        leftVu = (VUMeterVBiorower) rootView.findViewById(R.id.vuL);
        rightVu = (VUMeterVBiorower) rootView.findViewById(R.id.vuR);

        headerPowerLeft = (TextView) rootView.findViewById(R.id.tvHeaderPowerL);
        headerPowerAvgLeft = (TextView) rootView.findViewById(R.id.tvHeaderPowerAvgL);
        headerPowerRight = (TextView) rootView.findViewById(R.id.tvHeaderPowerR);
        headerPowerAvgRight = (TextView) rootView.findViewById(R.id.tvHeaderPowerAvgR);
        headerAngleLeft = (TextView) rootView.findViewById(R.id.tvHeaderAngleL);
        headerAngleAvgLeft = (TextView) rootView.findViewById(R.id.tvHeaderAngleAvgL);
        headerAngleRight = (TextView) rootView.findViewById(R.id.tvHeaderAngleR);
        headerAngleAvgRight = (TextView) rootView.findViewById(R.id.tvHeaderAngleAvgR);

        valuePowerLeft = (TextView) rootView.findViewById(R.id.tvValuePowerL);
        valuePowerAvgLeft = (TextView) rootView.findViewById(R.id.tvValuePowerAvgL);
        valuePowerRight = (TextView) rootView.findViewById(R.id.tvValuePowerR);
        valuePowerAvgRight = (TextView) rootView.findViewById(R.id.tvValuePowerAvgR);
        valueAngleLeft = (TextView) rootView.findViewById(R.id.tvValueAngleL);
        valueAngleAvgLeft = (TextView) rootView.findViewById(R.id.tvValueAngleAvgL);
        valueAngleRight = (TextView) rootView.findViewById(R.id.tvValueAngleR);
        valueAngleAvgRight = (TextView) rootView.findViewById(R.id.tvValueAngleAvgR);

        headerPower = (TextView) rootView.findViewById(R.id.tvHeaderPower);
        valuePower = (TextView) rootView.findViewById(R.id.tvValuePower);
        headerPace = (TextView) rootView.findViewById(R.id.tvHeaderPace);
        valuePace = (TextView) rootView.findViewById(R.id.tvValuePace);
        headerPowBal = (TextView) rootView.findViewById(R.id.tvHeaderPowBal);
        valuePowBal = (TextView) rootView.findViewById(R.id.tvValuePowBal);
        headerDistance = (TextView) rootView.findViewById(R.id.tvHeaderDistance);
        valueDistance = (TextView) rootView.findViewById(R.id.tvValueDistance);

        // Every header, every value text and both meters use the activity's typeface.
        headerPowerLeft.setTypeface(activity.typeface);
        headerPowerAvgLeft.setTypeface(activity.typeface);
        headerPowerRight.setTypeface(activity.typeface);
        headerPowerAvgRight.setTypeface(activity.typeface);
        headerAngleLeft.setTypeface(activity.typeface);
        headerAngleAvgLeft.setTypeface(activity.typeface);
        headerAngleRight.setTypeface(activity.typeface);
        headerAngleAvgRight.setTypeface(activity.typeface);

        valuePowerLeft.setTypeface(activity.typeface);
        valuePowerAvgLeft.setTypeface(activity.typeface);
        valuePowerRight.setTypeface(activity.typeface);
        valuePowerAvgRight.setTypeface(activity.typeface);
        valueAngleLeft.setTypeface(activity.typeface);
        valueAngleAvgLeft.setTypeface(activity.typeface);
        valueAngleRight.setTypeface(activity.typeface);
        valueAngleAvgRight.setTypeface(activity.typeface);

        headerPower.setTypeface(activity.typeface);
        valuePower.setTypeface(activity.typeface);
        headerPace.setTypeface(activity.typeface);
        valuePace.setTypeface(activity.typeface);
        headerPowBal.setTypeface(activity.typeface);
        valuePowBal.setTypeface(activity.typeface);
        headerDistance.setTypeface(activity.typeface);
        valueDistance.setTypeface(activity.typeface);

        leftVu.setTypeface(activity.typeface);
        rightVu.setTypeface(activity.typeface);

        // The four average headers share one label. The other headers are not given text here.
        String avgLabel = getResources().getString(R.string.AVG);
        headerPowerAvgLeft.setText(avgLabel);
        headerPowerAvgRight.setText(avgLabel);
        headerAngleAvgLeft.setText(avgLabel);
        headerAngleAvgRight.setText(avgLabel);

        // The text colour is set from each module's index field, passed directly as the colour
        // value. Only the eight per-side value texts get a colour here, not the centre values.
        valuePowerLeft.setTextColor(ModuleManager.baseModules.baseModule1012.index);
        valuePowerAvgLeft.setTextColor(ModuleManager.extendedModules.extModule2024.index);
        valuePowerRight.setTextColor(ModuleManager.baseModules.baseModule1013.index);
        valuePowerAvgRight.setTextColor(ModuleManager.extendedModules.extModule2026.index);
        valueAngleLeft.setTextColor(ModuleManager.baseModules.baseModule1016.index);
        valueAngleAvgLeft.setTextColor(ModuleManager.extendedModules.extModule2032.index);
        valueAngleRight.setTextColor(ModuleManager.baseModules.baseModule1017.index);
        valueAngleAvgRight.setTextColor(ModuleManager.extendedModules.extModule2034.index);

        updateBottomMargin(rootView);

        // Runs only after every field above is bound, since refresh and onReset write to all of
        // them.
        refresh();

        return rootView;
    }
}
