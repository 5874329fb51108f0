/*
 * Fills a fixed grid of fourteen session-summary cells, each a header label above a value view
 * with a unit. Index n of both view sets is driven by the same ModuleManager.tertiaryModules item.
 * That item supplies the title, the unit subtitle and formatValue. onCreateView binds views,
 * typefaces, titles and units once, then calls bindValues. bindValues reads
 * deviceListener.graphState.summary and falls back to resetValues while no summary is loaded.
 * onSessionEvent calls bindValues again when event 120 arrives.
 */
package com.dev.biorower.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.views.TextViewValueUnitNoResize;

public class RecallSummaryFragment2 extends BaseRecallFragment2
{

    /**
     * Header labels, indexed 0 to 13 to match the value views below; each is filled once in
     * onCreateView.
     */
    TextView
            headerLabel0,
            headerLabel1,
            headerLabel2,
            headerLabel3,
            headerLabel4,
            headerLabel5,
            headerLabel6,
			headerLabel7,
			headerLabel8,
			headerLabel9,
			headerLabel10,
			headerLabel11,
			headerLabel12,
			headerLabel13;
    /**
     * Value views, indexed 0 to 13. Each pairs a value string with a unit text and is rewritten by
     * bindValues or resetValues.
     */
    TextViewValueUnitNoResize
			valueView0,
			valueView1,
			valueView2,
			valueView3,
			valueView4,
			valueView5,
			valueView6,
			valueView7,
			valueView8,
			valueView9,
			valueView10,
			valueView11,
			valueView12,
			valueView13;


    public static BaseRecallFragment2 create()
    {
        // Returns the instance through the BaseRecallFragment2 type so callers can treat all
        // recall pages alike.
        RecallSummaryFragment2 dashboardFragment = new RecallSummaryFragment2();

        return dashboardFragment;
    }


    @Override
    public void onSessionEvent(IntBitSet events, Object data)
    {
        // The base class handles the event first, and the values are rebound only when event 120
        // is present.
        super.onSessionEvent(events, data);

        if (events.contains(120))
        {
            bindValues();
        }
    }

    /**
     * Writes each item's formatting of 0.0 into its view. The grid keeps its usual formatting when
     * no summary exists, instead of blank or stale values.
     */
    public void resetValues()
    {
        valueView0.setValue(ModuleManager.tertiaryModules.subtitleItem.formatValue(0.0));
        valueView1.setValue(ModuleManager.tertiaryModules.captionItem.formatValue(0.0));
        valueView2.setValue(ModuleManager.tertiaryModules.toggleItem.formatValue(0.0));
        valueView3.setValue(ModuleManager.tertiaryModules.radioItem.formatValue(0.0));
        valueView4.setValue(ModuleManager.tertiaryModules.dateItem.formatValue(0.0));
        valueView5.setValue(ModuleManager.tertiaryModules.colorItem.formatValue(0.0));

        valueView6.setValue(ModuleManager.tertiaryModules.cardItem.formatValue(0.0));
        valueView7.setValue(ModuleManager.tertiaryModules.sectionStartItem.formatValue(0.0));
        valueView8.setValue(ModuleManager.tertiaryModules.sectionSubtitleItem.formatValue(0.0));
        // Cell 9 keeps its two-part layout here, with both halves formatted from 0.0.
        valueView9.setValue(ModuleManager.tertiaryModules.cardSubtitleItem.formatValue(0.0) + " - " + ModuleManager.tertiaryModules.cardSubtitleItem.formatValue(0.0));
        valueView10.setValue(ModuleManager.tertiaryModules.tagItem.formatValue(0.0));
        valueView11.setValue(ModuleManager.tertiaryModules.panelItem.formatValue(0.0));
        valueView12.setValue(ModuleManager.tertiaryModules.panelSubtitleItem.formatValue(0.0));
        valueView13.setValue(ModuleManager.tertiaryModules.actionItem.formatValue(0.0));

    }


    /**
     * Guards on both summaryLoaded and a non-null summary before any field is read; if either
     * check fails, the cells are zeroed instead.
     */
    public void bindValues()
    {
        if (!activity.app.service.deviceListener.graphState.summaryLoaded ||
                activity.app.service.deviceListener.graphState.summary == null)
        {
        	resetValues();
            return;
        }

        // From here on, each cell is filled from one summary field and formatted by the item that
        // owns that cell's header and unit.
        valueView0.setValue(ModuleManager.tertiaryModules.subtitleItem.formatValue(activity.app.service.deviceListener.graphState.summary.time));
        valueView1.setValue(ModuleManager.tertiaryModules.captionItem.formatValue(activity.app.service.deviceListener.graphState.summary.distance));
        valueView2.setValue(ModuleManager.tertiaryModules.toggleItem.formatValue(activity.app.service.deviceListener.graphState.summary.speedAvg));
        valueView3.setValue(ModuleManager.tertiaryModules.radioItem.formatValue(activity.app.service.deviceListener.graphState.summary.pace500Avg));
        valueView4.setValue(ModuleManager.tertiaryModules.dateItem.formatValue(activity.app.service.deviceListener.graphState.summary.heartRateAvg));
        valueView5.setValue(ModuleManager.tertiaryModules.colorItem.formatValue(activity.app.service.deviceListener.graphState.summary.strokeRateAvg));
               
        valueView6.setValue(ModuleManager.tertiaryModules.cardItem.formatValue(activity.app.service.deviceListener.graphState.summary.powerAvg));
        valueView7.setValue(ModuleManager.tertiaryModules.sectionStartItem.formatValue(activity.app.service.deviceListener.graphState.summary.powerLeftAvg));
        valueView8.setValue(ModuleManager.tertiaryModules.sectionSubtitleItem.formatValue(activity.app.service.deviceListener.graphState.summary.powerRightAvg));
        // Splits the balance into two shares out of 100. For example, powerBalanceAvg 53.5 gives
        // formatValue(53.5) + " - " + formatValue(46.5). Both halves use the cardSubtitleItem
        // formatter.
        valueView9.setValue(ModuleManager.tertiaryModules.cardSubtitleItem.formatValue(activity.app.service.deviceListener.graphState.summary.powerBalanceAvg) + " - " + ModuleManager.tertiaryModules.cardSubtitleItem.formatValue(100.0 - activity.app.service.deviceListener.graphState.summary.powerBalanceAvg));
        valueView10.setValue(ModuleManager.tertiaryModules.tagItem.formatValue(activity.app.service.deviceListener.graphState.summary.angleAvg));
        valueView11.setValue(ModuleManager.tertiaryModules.panelItem.formatValue(activity.app.service.deviceListener.graphState.summary.angleLeftAvg));
        valueView12.setValue(ModuleManager.tertiaryModules.panelSubtitleItem.formatValue(activity.app.service.deviceListener.graphState.summary.angleRightAvg));
        // Cell 13 shows summary.mml2, formatted by actionItem.
        valueView13.setValue(ModuleManager.tertiaryModules.actionItem.formatValue(activity.app.service.deviceListener.graphState.summary.mml2));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
		// super.onCreateView sets the activity field that every later typeface and data access
		// relies on.
		super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_recall_summary_biorower_scull, container, false);

        // Each header cast relies on R.id.tvHeader0 to tvHeader13 all existing in
        // fragment_recall_summary_biorower_scull.
        headerLabel0 = (TextView) v.findViewById(R.id.tvHeader0);
        headerLabel1 = (TextView) v.findViewById(R.id.tvHeader1);
        headerLabel2 = (TextView) v.findViewById(R.id.tvHeader2);
        headerLabel3 = (TextView) v.findViewById(R.id.tvHeader3);
        headerLabel4 = (TextView) v.findViewById(R.id.tvHeader4);
        headerLabel5 = (TextView) v.findViewById(R.id.tvHeader5);
        headerLabel6 = (TextView) v.findViewById(R.id.tvHeader6);
        headerLabel7 = (TextView) v.findViewById(R.id.tvHeader7);
        headerLabel8 = (TextView) v.findViewById(R.id.tvHeader8);
        headerLabel9 = (TextView) v.findViewById(R.id.tvHeader9);
        headerLabel10 = (TextView) v.findViewById(R.id.tvHeader10);
        headerLabel11 = (TextView) v.findViewById(R.id.tvHeader11);
        headerLabel12 = (TextView) v.findViewById(R.id.tvHeader12);
        headerLabel13 = (TextView) v.findViewById(R.id.tvHeader13);

        // The value views must be TextViewValueUnitNoResize in the layout, since setValue and
        // setUnit below come from that type.
        valueView0 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue0);
        valueView1 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue1);
        valueView2 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue2);
        valueView3 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue3);
        valueView4 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue4);
        valueView5 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue5);
        valueView6 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue6);
        valueView7 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue7);
        valueView8 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue8);
        valueView9 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue9);
        valueView10 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue10);
        valueView11 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue11);
        valueView12 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue12);
        valueView13 = (TextViewValueUnitNoResize) v.findViewById(R.id.tvValue13);


        // All twenty-eight views take the activity's typeface, so the grid matches the other
        // session pages.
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

        // The Resources object is needed only for header 3; every other header text comes from its
        // module item.
        Resources resources = getResources();
        headerLabel0.setText(ModuleManager.tertiaryModules.subtitleItem.title.toUpperCase());
        headerLabel1.setText(ModuleManager.tertiaryModules.captionItem.title.toUpperCase());
        headerLabel2.setText(ModuleManager.tertiaryModules.toggleItem.title.toUpperCase());
        // Header 3 takes the PACE500m string resource instead of radioItem's title, and its value
        // view gets no unit below.
        headerLabel3.setText(resources.getString(R.string.PACE500m));
        headerLabel4.setText(ModuleManager.tertiaryModules.dateItem.title.toUpperCase());
        headerLabel5.setText(ModuleManager.tertiaryModules.colorItem.title.toUpperCase());
             
        headerLabel6.setText(ModuleManager.tertiaryModules.cardItem.title.toUpperCase());
        headerLabel7.setText(ModuleManager.tertiaryModules.sectionStartItem.title.toUpperCase());
        headerLabel8.setText(ModuleManager.tertiaryModules.sectionSubtitleItem.title.toUpperCase());
        headerLabel9.setText(ModuleManager.tertiaryModules.cardSubtitleItem.title.toUpperCase());
        headerLabel10.setText(ModuleManager.tertiaryModules.tagItem.title.toUpperCase());
        headerLabel11.setText(ModuleManager.tertiaryModules.panelItem.title.toUpperCase());
        headerLabel12.setText(ModuleManager.tertiaryModules.panelSubtitleItem.title.toUpperCase());
        headerLabel13.setText(ModuleManager.tertiaryModules.actionItem.title.toUpperCase());

        // Units are set for every value view except 0 and 3, so those two cells show only the
        // formatted value.
        valueView1.setUnit(ModuleManager.tertiaryModules.captionItem.subtitle);
        valueView2.setUnit(ModuleManager.tertiaryModules.toggleItem.subtitle);
        valueView4.setUnit(ModuleManager.tertiaryModules.dateItem.subtitle);
        valueView5.setUnit(ModuleManager.tertiaryModules.colorItem.subtitle);
             
        valueView6.setUnit(ModuleManager.tertiaryModules.cardItem.subtitle);
        valueView7.setUnit(ModuleManager.tertiaryModules.sectionStartItem.subtitle);
        valueView8.setUnit(ModuleManager.tertiaryModules.sectionSubtitleItem.subtitle);
        valueView9.setUnit(ModuleManager.tertiaryModules.cardSubtitleItem.subtitle);
        valueView10.setUnit(ModuleManager.tertiaryModules.tagItem.subtitle);
        valueView11.setUnit(ModuleManager.tertiaryModules.panelItem.subtitle);
        valueView12.setUnit(ModuleManager.tertiaryModules.panelSubtitleItem.subtitle);
        valueView13.setUnit(ModuleManager.tertiaryModules.actionItem.subtitle);


        // Called last, after every view is bound, so the grid shows current summary values or
        // zeros at once instead of waiting for event 120.
        bindValues();


        return v;
    }

}
