/*
 * Fills a grid of formatted workout metrics for the recalled session, covering either the whole
 * session or the split picked by currentIndex. One class serves two layouts, chosen by the sweep
 * flag read from the arguments in onCreateView. Each layout path binds its value and header
 * fields, then sets the typeface, header text and units, and finally calls onReset. onReset and
 * resetValues branch on the same flag, so it decides both which cells exist and which cells are
 * written. Data is read under the device listener's lock, and cells show formatted zeros when
 * there is nothing to read.
 */
package com.dev.biorower.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.ExtendedSummary;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.views.TextViewValueUnitNoResize;

/**
 * Recall tab with sixteen fixed summary slots. Each valueViewN pairs with headerLabelN and one
 * formatter, for the whole session or the current split.
 * The sweep page (newInstance(true)) shows the summary of the selected workout record as ten value cells, each with a header. Fields
 * 0 to 9 are bound in order to layout ids 0, 1, 2, 4, 5, 6, 8, 9, 10 and 13, so a field's number
 * is not its id's number.
 */
public class RecallSummaryFragment extends BaseRecallFragment{


	/**
	 * The scull layout binds all sixteen to tvValue0 to tvValue15 in order. The sweep layout
	 * assigns only valueView0 to valueView9, so code that runs with sweep set must stay within
	 * those ten.
	 */
	TextViewValueUnitNoResize valueView0, valueView1, valueView2, valueView3, valueView4, valueView5, valueView6, valueView7,
    valueView8, valueView9, valueView10, valueView11, valueView12, valueView13, valueView14, valueView15;
	/**
	 * Bound in the same way as the value views. A header's text is set once when the view is
	 * created, and onReset never changes it.
	 */
	TextView headerLabel0, headerLabel1, headerLabel2, headerLabel3, headerLabel4, headerLabel5, headerLabel6, headerLabel7,
    headerLabel8, headerLabel9, headerLabel10, headerLabel11, headerLabel12, headerLabel13, headerLabel14, headerLabel15;

	/**
	 * No arguments are set here, so getArguments is null and onCreateView takes the scull path.
	 */
	public static RecallSummaryFragment newInstance(){
		RecallSummaryFragment fragment = new RecallSummaryFragment();
		return fragment;
	}

	/**
	 * True for the sweep page. Kept in the arguments, so a fragment the manager recreates keeps it.
	 */
	boolean sweep;

	/**
	 * Builds on the no-argument factory and attaches the bundle here because arguments must be set
	 * before the fragment is added.
	 */
	public static RecallSummaryFragment newInstance(boolean sweep){
		RecallSummaryFragment fragment = newInstance();
		Bundle args = new Bundle();
		args.putBoolean("sweep", sweep);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void refresh(){
		super.refresh();
		// This page has no tabs, so it hides the shared range bar that the strokes page shows, and
		// skips that step when the bar is null.
		if(activity.rangeTabView != null) activity.rangeTabView.setVisibility(View.GONE);
		activity.onPreRender();	
	}

	
	@Override
	public void onReset(){
		// The sweep page uses its own field order. It must not reach the sixteen-cell writes
		// below, which also touch valueView10 to valueView15, and the sweep layout never binds
		// those.
		if (sweep) {
			onResetSweep();
			return;
		}
		// Starts as failed, so both a null session and a null summary end in resetValues.
		boolean fail = true;
		// Holding the device listener's lock keeps currentSession and currentIndex consistent with
		// each other while the summary is read.
		synchronized (activity.app.service.deviceListener) {
			if (activity.app.service.deviceListener.session.currentSession != null) {
				ExtendedSummary currentSummary;
				// Cast to ExtendedSummary for the getField lookups below; the sweep path reads the
				// same call through the WorkoutStats type.
				currentSummary = (ExtendedSummary)activity.app.service.deviceListener.session.currentSession.getSplitSummary(activity.app.service.deviceListener.session.currentIndex);
				if(currentSummary != null){
					valueView0.setValue(ModuleManager.MetricFormatters.DURATION.formatValue(currentSummary.time));
					valueView1.setValue(ModuleManager.MetricFormatters.PACE500_AVG.formatValue(currentSummary.pace500Avg));
	    			valueView2.setValue(ModuleManager.MetricFormatters.STROKE_RATE_AVG.formatValue(currentSummary.strokeRateAvg));
	    			valueView3.setValue(ModuleManager.MetricFormatters.CALORIES.formatValue(currentSummary.calories));
	    			valueView4.setValue(ModuleManager.MetricFormatters.DISTANCE.formatValue(currentSummary.distance));
	    			valueView5.setValue(ModuleManager.MetricFormatters.PACE2K_AVG.formatValue(currentSummary.pace2kAvg));
	    			valueView6.setValue(ModuleManager.MetricFormatters.SPEED_AVG.formatValue(currentSummary.speedAvg));
	    			valueView7.setValue(ModuleManager.MetricFormatters.HEART_RATE_AVG.formatValue(currentSummary.heartRateAvg));
	    	    	valueView8.setValue(ModuleManager.MetricFormatters.POWER_AVG.formatValue(currentSummary.powerAvg));
	    			// The left, right, balance and side-angle cells read their values by numeric
	    			// key through getField, not through named members.
	    			valueView9.setValue(ModuleManager.MetricFormatters.POWER_LEFT_AVG.formatValue(currentSummary.getField(2024)));
	    			valueView10.setValue(ModuleManager.MetricFormatters.POWER_RIGHT_AVG.formatValue(currentSummary.getField(2026)));
	    			// The balance cell shows two halves that sum to 100. A field value of 52 is
	    			// written as the formatted 52, then " - ", then the formatted 48.
	    			valueView11.setValue(ModuleManager.MetricFormatters.POWER_BALANCE_AVG.formatValue(currentSummary.getField(2030)) + " - " + ModuleManager.MetricFormatters.POWER_BALANCE_AVG.formatValue(100.0F - currentSummary.getField(2030)));
	    			valueView12.setValue(ModuleManager.MetricFormatters.ANGLE_AVG.formatValue(currentSummary.angleAvg));
	    	    	valueView13.setValue(ModuleManager.MetricFormatters.ANGLE_LEFT_AVG.formatValue(currentSummary.getField(2032)));
	    	    	valueView14.setValue(ModuleManager.MetricFormatters.ANGLE_RIGHT_AVG.formatValue(currentSummary.getField(2034)));
	    	    	valueView15.setValue(ModuleManager.MetricFormatters.MML2.formatValue(currentSummary.mml2));
	    	    	fail = false;
				} else fail = true;
			}
		}
		// Runs outside the synchronized block because it only writes to views.
		if(fail){
			resetValues();
		}
	}
	
	/**
	 * Writes zero through the same formatter each cell uses for live values, so an empty state
	 * keeps each cell's format. With sweep set it hands over to the ten-cell version, because the
	 * field order differs.
	 */
	public void resetValues() {
		if (sweep) {
			resetSweepValues();
			return;
		}
        valueView0.setValue(ModuleManager.MetricFormatters.DURATION.formatValue(0.0));
		valueView1.setValue(ModuleManager.MetricFormatters.PACE500_AVG.formatValue(0.0));
		valueView2.setValue(ModuleManager.MetricFormatters.STROKE_RATE_AVG.formatValue(0.0));
		valueView3.setValue(ModuleManager.MetricFormatters.CALORIES.formatValue(0.0));
		valueView4.setValue(ModuleManager.MetricFormatters.DISTANCE.formatValue(0.0));
		valueView5.setValue(ModuleManager.MetricFormatters.PACE2K_AVG.formatValue(0.0));
		valueView6.setValue(ModuleManager.MetricFormatters.SPEED_AVG.formatValue(0.0));
		valueView7.setValue(ModuleManager.MetricFormatters.HEART_RATE_AVG.formatValue(0.0));
		valueView8.setValue(ModuleManager.MetricFormatters.POWER_AVG.formatValue(0.0));
		valueView9.setValue(ModuleManager.MetricFormatters.POWER_LEFT_AVG.formatValue(0.0));
		valueView10.setValue(ModuleManager.MetricFormatters.POWER_RIGHT_AVG.formatValue(0.0));
		// Here both halves of the balance cell are formatted from 0.0, whereas the live path
		// writes the value and 100 minus it.
		valueView11.setValue(ModuleManager.MetricFormatters.POWER_BALANCE_AVG.formatValue(0.0) + " - " + ModuleManager.MetricFormatters.POWER_BALANCE_AVG.formatValue(0.0));
		valueView12.setValue(ModuleManager.MetricFormatters.ANGLE_AVG.formatValue(0.0));
		valueView13.setValue(ModuleManager.MetricFormatters.ANGLE_LEFT_AVG.formatValue(0.0));
		valueView14.setValue(ModuleManager.MetricFormatters.ANGLE_RIGHT_AVG.formatValue(0.0));
    	valueView15.setValue(ModuleManager.MetricFormatters.MML2.formatValue(0.0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Read before any view is inflated, so a recreated fragment picks the same layout; a
		// missing bundle means the scull page.
		sweep = getArguments() != null && getArguments().getBoolean("sweep");
		if (sweep) {
			return onCreateSweepView(inflater, container, savedInstanceState);
		}
		// The base setup runs here only for the scull page. The sweep page calls it inside
		// onCreateSweepView instead, so it runs once on either path.
		super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_recall_summary_biorower_scull, container, false);
        // Ids map one to one in this layout: tvHeaderN and tvValueN go to headerLabelN and
        // valueViewN for each N from 0 to 15.
        headerLabel0 = (TextView)rootView.findViewById(R.id.tvHeader0);
        headerLabel1 = (TextView)rootView.findViewById(R.id.tvHeader1);
        headerLabel2 = (TextView)rootView.findViewById(R.id.tvHeader2);
        headerLabel3 = (TextView)rootView.findViewById(R.id.tvHeader3);
        headerLabel4 = (TextView)rootView.findViewById(R.id.tvHeader4);
        headerLabel5 = (TextView)rootView.findViewById(R.id.tvHeader5);
        headerLabel6 = (TextView)rootView.findViewById(R.id.tvHeader6);
        headerLabel7 = (TextView)rootView.findViewById(R.id.tvHeader7);
        headerLabel8 = (TextView)rootView.findViewById(R.id.tvHeader8);
        headerLabel9 = (TextView)rootView.findViewById(R.id.tvHeader9);
        headerLabel10 = (TextView)rootView.findViewById(R.id.tvHeader10);
        headerLabel11 = (TextView)rootView.findViewById(R.id.tvHeader11);
        headerLabel12 = (TextView)rootView.findViewById(R.id.tvHeader12);
        headerLabel13 = (TextView)rootView.findViewById(R.id.tvHeader13);
        headerLabel14 = (TextView)rootView.findViewById(R.id.tvHeader14);
        headerLabel15 = (TextView)rootView.findViewById(R.id.tvHeader15);
        valueView0 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue0);
        valueView1 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue1);
        valueView2 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue2);
        valueView3 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue3);
        valueView4 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue4);
        valueView5 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue5);
        valueView6 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue6);
        valueView7 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue7);
        valueView8 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue8);
        valueView9 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue9);
        valueView10 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue10);
        valueView11 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue11);
        valueView12 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue12);
        valueView13 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue13);
        valueView14 = (TextViewValueUnitNoResize)rootView.findViewById(R.id.tvValue14);
		valueView15 = (TextViewValueUnitNoResize) rootView.findViewById(R.id.tvValue15);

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
        headerLabel10.setTypeface(activity.typeface);
        headerLabel11.setTypeface(activity.typeface);
        headerLabel12.setTypeface(activity.typeface);
        headerLabel13.setTypeface(activity.typeface);
        headerLabel14.setTypeface(activity.typeface);
        headerLabel15.setTypeface(activity.typeface);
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
        valueView10.setTypeface(activity.typeface);
        valueView11.setTypeface(activity.typeface);
        valueView12.setTypeface(activity.typeface);
        valueView13.setTypeface(activity.typeface);
        valueView14.setTypeface(activity.typeface);
        valueView15.setTypeface(activity.typeface);

		Resources res = getResources();
		// Headers come from each formatter's title in upper case, except the two pace headers in
		// cells 1 and 5, which come from string resources.
		headerLabel0.setText(ModuleManager.MetricFormatters.DURATION.title.toUpperCase());
		headerLabel1.setText(res.getString(R.string.PACE500m));
		headerLabel2.setText(ModuleManager.MetricFormatters.STROKE_RATE_AVG.title.toUpperCase());
		headerLabel3.setText(ModuleManager.MetricFormatters.CALORIES.title.toUpperCase());
		headerLabel4.setText(ModuleManager.MetricFormatters.DISTANCE.title.toUpperCase());
		headerLabel5.setText(res.getString(R.string.PACE2km));
		headerLabel6.setText(ModuleManager.MetricFormatters.SPEED_AVG.title.toUpperCase());
		headerLabel7.setText(ModuleManager.MetricFormatters.HEART_RATE_AVG.title.toUpperCase());
		headerLabel8.setText(ModuleManager.MetricFormatters.POWER_AVG.title.toUpperCase());
		headerLabel9.setText(ModuleManager.MetricFormatters.POWER_LEFT_AVG.title.toUpperCase());
		headerLabel10.setText(ModuleManager.MetricFormatters.POWER_RIGHT_AVG.title.toUpperCase());
		headerLabel11.setText(ModuleManager.MetricFormatters.POWER_BALANCE_AVG.title.toUpperCase());
		headerLabel12.setText(ModuleManager.MetricFormatters.ANGLE_AVG.title.toUpperCase());
		headerLabel13.setText(ModuleManager.MetricFormatters.ANGLE_LEFT_AVG.title.toUpperCase());
		headerLabel14.setText(ModuleManager.MetricFormatters.ANGLE_RIGHT_AVG.title.toUpperCase());
		headerLabel15.setText(ModuleManager.MetricFormatters.MML2.title.toUpperCase());

		// Units come from each formatter's subtitle. Cells 0, 1 and 5, duration and both paces,
		// get no unit.
		valueView2.setUnit(ModuleManager.MetricFormatters.STROKE_RATE_AVG.subtitle);
    	valueView3.setUnit(ModuleManager.MetricFormatters.CALORIES.subtitle);
    	valueView4.setUnit(ModuleManager.MetricFormatters.DISTANCE.subtitle);
    	valueView6.setUnit(ModuleManager.MetricFormatters.SPEED_AVG.subtitle);
    	valueView7.setUnit(ModuleManager.MetricFormatters.HEART_RATE_AVG.subtitle);
    	valueView8.setUnit(ModuleManager.MetricFormatters.POWER_AVG.subtitle);
    	valueView9.setUnit(ModuleManager.MetricFormatters.POWER_LEFT_AVG.subtitle);
    	valueView10.setUnit(ModuleManager.MetricFormatters.POWER_RIGHT_AVG.subtitle);
    	valueView11.setUnit(ModuleManager.MetricFormatters.POWER_BALANCE_AVG.subtitle);
    	valueView12.setUnit(ModuleManager.MetricFormatters.ANGLE_AVG.subtitle);
    	valueView13.setUnit(ModuleManager.MetricFormatters.ANGLE_LEFT_AVG.subtitle);
    	valueView14.setUnit(ModuleManager.MetricFormatters.ANGLE_RIGHT_AVG.subtitle);
    	valueView15.setUnit(ModuleManager.MetricFormatters.MML2.subtitle);
		LinearLayout lyBot = (LinearLayout)rootView.findViewById(R.id.lyBottomLeftParam);
		// Hidden if the layout has it; if the layout has no such view, lyBot is null and nothing
		// happens.
		if(lyBot != null) lyBot.setVisibility(View.GONE);
        // Runs last, after all sixteen value views are bound, so the first fill can write to every
        // cell.
        onReset();
        return rootView;
    }

    /**
     * Sweep counterpart of onReset. It reads the same selected summary but writes ten cells in the
     * sweep order, with distance in field 3 and calories in field 8, and takes none of the
     * getField lookups.
     */
    public void onResetSweep() {
        boolean zeroMode = false;
        // Reads the session and its selected split under the device listener's lock, so both come from the same
        // state as any writer that locks the same object.
        synchronized (activity.app.service.deviceListener) {
            if (activity.app.service.deviceListener.session.currentSession != null) {
                // A missing session and a null summary at the selected index are handled the
                // same way: every cell shows zero.
                WorkoutStats selStats = activity.app.service.deviceListener.session.currentSession.getSplitSummary(activity.app.service.deviceListener.session.currentIndex);
                if (selStats != null) {
                    valueView0.setValue(ModuleManager.MetricFormatters.DURATION.formatValue(selStats.time));
                    valueView1.setValue(ModuleManager.MetricFormatters.PACE500_AVG.formatValue(selStats.pace500Avg));
                    valueView2.setValue(ModuleManager.MetricFormatters.STROKE_RATE_AVG.formatValue(selStats.strokeRateAvg));
                    valueView3.setValue(ModuleManager.MetricFormatters.DISTANCE.formatValue(selStats.distance));
                    valueView4.setValue(ModuleManager.MetricFormatters.SPEED_AVG.formatValue(selStats.speedAvg));
                    valueView5.setValue(ModuleManager.MetricFormatters.HEART_RATE_AVG.formatValue(selStats.heartRateAvg));
                    valueView6.setValue(ModuleManager.MetricFormatters.POWER_AVG.formatValue(selStats.powerAvg));
                    valueView7.setValue(ModuleManager.MetricFormatters.ANGLE_AVG.formatValue(selStats.angleAvg));
                    valueView8.setValue(ModuleManager.MetricFormatters.CALORIES.formatValue(selStats.calories));
                    valueView9.setValue(ModuleManager.MetricFormatters.MML2.formatValue(selStats.mml2));
                } else zeroMode = true;
            } else zeroMode = true;
        }
        if (zeroMode) {
            // With sweep set, resetValues goes on to resetSweepValues.
            resetValues();
        }
    }

    /**
     * Zero fill for the ten sweep cells, using the same order and formatters as onResetSweep so
     * the two stay aligned.
     */
    public void resetSweepValues() {
        valueView0.setValue(ModuleManager.MetricFormatters.DURATION.formatValue(0d));
        valueView1.setValue(ModuleManager.MetricFormatters.PACE500_AVG.formatValue(0d));
        valueView2.setValue(ModuleManager.MetricFormatters.STROKE_RATE_AVG.formatValue(0d));
        valueView3.setValue(ModuleManager.MetricFormatters.DISTANCE.formatValue(0d));
        valueView4.setValue(ModuleManager.MetricFormatters.SPEED_AVG.formatValue(0d));
        valueView5.setValue(ModuleManager.MetricFormatters.HEART_RATE_AVG.formatValue(0d));
        valueView6.setValue(ModuleManager.MetricFormatters.POWER_AVG.formatValue(0d));
        valueView7.setValue(ModuleManager.MetricFormatters.ANGLE_AVG.formatValue(0d));
        valueView8.setValue(ModuleManager.MetricFormatters.CALORIES.formatValue(0d));
        valueView9.setValue(ModuleManager.MetricFormatters.MML2.formatValue(0d));
    }

    public View onCreateSweepView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Base setup for the sweep page, run here because onCreateView returned before reaching
        // its own call.
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.fragment_recall_summary_biorower_sweep, container, false);
        // The sweep layout's ids 3, 7, 11, 12, 14 and 15 are not bound to any field.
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
        // Header order matches the value order in onResetSweep and resetSweepValues. A change to
        // one of the three lists needs the same change in the other two.
        headerLabel0.setText(ModuleManager.MetricFormatters.DURATION.title.toUpperCase());
        headerLabel1.setText(res.getString(R.string.PACE500m));
        headerLabel2.setText(ModuleManager.MetricFormatters.STROKE_RATE_AVG.title.toUpperCase());
        headerLabel3.setText(ModuleManager.MetricFormatters.DISTANCE.title.toUpperCase());
        headerLabel4.setText(ModuleManager.MetricFormatters.SPEED_AVG.title.toUpperCase());
        headerLabel5.setText(ModuleManager.MetricFormatters.HEART_RATE_AVG.title.toUpperCase());
        headerLabel6.setText(ModuleManager.MetricFormatters.POWER_AVG.title.toUpperCase());
        headerLabel7.setText(ModuleManager.MetricFormatters.ANGLE_AVG.title.toUpperCase());
        headerLabel8.setText(ModuleManager.MetricFormatters.CALORIES.title.toUpperCase());
        headerLabel9.setText(ModuleManager.MetricFormatters.MML2.title.toUpperCase());

        // Fields 0 and 1, duration and 500 m pace, get no unit, as on the scull page.
        valueView2.setUnit(ModuleManager.MetricFormatters.STROKE_RATE_AVG.subtitle);
        valueView3.setUnit(ModuleManager.MetricFormatters.DISTANCE.subtitle);
        valueView4.setUnit(ModuleManager.MetricFormatters.SPEED_AVG.subtitle);
        valueView5.setUnit(ModuleManager.MetricFormatters.HEART_RATE_AVG.subtitle);
        valueView6.setUnit(ModuleManager.MetricFormatters.POWER_AVG.subtitle);
        valueView7.setUnit(ModuleManager.MetricFormatters.ANGLE_AVG.subtitle);
        valueView8.setUnit(ModuleManager.MetricFormatters.CALORIES.subtitle);
        valueView9.setUnit(ModuleManager.MetricFormatters.MML2.subtitle);

        LinearLayout lyBottomLeftParam = (LinearLayout) view.findViewById(R.id.lyBottomLeftParam);
        if (lyBottomLeftParam != null) {
            lyBottomLeftParam.setVisibility(View.GONE);
        }
        // With sweep set, onReset goes to onResetSweep and fills the ten cells bound above.
        onReset();
        return view;
    }
}
