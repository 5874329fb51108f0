package com.dev.biorower.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.views.TextViewValueUnitNoResize;

/**
 * Shows the summary of the selected workout record as ten value cells, each with a header. Fields
 * 0 to 9 are bound in order to layout ids 0, 1, 2, 4, 5, 6, 8, 9, 10 and 13, so a field's number
 * is not its id's number.
 */
public class RecallSummaryFragment extends BaseRecallFragment {

    TextView headerLabel0, headerLabel1, headerLabel2, headerLabel3, headerLabel4, headerLabel5, headerLabel6, headerLabel7, headerLabel8, headerLabel9;
    TextViewValueUnitNoResize valueView0, valueView1, valueView2, valueView3, valueView4, valueView5, valueView6, valueView7, valueView8, valueView9;

    public static RecallSummaryFragment newInstance() {
        return new RecallSummaryFragment();
    }

    @Override
    public void refresh() {
        super.refresh();
        // The layout may have no progress view, so it is only hidden when present.
        if (activity.progressView != null)
            activity.progressView.setVisibility(View.GONE);
        activity.hideProgress();
    }

    @Override
    public void onReset() {
        boolean zeroMode = false;
        // Reads records and selected under the device listener's lock, so both come from the same
        // state as any writer that locks the same object.
        synchronized (activity.application.service.deviceListener) {
            if (activity.application.service.deviceListener.summaryState.records != null) {
                // A missing record list and a null entry at the selected index are handled the
                // same way: every cell shows zero.
                WorkoutStats selStats = activity.application.service.deviceListener.summaryState.records.statsAt(activity.application.service.deviceListener.summaryState.selected);
                if (selStats != null) {
                    valueView0.setValue(ModuleManager.MetricFormatters.time.format(selStats.time));
                    valueView1.setValue(ModuleManager.MetricFormatters.pace500.format(selStats.pace500Avg));
                    valueView2.setValue(ModuleManager.MetricFormatters.strokeRate.format(selStats.strokeRateAvg));
                    valueView3.setValue(ModuleManager.MetricFormatters.distance.format(selStats.distance));
                    valueView4.setValue(ModuleManager.MetricFormatters.speed.format(selStats.speedAvg));
                    valueView5.setValue(ModuleManager.MetricFormatters.heartRate.format(selStats.heartRateAvg));
                    valueView6.setValue(ModuleManager.MetricFormatters.power.format(selStats.powerAvg));
                    valueView7.setValue(ModuleManager.MetricFormatters.angle.format(selStats.angleAvg));
                    valueView8.setValue(ModuleManager.MetricFormatters.calories.format(selStats.calories));
                    valueView9.setValue(ModuleManager.MetricFormatters.mml2.format(selStats.mml2));
                } else zeroMode = true;
            } else zeroMode = true;
        }
        // Zeroing happens after the lock is released, since it only writes to views and reads no
        // shared state.
        if (zeroMode) {
            resetValues();
        }
    }

    /**
     * Fills every cell with its formatter's rendering of zero, so an empty summary keeps each
     * metric's own format.
     */
    public void resetValues() {
        valueView0.setValue(ModuleManager.MetricFormatters.time.format(0d));
        valueView1.setValue(ModuleManager.MetricFormatters.pace500.format(0d));
        valueView2.setValue(ModuleManager.MetricFormatters.strokeRate.format(0d));
        valueView3.setValue(ModuleManager.MetricFormatters.distance.format(0d));
        valueView4.setText(ModuleManager.MetricFormatters.speed.format(0d));
        valueView5.setValue(ModuleManager.MetricFormatters.heartRate.format(0d));
        valueView6.setValue(ModuleManager.MetricFormatters.power.format(0d));
        valueView7.setValue(ModuleManager.MetricFormatters.angle.format(0d));
        valueView8.setValue(ModuleManager.MetricFormatters.calories.format(0d));
        valueView9.setValue(ModuleManager.MetricFormatters.mml2.format(0d));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        // The header and value fields below are only valid once this view has been inflated.
        view = inflater.inflate(R.layout.fragment_recall_summary_biorower_sweep, container, false);
        headerLabel0 = (TextView) view.findViewById(R.id.tvHeader0);
        headerLabel1 = (TextView) view.findViewById(R.id.tvHeader1);
        headerLabel2 = (TextView) view.findViewById(R.id.tvHeader2);
        headerLabel3 = (TextView) view.findViewById(R.id.tvHeader4);
        headerLabel4 = (TextView) view.findViewById(R.id.tvHeader5);
        headerLabel5 = (TextView) view.findViewById(R.id.tvHeader6);
        headerLabel6 = (TextView) view.findViewById(R.id.tvHeader8);
        headerLabel7 = (TextView) view.findViewById(R.id.tvHeader9);
        headerLabel8 = (TextView) view.findViewById(R.id.tvHeader10);
        headerLabel9 = (TextView) view.findViewById(R.id.tvHeader13);
        valueView0 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue0);
        valueView1 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue1);
        valueView2 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue2);
        valueView3 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue4);
        valueView4 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue5);
        valueView5 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue6);
        valueView6 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue8);
        valueView7 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue9);
        valueView8 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue10);
        valueView9 = (TextViewValueUnitNoResize) view.findViewById(R.id.tvValue13);

        headerLabel0.setTypeface(activity.typeface);
        headerLabel1.setTypeface(activity.typeface);
        headerLabel2.setTypeface(activity.typeface);
        headerLabel3.setTypeface(activity.typeface);
        headerLabel4.setTypeface(activity.typeface);
        headerLabel5.setTypeface(activity.typeface);
        headerLabel6.setTypeface(activity.typeface);
        headerLabel7.setTypeface(activity.typeface);
        headerLabel8.setTypeface(activity.typeface);
        headerLabel9.setTypeface(activity.typeface);

        valueView0.setTypeface(activity.typeface);
        valueView1.setTypeface(activity.typeface);
        valueView2.setTypeface(activity.typeface);
        valueView3.setTypeface(activity.typeface);
        valueView4.setTypeface(activity.typeface);
        valueView5.setTypeface(activity.typeface);
        valueView6.setTypeface(activity.typeface);
        valueView7.setTypeface(activity.typeface);
        valueView8.setTypeface(activity.typeface);
        valueView9.setTypeface(activity.typeface);

        Resources res = getResources();
        headerLabel0.setText(ModuleManager.MetricFormatters.time.label.toUpperCase());
        // The pace header comes from a string resource rather than its formatter's label, and
        // unlike the other headers it is not upper-cased here.
        headerLabel1.setText(res.getString(R.string.PACE500m));
        headerLabel2.setText(ModuleManager.MetricFormatters.strokeRate.label.toUpperCase());
        headerLabel3.setText(ModuleManager.MetricFormatters.distance.label.toUpperCase());
        headerLabel4.setText(ModuleManager.MetricFormatters.speed.label.toUpperCase());
        headerLabel5.setText(ModuleManager.MetricFormatters.heartRate.label.toUpperCase());
        headerLabel6.setText(ModuleManager.MetricFormatters.power.label.toUpperCase());
        headerLabel7.setText(ModuleManager.MetricFormatters.angle.label.toUpperCase());
        headerLabel8.setText(ModuleManager.MetricFormatters.calories.label.toUpperCase());
        headerLabel9.setText(ModuleManager.MetricFormatters.mml2.label.toUpperCase());

        // Time and pace get no unit; every other cell shows its formatter's unit next to the
        // value.
        valueView2.setUnit(ModuleManager.MetricFormatters.strokeRate.unit);
        valueView3.setUnit(ModuleManager.MetricFormatters.distance.unit);
        valueView4.setUnit(ModuleManager.MetricFormatters.speed.unit);
        valueView5.setUnit(ModuleManager.MetricFormatters.heartRate.unit);
        valueView6.setUnit(ModuleManager.MetricFormatters.power.unit);
        valueView7.setUnit(ModuleManager.MetricFormatters.angle.unit);
        valueView8.setUnit(ModuleManager.MetricFormatters.calories.unit);
        valueView9.setUnit(ModuleManager.MetricFormatters.mml2.unit);

        LinearLayout lyBottomLeftParam = (LinearLayout) view.findViewById(R.id.lyBottomLeftParam);
        // Not every layout variant has this container, so it is hidden only when it exists.
        if (lyBottomLeftParam != null) {
            lyBottomLeftParam.setVisibility(View.GONE);
        }
        // Values are filled only after every value view is bound; calling this earlier would
        // dereference unset fields.
        onReset();
        return view;
    }
}
