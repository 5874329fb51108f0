/*
 * Shows a graph of per-stroke data for the recalled session. It plots up to three chosen
 * parameters on a PagedLabelAxis model that a GraphView draws. onCreateView builds the views,
 * loads the saved parameter keys and zoom scale, then calls onReset to feed either the whole
 * session or one split into the axis model. refresh binds the activity's range tab bar to a
 * LimitAdapter, and picking a tab zooms the axis to that tab's value. Parameters are chosen
 * through the activity's select dialog via recallState, and onDataChanged applies and saves the
 * result.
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
import com.dev.biorower.form.items.PlainModule;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphView;
import com.dev.biorower.views.graph.ZoomUtils;

public class RecallStrokesFragment extends BaseRecallFragment implements TabView.TabListener{
	/**
	 * Range tab adapter, made unlimited in onCreateView. The value of its selected tab is what the
	 * axis model is zoomed to, both in onTabSelected and in onReset.
	 */
	LimitAdapter model;
	GraphView graphView;
	/**
	 * Axis model the graph draws: it holds the parameter entries, the zoom scale and the session
	 * data. It is also the token put in recallState.pendingItem, which onDataChanged compares by
	 * identity.
	 */
	PagedLabelAxis strokesModel;
	
	/**
	 * Set to null in onCreateView; adjustParamLayout only does its work while this is null.
	 */
	View anchorView;
	RelativeLayout dashboardLayout;
	LinearLayout paramsLayout;
	/**
	 * One colour square and one label per plotted parameter, indexed in step with the params
	 * arrays.
	 */
	View paramViews[];
	TextView paramTexts[];
	LinearLayout buttonsLayout;
	LinearLayout buttonParamsLayout;
	LinearLayout groupByLayout;
	Button scaleButton;

	public static RecallStrokesFragment newInstance(){
		return new RecallStrokesFragment();
	}
	
	// Appends the module for the given key, if any, and returns the next free index
	public int addParamStroke(int key, PlainModule params[], int index){
		// Key 0 marks an empty slot. Both it and a key with no matching module leave index
		// unchanged, so later modules fill the gap.
		if(key != 0) {
			PlainModule m = activity.app.service.syncManager.baseModules.getById(key);
			if(m != null) params[index++] = m;
		}
		return index;
	}
	
	/**
	 * Fills params, which must hold at least three, from the three saved slot keys, with 1014,
	 * 1006 and 1005 passed as defaults. Returns how many modules were found, with empty slots
	 * squeezed out: saved keys 1014, 0, 1005 put module 1014 at params[0] and module 1005 at
	 * params[1], and return 2.
	 */
	public int loadParams(PlainModule params[]){
		int i = 0;
		i = addParamStroke(activity.app.service.settings.getInt2("param_graph_recall_strokes_0", 1014), params, i);
		i = addParamStroke(activity.app.service.settings.getInt2("param_graph_recall_strokes_1", 1006), params, i);
		i = addParamStroke(activity.app.service.settings.getInt2("param_graph_recall_strokes_2", 1005), params, i);
		return i;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// The range tab bar belongs to the activity and RecallSummaryFragment hides it, so each
		// refresh rebinds it to this adapter and listener and makes it visible again.
		activity.rangeTabView.setModel(model);
		activity.rangeTabView.setVisibility(View.VISIBLE);
		// Restores the saved tab, defaulting to the last one, for example index 3 when there are
		// four tabs.
		model.setSelectedTab(activity.app.service.settings.getInt2("tab_session_strokes_pos", model.getTabCount()-1));
		model.notifyListeners();
		activity.rangeTabView.setListener(this);
		activity.rangeTabView.requestLayout();
		activity.onPreRender();	
	}
	
	@Override
	public void onTabSelected(int tab){
		// Saves the tab so refresh and onReset can restore it. The zoom reads the adapter's
		// selected tab, not the tab argument.
		activity.app.service.settings.putInt("tab_session_strokes_pos", tab);
		strokesModel.zoomTo(model.getValue(model.getSelectedTab()));
		strokesModel.notifyRangeChanged();
	}
	
	@Override
	public void onDataChanged(Object item) {	
		// Only handles the request this fragment started; the parameter button listener sets
		// pendingItem to strokesModel.
		if(item == strokesModel){
			PlainModule params[] = new PlainModule[3];
			int index = 0;
			// Takes selected ids in order until the first 0 or the end of selectedIds, at most
			// three, and skips ids with no module without stopping. For selectedIds {1006, 0,
			// 1005} only 1006 is kept and index ends at 1.
			for(int i = 0; i < params.length; i++){
				if(i >= activity.recallState.selectedIds.length || activity.recallState.selectedIds[i] == 0) break;
				PlainModule m = activity.app.service.syncManager.baseModules.getById(activity.recallState.selectedIds[i]);
				if(m != null)  params[index++] = m ;
			}
			strokesModel.setEntries(params, index);
			strokesModel.notifyViewportChanged();
			updateParamViews(params, index);
			// Unused slots are saved as 0, which addParamStroke treats as empty, so the next
			// loadParams rebuilds the same compacted list.
			activity.app.service.settings.putInt("param_graph_recall_strokes_0", index > 0 ? params[0].key : 0);
			activity.app.service.settings.putInt("param_graph_recall_strokes_1", index > 1 ? params[1].key : 0);
			activity.app.service.settings.putInt("param_graph_recall_strokes_2", index > 2 ? params[2].key : 0);
		}
	}
	
	/**
	 * Shows the first size square and label pairs, tinting each square with the module's index
	 * used as a colour, and hides the remaining pairs. The row widths change as a result, so the
	 * layout is rechecked at the end.
	 */
	public void updateParamViews(PlainModule params[], int size){
		for(int i = 0; i < paramTexts.length; i++){
			View sq = paramViews[i];
			TextView tv = paramTexts[i];
			if(i < size){
				sq.getBackground().setColorFilter(params[i].index, PorterDuff.Mode.SRC_IN);
				sq.setVisibility(View.VISIBLE);
				tv.setText(params[i].getTitle());
				tv.setVisibility(View.VISIBLE);
			} else {
				sq.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}
		adjustParamLayout();
	}
	
	@Override
	public void onReset() {
		// Session modes 1 and 3 set showAll; every other mode clears it.
		if(activity.app.service.deviceListener.session.sessionMode == 1 || 
				activity.app.service.deviceListener.session.sessionMode == 3){
			strokesModel.showAll = true;
		} else strokesModel.showAll = false;
		// currentIndex -1 means the whole session, so the axis gets the split context, the split
		// list and the workout, and the label prefix is chosen. Any other index loads only that
		// split's context, and prefix keeps its previous value.
		if(activity.app.service.deviceListener.session.currentIndex == -1){
			strokesModel.setData(activity.app.service.deviceListener.session.currentSession.splitContext, 
					activity.app.service.deviceListener.session.currentSession.splits,
					activity.app.service.deviceListener.session.currentSession.workout);
			strokesModel.prefix = activity.app.service.deviceListener.session.sessionMode == 3 ?
					getResources().getString(R.string.I) :
					getResources().getString(R.string.LAP) + " ";
		} else {
			strokesModel.setData(activity.app.service.deviceListener.session.currentSession.getSplitContextAt(activity.app.service.deviceListener.session.currentIndex), null, null);
		}
		strokesModel.fullView = true;
		// Needs model to exist already, since it reads the saved tab's value the same way refresh
		// does.
		strokesModel.zoomTo(model.getValue(activity.app.service.settings.getInt2("tab_session_strokes_pos", model.getTabCount()-1)));
		strokesModel.notifyRangeChanged();
	}
	
	// Puts the buttons beside the parameters when both fit in one row, otherwise below them
	public void adjustParamLayout(){
		if(anchorView != null || paramsLayout == null || buttonsLayout == null || dashboardLayout == null) return;
		// Posted so the widths are read after the pending layout pass has measured the views. With
		// parameters at 300px and buttons at 200px in a 600px dashboard, 500 <= 600, so both rows
		// stay side by side and centred vertically. If 700px were needed, the buttons would move
		// below lyParams with a graph_inset_top top margin.
		dashboardLayout.post(new Runnable() {
            @Override
            public void run() {
            	RelativeLayout.LayoutParams pPara = (RelativeLayout.LayoutParams)paramsLayout.getLayoutParams();
    			RelativeLayout.LayoutParams bPara = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
    			if(paramsLayout.getWidth() + buttonsLayout.getWidth() <= dashboardLayout.getWidth()){
    				bPara.removeRule(RelativeLayout.BELOW);
    				pPara.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    				bPara.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    				bPara.setMargins(0, 0, 0,0);
    			} else {
    				bPara.addRule(RelativeLayout.BELOW, R.id.lyParams);
    				pPara.removeRule(RelativeLayout.CENTER_VERTICAL);
    				bPara.removeRule(RelativeLayout.CENTER_VERTICAL);
    				bPara.setMargins(0, getResources().getDimensionPixelSize(R.dimen.graph_inset_top), 0,0);
    			}
    			dashboardLayout.requestLayout();
            }
        });
	}
	
	public void updateScaleLabel(){
		// The label is derived from the current scale, so it must be refreshed after every scale
		// change.
		scaleButton.setText(ZoomUtils.getZoomLabel(activity, strokesModel.scale));
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Created before onReset, which reads its tab values.
		model = new LimitAdapter(activity);
		model.setUnlimited();
		
        View rootView = inflater.inflate(R.layout.fragment_recall_strokes, container, false);
        graphView = (GraphView)rootView.findViewById(R.id.gvStrokes);
        anchorView = null;
        dashboardLayout = (RelativeLayout)rootView.findViewById(R.id.lyDashboard);
		paramsLayout = (LinearLayout)rootView.findViewById(R.id.lyParams);
		buttonsLayout = (LinearLayout)rootView.findViewById(R.id.lyButtons);
		buttonParamsLayout = (LinearLayout)rootView.findViewById(R.id.lyBuParams);
		groupByLayout = (LinearLayout)rootView.findViewById(R.id.lyGroupBy);
		scaleButton = (Button)rootView.findViewById(R.id.buScale);

		paramViews = new View[3];
		paramViews[0] = rootView.findViewById(R.id.vParam0);
		paramViews[1] = rootView.findViewById(R.id.vParam1);
		paramViews[2] = rootView.findViewById(R.id.vParam2);
		paramTexts = new TextView[3];
		paramTexts[0] = (TextView)rootView.findViewById(R.id.tvParam0);
		paramTexts[1] = (TextView)rootView.findViewById(R.id.tvParam1);
		paramTexts[2] = (TextView)rootView.findViewById(R.id.tvParam2);
		// The layout includes a fourth parameter pair and a session range row, which this page
		// does not use.
		rootView.findViewById(R.id.vParam3).setVisibility(View.GONE);
		rootView.findViewById(R.id.tvParam3).setVisibility(View.GONE);
		rootView.findViewById(R.id.lyTabRangeSession).setVisibility(View.GONE);
        
        graphView.setTypeface(activity.typeface);
        scaleButton.setTypeface(activity.typeface);
        paramTexts[0].setTypeface(activity.typeface);
		paramTexts[1].setTypeface(activity.typeface);
		paramTexts[2].setTypeface(activity.typeface);

		groupByLayout.setVisibility(View.GONE);

	    buttonParamsLayout.setOnClickListener(new View.OnClickListener() {
	    	@Override
            public void onClick(View v){
	    		// Prepares the parameter picker. pendingItem marks the request as this graph's,
	    		// and selectedIds starts from the current entries padded with 0, so two entries
	    		// give {key0, key1, 0}.
	    		activity.recallState.pendingItem = strokesModel;
	    		activity.recallState.items = activity.app.service.syncManager.baseModules;
	    		activity.recallState.selectedIds = new int[3];
	    		for(int i = 0; i < activity.recallState.selectedIds.length; i++){
	    			activity.recallState.selectedIds[i] = i < strokesModel.entryCount ? strokesModel.entries[i].key : 0;
	    		}
	    		activity.recallState.selectVisible = true;
	    		activity.showSelectDialog();	
	        }
	     });
		// The parameter views are filled before strokesModel exists; updateParamViews does not use
		// it.
		PlainModule params[] = new PlainModule[3];
		int numParams = loadParams(params);
		updateParamViews(params, numParams);
		strokesModel = new PagedLabelAxis(false, getResources().getString(R.string.LAP), activity);
        strokesModel.setEntries(params, numParams);
        // Saved scale with a default of 1.0, applied before the first label update.
        strokesModel.scale = activity.app.service.settings.getFloat2("graph_recall_strokes_scale", 1.0F);
        updateScaleLabel();
        scaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press moves to the next zoom step and saves it under the same key read at
				// creation.
				strokesModel.setScale(ZoomUtils.cycleZoom(strokesModel.scale));
				activity.app.service.settings.putFloat("graph_recall_strokes_scale", strokesModel.scale);
				updateScaleLabel();
			}
		});
        // Runs only after the entries, scale and tab adapter are set, so the first data load has
        // all of them.
        onReset();
        
        graphView.setModel(strokesModel);
		graphView.scrollHelper.enabled = true;
        return rootView;
    }
	
}
