/*
 * Shows the current session's strokes on a paged graph of up to three user-chosen parameters, with
 * range tabs and a zoom button, and keeps those choices in settings. onCreateView restores the
 * selected tab, the three parameter ids and the zoom scale, builds the PagedLabelAxis model and
 * feeds it the current session's split data. Session events reload, update or rebuild the model,
 * and tab changes and resets re-apply the zoom of the selected tab. Picking parameters goes
 * through the activity's shared state: the parameter button fills it and opens the select dialog,
 * and onItemChanged reads the result back when the sender is the graph model.
 */
package com.dev.biorower.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.LimitAdapter;
import com.dev.biorower.app.calendar.PagedLabelAxis;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.form.items.PlainModule;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphView;
import com.dev.biorower.views.graph.ZoomUtils;

public class RecallStrokesFragment2 extends SessionFragment2 implements TabView.TabListener {

    TabView tabView;
    LimitAdapter tabModel;
    PagedLabelAxis graphModel;

    RelativeLayout dashboardLayout;
    LinearLayout paramsLayout;
    LinearLayout groupByLayout;
    LinearLayout buttonsLayout;
    LinearLayout paramButtonsLayout;
    TextView[] paramLabels;
    View[] paramViews;
    GraphView graphView;
    View cursorView;
    Button scaleButton;

    public static RecallStrokesFragment2 newInstance() {
        return new RecallStrokesFragment2();
    }

    /**
     * A code of 0 marks an empty slot and an id with no module is skipped; count grows only when a
     * module is stored. Example: codes 1014, 0, 1005 with both modules found fill params[0] and
     * params[1] and return 2.
     */
    public int addParam(int code, PlainModule[] params, int count) {
        if (code != 0) {
            PlainModule module = ModuleManager.baseModules.getById(code);
            if (module != null)
                params[count++] = module;
        }
        return count;
    }

    public int addParams(PlainModule[] params) {
        int count = 0;

        // 1014, 1006 and 1005 are passed as fallbacks for unset keys; a stored 0, which
        // onItemChanged writes for unused slots, leaves that slot empty.
        count = addParam(activity.app.service.settings.getInt2("param_graph_session_strokes_0", 1014), params, count);
        count = addParam(activity.app.service.settings.getInt2("param_graph_session_strokes_1", 1006), params, count);
        count = addParam(activity.app.service.settings.getInt2("param_graph_session_strokes_2", 1005), params, count);

        return count;
    }

    @Override
    public void onPrepare() {
        // The last tab index is the fallback when no position was saved.
        tabModel.setSelectedTab(activity.app.service.settings.getInt2("tab_session_strokes_pos", tabModel.getTabCount() - 1));
        tabModel.notifyListeners();

        // The graph zooms to the value of the selected tab and is told to rescale.
        graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));
        graphModel.notifyScaleChanged();
    }

    @Override
    public void onTabSelected(int position) {
        // Only the position is saved; the zoom is then taken from the adapter's selected tab.
        activity.app.service.settings.putInt("tab_session_strokes_pos", position);

        graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));
        graphModel.notifyScaleChanged();
    }

    @Override
    public void onSessionEvent(IntBitSet e, Object arg) {
        super.onSessionEvent(e, arg);
        // Codes 45 and 126 reload the splits from the current session; code 126 also rebuilds the
        // model after the new data is set, and code 38 calls update.
        if (e.containsAny(45, 126)) {
            graphModel.setData(activity.app.service.deviceListener.session.currentSession.splitContext, activity.app.service.deviceListener.session.currentSession.splits, activity.app.service.deviceListener.session.currentSession.workout);
            graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));
            graphModel.notifyScaleChanged();
        }
        if (e.contains(38))
            graphModel.update();
        if (e.contains(126))
            graphModel.rebuild();
    }

    public void showParams(PlainModule[] params, int count) {
        // Loops over all three label slots, so slots at or beyond count are hidden rather than
        // left showing old titles.
        for (int i = 0; i < paramLabels.length; i++) {
            View view = paramViews[i];
            TextView tvParam = paramLabels[i];

            if (i < count) {
                // The module's index field is used as the tint colour for the swatch background.
                view.getBackground().setColorFilter(
                        params[i].index,
                        PorterDuff.Mode.SRC_IN
                );
                view.setVisibility(View.VISIBLE);
                tvParam.setText(params[i].getTitle());
                tvParam.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                tvParam.setVisibility(View.GONE);
            }
        }

        // Legend widths change with the titles, so the layout is re-aligned afterwards.
        alignParamLayout();
    }

    @Override
    public void onReset() {
        // Clears the graph's data but keeps the selected tab's zoom.
        graphModel.setData(null, null, null);
        graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));
        graphModel.notifyScaleChanged();

    }

    @Override
    public void refresh() {
        super.refresh();

        // With no current session the graph is given null data.
        if (activity.app.service.deviceListener.session.currentSession != null)
            graphModel.setData(activity.app.service.deviceListener.session.currentSession.splitContext, activity.app.service.deviceListener.session.currentSession.splits, activity.app.service.deviceListener.session.currentSession.workout);
        else
            graphModel.setData(null, null, null);

        graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));
        graphModel.notifyScaleChanged();
    }

    @Override
    public void onItemChanged(Object sender) {
        // Only results for the graph model, which the parameter button set as pendingItem, are
        // handled. The loop stops at the first 0 id or at the end of selectedIds, and unknown ids
        // are skipped: {1006, 0, 1014} yields only 1006 with count 1.
        if (sender == graphModel) {
            PlainModule[] params = new PlainModule[3];
            int count = 0;
            for (int i = 0; i < params.length; i++) {
                if (i >= activity.state.selectedIds.length || activity.state.selectedIds[i] == 0)
                    break;
                PlainModule module = ModuleManager.baseModules.getById(activity.state.selectedIds[i]);
                if (module != null)
                    params[count++] = module;
            }

            // The same array and count go to the graph entries and to the legend.
            graphModel.setEntries(params, count);
            graphModel.notifyViewportChanged();

            showParams(params, count);

            // Empty slots are saved as 0 so addParams leaves them empty the next time the view is
            // created.
            activity.app.service.settings.putInt("param_graph_session_strokes_0", count > 0 ? params[0].key : 0);
            activity.app.service.settings.putInt("param_graph_session_strokes_1", count > 1 ? params[1].key : 0);
            activity.app.service.settings.putInt("param_graph_session_strokes_2", count > 2 ? params[2].key : 0);
        }
    }

    public void alignParamLayout() {
        // Runs only once the three layouts exist and while cursorView is null, which onCreateView
        // sets; the check itself is posted to run later on the UI thread.
        if (cursorView == null && paramsLayout != null && buttonsLayout != null && dashboardLayout != null)
            dashboardLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) paramsLayout.getLayoutParams();
                            RelativeLayout.LayoutParams buttonsParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();

                            // If legend and buttons fit side by side they share the row, both
                            // vertically centred; otherwise the buttons drop below lyParams with a
                            // top margin. Example: a 300 px legend plus 200 px buttons in a 480 px
                            // dashboard gives 500 > 480, so they stack.
                            if (paramsLayout.getWidth() + buttonsLayout.getWidth() <= dashboardLayout.getWidth()) {
                                buttonsParams.removeRule(RelativeLayout.BELOW);
                                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                buttonsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                buttonsParams.setMargins(0, 0, 0, 0);
                            } else {
                                buttonsParams.addRule(RelativeLayout.BELOW, R.id.lyParams);
                                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                buttonsParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                buttonsParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.graph_inset_top), 0, 0);
                            }

                            // The rule changes only take effect after a new layout pass.
                            dashboardLayout.requestLayout();
                        }
                    }
            );
    }

    public void updateScaleText() {
        scaleButton.setText(ZoomUtils.getZoomLabel(activity, graphModel.scale));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base is not used; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_recall_strokes, container, false);

        tabView = (TabView) view.findViewById(R.id.vTabRangeSession);
        graphView = (GraphView) view.findViewById(R.id.gvStrokes);
        // Kept null so alignParamLayout is allowed to run.
        cursorView = null;

        dashboardLayout = (RelativeLayout) view.findViewById(R.id.lyDashboard);
        paramsLayout = (LinearLayout) view.findViewById(R.id.lyParams);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.lyButtons);
        paramButtonsLayout = (LinearLayout) view.findViewById(R.id.lyBuParams);
        groupByLayout = (LinearLayout) view.findViewById(R.id.lyGroupBy);
        scaleButton = (Button) view.findViewById(R.id.buScale);
        paramViews = new View[]{
                (View) view.findViewById(R.id.vParam0),
                (View) view.findViewById(R.id.vParam1),
                (View) view.findViewById(R.id.vParam2)
        };
        paramLabels = new TextView[]{
                (TextView) view.findViewById(R.id.tvParam0),
                (TextView) view.findViewById(R.id.tvParam1),
                (TextView) view.findViewById(R.id.tvParam2)
        };
        // Only three parameter slots are used, so the fourth swatch and label are hidden.
        View vParam3 = (View) view.findViewById(R.id.vParam3);
        vParam3.setVisibility(View.GONE);

        TextView tvParam3 = (TextView) view.findViewById(R.id.tvParam3);
        tvParam3.setVisibility(View.GONE);

        tabView.setTypeface(activity.typeface);
        graphView.setTypeface(activity.typeface);
        scaleButton.setTypeface(activity.typeface);

        paramLabels[0].setTypeface(activity.typeface);
        paramLabels[1].setTypeface(activity.typeface);
        paramLabels[2].setTypeface(activity.typeface);
        groupByLayout.setVisibility(View.GONE);
        graphView.minPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_inset_top_small);
        View lyTabRange = view.findViewById(R.id.lyTabRangeSession);
        LinearLayout.LayoutParams tabRangeParams = (LinearLayout.LayoutParams) lyTabRange.getLayoutParams();
        // Only the top margin of the tab row is cleared; the other margins are kept.
        tabRangeParams.setMargins(tabRangeParams.leftMargin, 0, tabRangeParams.rightMargin, tabRangeParams.bottomMargin);

        tabModel = new LimitAdapter(activity);
        tabView.setModel(tabModel);
        // The adapter is set unlimited before the saved tab is restored and listeners are told.
        tabModel.setUnlimited();
        tabModel.setSelectedTab(activity.app.service.settings.getInt2("tab_session_strokes_pos", tabModel.getTabCount() - 1));
        tabModel.notifyListeners();

        tabView.setListener(this);
        tabView.requestLayout();

        // The legend is filled from settings before the graph model exists; the same params and
        // count are handed to the model below.
        PlainModule[] params = new PlainModule[3];

        int count = addParams(params);
        showParams(params, count);

        boolean showsLap = activity.app.service.deviceListener.session.sessionMode == 1
                || activity.app.service.deviceListener.session.sessionMode == 3;
        String lapString = activity.app.service.deviceListener.session.sessionMode == 3 ?
                getResources().getString(R.string.I) : getResources().getString(R.string.LAP) + " ";
        graphModel = new PagedLabelAxis(showsLap, lapString, activity);
        graphModel.setEntries(params, count);

        // The zoom scale is restored with 1.0 as the fallback, and the button label is set from
        // it.
        graphModel.scale = activity.app.service.settings.getFloat2("graph_session_strokes_scale", 1.0F);
        updateScaleText();

        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves to the next zoom step, saves it and updates the label.
                graphModel.setScale(ZoomUtils.cycleZoom(graphModel.scale));
                activity.app.service.settings.putFloat("graph_session_strokes_scale", graphModel.scale);
                updateScaleText();
            }
        });

        if (activity.app.service.deviceListener.session.currentSession != null)
            graphModel.setData(activity.app.service.deviceListener.session.currentSession.splitContext, activity.app.service.deviceListener.session.currentSession.splits, activity.app.service.deviceListener.session.currentSession.workout);
        else
            graphModel.setData(null, null, null);

        graphModel.zoomTo(tabModel.getValue(tabModel.getSelectedTab()));

        graphView.setModel(graphModel);

        graphView.scrollHelper.autoScroll = true;

        paramButtonsLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The graph model is set as pendingItem so onItemChanged recognises the
                        // dialog's result. selectedIds starts with the current entries' keys and 0
                        // for unused slots: with two entries it is {key0, key1, 0}.
                        activity.state.pendingItem = graphModel;
                        activity.state.items = ModuleManager.baseModules;
                        activity.state.selectedIds = new int[3];
                        for (int i = 0; i < activity.state.selectedIds.length; i++)
                            activity.state.selectedIds[i] = i < graphModel.entryCount ? graphModel.entries[i].key : 0;

                        activity.state.selectVisible = true;

                        activity.showSelectDialog();
                    }
                }
        );

        updateBottomMargin(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // In session mode 3 the model is rebuilt whenever the fragment resumes.
        if (activity.app.service.deviceListener.session.sessionMode == 3)
            graphModel.rebuild();
    }
}
