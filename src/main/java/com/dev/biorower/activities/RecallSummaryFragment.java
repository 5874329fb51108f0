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
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.views.TextViewValueUnitNoResize;

/**
 * Recall tab with sixteen fixed summary slots. Each valueViewN pairs with headerLabelN and one
 * formatter, for the whole session or the current split.
 */
public class RecallSummaryFragment extends BaseRecallFragment{


	TextViewValueUnitNoResize valueView0, valueView1, valueView2, valueView3, valueView4, valueView5, valueView6, valueView7,
    valueView8, valueView9, valueView10, valueView11, valueView12, valueView13, valueView14, valueView15;
	TextView headerLabel0, headerLabel1, headerLabel2, headerLabel3, headerLabel4, headerLabel5, headerLabel6, headerLabel7,
    headerLabel8, headerLabel9, headerLabel10, headerLabel11, headerLabel12, headerLabel13, headerLabel14, headerLabel15;

	public static RecallSummaryFragment newInstance(){
		RecallSummaryFragment fragment = new RecallSummaryFragment();
		return fragment;
	}
	
	@Override
	public void refresh(){
		super.refresh();
		// Summary has no range tabs, so the bar shown by the strokes tab is hidden. It is
		// null-checked because it may not exist yet.
		if(activity.rangeTabView != null) activity.rangeTabView.setVisibility(View.GONE);
		activity.onPreRender();	
	}

	
	@Override
	public void onReset(){
		// Starts true so that a null session and a null summary both end in resetValues.
		boolean fail = true;
		// Holds the sessionHost monitor while currentSession and currentIndex are read and the
		// views filled. This keeps the read consistent with other code that synchronizes on
		// sessionHost.
		synchronized (activity.app.core.sessionHost) {
			if (activity.app.core.sessionHost.controller.currentSession != null) {
				ExtendedSummary currentSummary;
				// The result must be an ExtendedSummary or null. Any other type throws
				// ClassCastException, and null falls through to the reset.
				currentSummary = (ExtendedSummary)activity.app.core.sessionHost.controller.currentSession.getSplitSummary(activity.app.core.sessionHost.controller.currentIndex);
				if(currentSummary != null){
					valueView0.setValue(ModuleManager.MetricFormatters.time.a(currentSummary.time));
					valueView1.setValue(ModuleManager.MetricFormatters.pace500.a(currentSummary.pace500Avg));
	    			valueView2.setValue(ModuleManager.MetricFormatters.strokeRate.a(currentSummary.strokeRateAvg));
	    			valueView3.setValue(ModuleManager.MetricFormatters.calories.a(currentSummary.calories));
	    			valueView4.setValue(ModuleManager.MetricFormatters.distance.a(currentSummary.distance));
	    			valueView5.setValue(ModuleManager.MetricFormatters.pace2k.a(currentSummary.pace2kAvg));
	    			valueView6.setValue(ModuleManager.MetricFormatters.speed.a(currentSummary.speedAvg));
	    			valueView7.setValue(ModuleManager.MetricFormatters.heartRate.a(currentSummary.heartRateAvg));
	    	    	valueView8.setValue(ModuleManager.MetricFormatters.power.a(currentSummary.powerAvg));
	    			// The getField keys are used as given and must match the keys the summary
	    			// stores.
	    			valueView9.setValue(ModuleManager.MetricFormatters.balance.a(currentSummary.getField(2024)));
	    			valueView10.setValue(ModuleManager.MetricFormatters.strokeLength.a(currentSummary.getField(2026)));
	    			// The split is shown as a pair that sums to 100. Example: a field value of 40
	    			// displays as "40 - 60".
	    			valueView11.setValue(ModuleManager.MetricFormatters.balanceSplit.a(currentSummary.getField(2030)) + " - " + ModuleManager.MetricFormatters.balanceSplit.a(100.0F - currentSummary.getField(2030)));
	    			valueView12.setValue(ModuleManager.MetricFormatters.angle.a(currentSummary.angleAvg));
	    	    	valueView13.setValue(ModuleManager.MetricFormatters.pwrBalance.a(currentSummary.getField(2032)));
	    	    	valueView14.setValue(ModuleManager.MetricFormatters.dragAvg.a(currentSummary.getField(2034)));
	    	    	valueView15.setValue(ModuleManager.MetricFormatters.mml.a(currentSummary.mml2));
	    	    	fail = false;
				} else fail = true;
			}
		}
		// Runs outside the lock; it only writes zeros and reads no session state.
		if(fail){
			resetValues();
		}
	}
	
	/**
	 * Formats 0 into every slot so the grid keeps its shape. The split slot shows 0 on both sides
	 * here, not 0 and 100.
	 */
	public void resetValues() {
        valueView0.setValue(ModuleManager.MetricFormatters.time.a(0.0));
		valueView1.setValue(ModuleManager.MetricFormatters.pace500.a(0.0));
		valueView2.setValue(ModuleManager.MetricFormatters.strokeRate.a(0.0));
		valueView3.setValue(ModuleManager.MetricFormatters.calories.a(0.0));
		valueView4.setValue(ModuleManager.MetricFormatters.distance.a(0.0));
		valueView5.setValue(ModuleManager.MetricFormatters.pace2k.a(0.0));
		valueView6.setValue(ModuleManager.MetricFormatters.speed.a(0.0));
		valueView7.setValue(ModuleManager.MetricFormatters.heartRate.a(0.0));
		valueView8.setValue(ModuleManager.MetricFormatters.power.a(0.0));
		valueView9.setValue(ModuleManager.MetricFormatters.balance.a(0.0));
		valueView10.setValue(ModuleManager.MetricFormatters.strokeLength.a(0.0));
		valueView11.setValue(ModuleManager.MetricFormatters.balanceSplit.a(0.0) + " - " + ModuleManager.MetricFormatters.balanceSplit.a(0.0));
		valueView12.setValue(ModuleManager.MetricFormatters.angle.a(0.0));
		valueView13.setValue(ModuleManager.MetricFormatters.pwrBalance.a(0.0));
		valueView14.setValue(ModuleManager.MetricFormatters.dragAvg.a(0.0));
    	valueView15.setValue(ModuleManager.MetricFormatters.mml.a(0.0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // The layout must define tvHeader0 to 15 and tvValue0 to 15. Any missing id leaves a null
        // field and fails at setTypeface below.
        View rootView = inflater.inflate(R.layout.fragment_recall_summary_biorower_scull, container, false);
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
		// Headers 1 and 5 come from string resources; every other header uses its formatter's c,
		// uppercased.
		headerLabel0.setText(ModuleManager.MetricFormatters.time.c.toUpperCase());
		headerLabel1.setText(res.getString(R.string.PACE500m));
		headerLabel2.setText(ModuleManager.MetricFormatters.strokeRate.c.toUpperCase());
		headerLabel3.setText(ModuleManager.MetricFormatters.calories.c.toUpperCase());
		headerLabel4.setText(ModuleManager.MetricFormatters.distance.c.toUpperCase());
		headerLabel5.setText(res.getString(R.string.PACE2km));
		headerLabel6.setText(ModuleManager.MetricFormatters.speed.c.toUpperCase());
		headerLabel7.setText(ModuleManager.MetricFormatters.heartRate.c.toUpperCase());
		headerLabel8.setText(ModuleManager.MetricFormatters.power.c.toUpperCase());
		headerLabel9.setText(ModuleManager.MetricFormatters.balance.c.toUpperCase());
		headerLabel10.setText(ModuleManager.MetricFormatters.strokeLength.c.toUpperCase());
		headerLabel11.setText(ModuleManager.MetricFormatters.balanceSplit.c.toUpperCase());
		headerLabel12.setText(ModuleManager.MetricFormatters.angle.c.toUpperCase());
		headerLabel13.setText(ModuleManager.MetricFormatters.pwrBalance.c.toUpperCase());
		headerLabel14.setText(ModuleManager.MetricFormatters.dragAvg.c.toUpperCase());
		headerLabel15.setText(ModuleManager.MetricFormatters.mml.c.toUpperCase());

		// Slots 0, 1 and 5 get no unit.
		valueView2.setUnit(ModuleManager.MetricFormatters.strokeRate.e);
    	valueView3.setUnit(ModuleManager.MetricFormatters.calories.e);
    	valueView4.setUnit(ModuleManager.MetricFormatters.distance.e);
    	valueView6.setUnit(ModuleManager.MetricFormatters.speed.e);
    	valueView7.setUnit(ModuleManager.MetricFormatters.heartRate.e);
    	valueView8.setUnit(ModuleManager.MetricFormatters.power.e);
    	valueView9.setUnit(ModuleManager.MetricFormatters.balance.e);
    	valueView10.setUnit(ModuleManager.MetricFormatters.strokeLength.e);
    	valueView11.setUnit(ModuleManager.MetricFormatters.balanceSplit.e);
    	valueView12.setUnit(ModuleManager.MetricFormatters.angle.e);
    	valueView13.setUnit(ModuleManager.MetricFormatters.pwrBalance.e);
    	valueView14.setUnit(ModuleManager.MetricFormatters.dragAvg.e);
    	valueView15.setUnit(ModuleManager.MetricFormatters.mml.e);
		LinearLayout lyBot = (LinearLayout)rootView.findViewById(R.id.lyBottomLeftParam);
		// This view is optional in the layout and hidden when present.
		if(lyBot != null) lyBot.setVisibility(View.GONE);
        // Runs last because it writes to every value view bound above.
        onReset();
        return rootView;
    }
}
