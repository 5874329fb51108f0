/*
 * Shows the recalled force signals of the current session in one scrollable chart with a four-row
 * colour legend, and lets the user choose the visible duration from the activity's shared range
 * tab bar. onCreateView builds a LabelledChart whose onUpdate re-measures and lays out the grid
 * labels, calls onReset to load the data and pick a zoom, and then colours and labels the legend
 * rows. refresh and onReset choose the tab the same way, from the current visible width and the
 * stored "tab_recall_signals_id" setting, and onTabSelected stores the chosen duration and applies
 * it as zoom. onActivityCreated restores the pager page from "recall_subscreen_index".
 */
package com.dev.biorower.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.DurationAdapter;
import com.dev.biorower.app.calendar.LabelledChart;
import com.dev.biorower.app.workout.StereoSampleBuffer;
import com.dev.biorower.form.items.BaseModules;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphView;

public class RecallSignalsFragment2 extends BaseRecallFragment implements TabView.TabListener{

    public static RecallSignalsFragment2 newInstance() {
        return new RecallSignalsFragment2();
    }

    /**
     * Supplies the duration tabs. loadDurations builds them from the model's pageCount, and
     * getValue maps a tab to the value passed to setZoom.
     */
    DurationAdapter signalsHelper;

    GraphView signalsGraph;
    LabelledChart  signalsModel;

    /**
     * Holds four legend rows, indexed 0 to 3 by setParamValue. Each row's background is tinted and
     * its matching label gets the text.
     */
    View[] paramViews;
    TextView[] paramLabels;

    @Override
    public void refresh() {
        super.refresh();
        activity.rangeTabView.setModel(signalsHelper);
        activity.rangeTabView.setVisibility(View.VISIBLE);

        // The tabs are rebuilt from pageCount before selectDuration, so the selection is made
        // against the current list.
        signalsHelper.loadDurations(signalsModel.pageCount);

        // Tab choice: round the visible width, cap it at the stored setting (default 60), and use
        // 0 if the result equals the full data width. For example, a view width of 120.4 with 60
        // stored gives 60, and a view width of 45 with 60 stored and a data width of 45 gives 0.
        int pos = Math.round(signalsModel.viewport.viewRect.width());

        int value =  activity.app.service.settings.getInt2("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        if(pos == signalsModel.viewport.dataRect.width()){
            pos = 0;
        }
        signalsHelper.selectDuration(pos);
        signalsHelper.notifyListeners();
        activity.rangeTabView.setListener(RecallSignalsFragment2.this);
        activity.rangeTabView.requestLayout();
        activity.updateTabRangeLayout();
    }


    @Override
    public void onTabSelected(int index) {
        // Stores the tapped tab's value, so later refresh and onReset calls cap the visible width
        // at it. The zoom then uses the adapter's selected tab.
        activity.app.service.settings.putInt("tab_recall_signals_id", signalsHelper.getValue(index));
        signalsModel.setZoom(signalsHelper.getValue(signalsHelper.getSelectedTab()));
        // Only the range is renotified here. onReset rebuilds the model instead, because it also
        // loads new data.
        signalsModel.notifyRangeChanged();
    }

    /**
     * Needs index in 0..3, and rows whose views are missing are skipped. SRC_IN keeps the
     * background's shape and fills it with the given colour.
     */
    public void setParamValue(int index, String name, int color){

        View vParamRow = paramViews[index];
        TextView tvParamValue = paramLabels[index];

        if (vParamRow != null && tvParamValue != null) {
            vParamRow.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            tvParamValue.setText(name);
        }
    }

    @Override
    public void onReset() {

        // Session modes 1 and 3 turn groupMode on, and every other mode turns it off.
        if(activity.app.service.deviceListener.session.sessionMode == 1
                || activity.app.service.deviceListener.session.sessionMode == 3){
            signalsModel.groupMode = true;
        }else {
            signalsModel.groupMode = false;
        }

        // When a split is selected (currentIndex is not -1), only the split header is passed, with
        // null splits and workout. When it is -1, the session's splits and workout are passed too.
        // The cast requires splitHeader to be a StereoSampleBuffer or null.
        if(activity.app.service.deviceListener.session.currentIndex != -1) {

            signalsModel.setItems(
                    (StereoSampleBuffer) activity.app.service.deviceListener.session.splitHeader,
                    null,
                    null);

        }else {

            signalsModel.setItems(
                    (StereoSampleBuffer) activity.app.service.deviceListener.session.splitHeader,
                    activity.app.service.deviceListener.session.currentSession.splits,
                    activity.app.service.deviceListener.session.currentSession.workout);

        }

        signalsModel.prefix = ((activity.app.service.deviceListener.session.sessionMode == 3) ?
                getResources().getString(R.string.I) :
                getResources().getString(R.string.LAP) + " ");

        // Same tab choice as refresh, but no tab event follows here, so the zoom is applied
        // directly and the model is rebuilt.
        signalsHelper.loadDurations(signalsModel.pageCount);

        int pos = Math.round(signalsModel.viewport.viewRect.width());

        int value =  activity.app.service.settings.getInt2("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        if(pos == signalsModel.viewport.dataRect.width()){
            pos = 0;
        }
        signalsHelper.selectDuration(pos);
        signalsModel.setZoom(signalsHelper.getValue(signalsHelper.getSelectedTab()));
        signalsModel.rebuild();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Falls back to page 0 when the service is null.
        activity.pager.setCurrentItem(activity.app.service!=null? activity.app.service.settings.getInt2("recall_subscreen_index", 0):0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        signalsHelper = new DurationAdapter(activity);

        View view = inflater.inflate(R.layout.fragment_recall_signals, container, false);

        signalsGraph = (GraphView) view.findViewById(R.id.gvSignals);

        paramViews = new View[4];
        paramViews[0] = view.findViewById(R.id.vParam0);
        paramViews[1] = view.findViewById(R.id.vParam1);
        paramViews[2] = view.findViewById(R.id.vParam2);
        paramViews[3] = view.findViewById(R.id.vParam3);

        paramLabels = new TextView[4];
        paramLabels[0] = (TextView) view.findViewById(R.id.tvParam0);
        paramLabels[1] = (TextView) view.findViewById(R.id.tvParam1);
        paramLabels[2] = (TextView) view.findViewById(R.id.tvParam2);
        paramLabels[3] = (TextView) view.findViewById(R.id.tvParam3);

        signalsGraph.setTypeface(activity.typeface);
        paramLabels[0].setTypeface(activity.typeface);
        paramLabels[1].setTypeface(activity.typeface);
        paramLabels[2].setTypeface(activity.typeface);
        paramLabels[3].setTypeface(activity.typeface);

        // onUpdate re-measures and lays out the graph's grid labels whenever the model calls it.
        signalsModel = new LabelledChart(false, getResources().getString(R.string.LAP), activity){
            @Override
            public void onUpdate() {
                signalsGraph.grid.measureLabels();
                signalsGraph.grid.layoutLabels();
            }
        };

        signalsGraph.setModel(signalsModel);
        signalsGraph.scrollHelper.enabled = true;
        // post runs the range notification later on the UI thread, after onCreateView has returned
        // and onReset has loaded the data.
        signalsGraph.post(new Runnable() {
            @Override
            public void run() {
                signalsModel.notifyRangeChanged();
            }
        });

        // Must run after signalsModel and signalsHelper are created, because it uses both.
        onReset();

        BaseModules baseModules = activity.app.service.syncManager.baseModules;

        Module leftHandleForceModule = baseModules.baseModule1016;
        Module rightHandleForceModule = baseModules.baseModule1017;

        // Rows 0 and 1 use the left colour and rows 2 and 3 the right colour. Rows 1 and 3 show
        // module titles, and rows 0 and 2 show force strings.
        int lb = getResources().getColor(R.color.br_balance_left);
        int rb = getResources().getColor(R.color.br_balance_right);

        setParamValue(0, getResources().getString(R.string.ForceLN), lb);
        setParamValue(1, leftHandleForceModule.getTitle(), lb);
        setParamValue(2, getResources().getString(R.string.ForceRN), rb);
        setParamValue(3, rightHandleForceModule.getTitle(), rb);

        return view;
    }
}
