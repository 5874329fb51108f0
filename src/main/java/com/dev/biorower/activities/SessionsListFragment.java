/*
 * Lists workout sessions in a pager page, and AppUtils.isEnabledByDefault picks one of two modes
 * throughout the class. When the flag is false, SessionsAdapter shows date, time, duration,
 * distance and power, with a popup menu to delete or upload. When it is true, LocalSessionsAdapter
 * shows file-based rows whose action button deletes. Both adapters read activity.state.listItems
 * and ask recordQueue for more rows when scrolled to the end. A row click stores the session in
 * activity.state.connectionInfo and either requests it or imports it through reportsListState.
 * onSessionEvent then uploads it, opens ActivityRecall or reports a failure.
 */
package com.dev.biorower.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.FileDeleteTask;
import com.dev.biorower.app.ImportController;
import com.dev.biorower.app.RecordQueue;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.text.SimpleDateFormat;

public class SessionsListFragment extends BaseRecallFragment2 {
	SimpleDateFormat format=new SimpleDateFormat("MMMM d, yyyy HH:mm:ss");
	public static BaseRecallFragment2 newInstance(){
		BaseRecallFragment2 fragment = new SessionsListFragment();
		return fragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The saved subscreen index selects the pager page, with a separate key for reports mode
		// and sessions mode. It falls back to page 0 when the service is not available.
		int type = (activity.app.service != null ) ? activity.app.service.settings.getInt2(activity.state.reportsMode ? 
				"reports_subscreen_index" : "sessions_subscreen_index", 0) : 0;
		activity.viewPager.setCurrentItem(type);		
	}

	public class SessionsAdapter extends TouchAdapter {
		@Override
		public void handleScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			RecordQueue queue = activity.app.service.deviceListener.recordQueue;
			// Loading starts once the last row is visible; for example, first 5 plus 10 visible
			// equals a total of 15. The total includes the trailing loading row.
			if(!queue.complete && (firstVisibleItem + visibleItemCount) == totalItemCount){
				queue.load();
			}
		}
		@Override
		public int getCount() {
			// While hasActiveSession is set there is one extra trailing row, which getView draws
			// as a loading row.
			return activity.state.listItems.size() + (activity.state.hasActiveSession ? 1 : 0);
		}
		@Override
		public Object getItem(int position) {
			// Positions past the list, meaning the trailing row, have no item and return null.
			if(position < activity.state.listItems.size())
				return activity.state.listItems.get(position);
			else
				return null;
		}
		@Override
		public long getItemId(int position) {
			// A listed row's id is its fileHash, and the trailing row's id is 0.
			if(position < activity.state.listItems.size())
				return activity.state.listItems.get(position).fileHash;
			else
				return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View row;
			if(position < activity.state.listItems.size()){
				final WorkoutFileInfo session = activity.state.listItems.get(position);
				row = inflater.inflate(R.layout.list_item_recent_session, null);
				// The selected row is br_tgray, and other rows alternate by parity; for example,
				// unselected position 3 gets br_tgray_t.
				int color = activity.getResources().getColor( position == selectedPosition ? R.color.br_tgray : (position % 2 == 0 ? R.color.br_tgray_tt :  R.color.br_tgray_t) );
				TextView textView = (TextView) row.findViewById(R.id.tvNumber);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					// The displayed number is 1-based, so position 0 shows "1.".
					textView.setText(String.valueOf(position + 1) + ".");
				}
				textView = (TextView) row.findViewById(R.id.tvDate);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(session.dateText);
				}
				textView = (TextView) row.findViewById(R.id.tvTime);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(session.timeText);
				}
				textView = (TextView) row.findViewById(R.id.tvDuration);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(ModuleManager.extendedModules.extModule2001.formatValue(session.duration));
				}
				textView = (TextView) row.findViewById(R.id.tvDistance);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(ModuleManager.extendedModules.extModule2002.formatValue(session.distance));
				}
				textView = (TextView) row.findViewById(R.id.tvPower);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(ModuleManager.extendedModules.extModule2028.formatValue(session.powerAvg));
				}
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.lyActions);
				if(layout != null){
					layout.setBackgroundColor(color);
					layout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup is themed through a wrapper around the app context. The
							// Strava and TrainingPeaks upload entries are added, at order 2, only
							// for sessions not yet uploaded there.
							ContextThemeWrapper wrapper = new ContextThemeWrapper(activity.app, R.style.MyPopupMenu);
							PopupMenu popup = new PopupMenu(wrapper, v);
							popup.getMenuInflater().inflate(R.menu.menu_session, popup.getMenu());
							if(!session.uploadedToStrava)
								popup.getMenu().add(Menu.NONE, R.id.action_upload_strava, 2, R.string.UPLOAD2STRAVA);
							if(!session.uploadedToTrainingPeaks)
								popup.getMenu().add(Menu.NONE, R.id.action_upload_tp, 2, R.string.UPLOAD2TP);
							popup.show();
							popup.setOnMenuItemClickListener(new OnMenuItemClickListener(){
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()) {
									case R.id.action_delete:
										// Delete is not immediate; it goes through
										// confirmDeleteSession, which only shows a confirmation
										// message.
										confirmDeleteSession(session.fileHash, session.fileName, session.dateText, session.timeText);
										break;
									case R.id.action_upload_strava:
										uploadSession(session, true);
										break;
									case R.id.action_upload_tp:
										uploadSession(session, false);
										break;
									}
									return true;
								}
							});
						}});
				}
				
				// Data rows are tagged with their session, and the loading row is tagged null.
				row.setTag(session);
			} else {
				row = inflater.inflate(R.layout.list_item_recent_session_loading, null);
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.lyItem);
				TextView textView = (TextView) row.findViewById(R.id.tvLabel);
				ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.pbProgress);
				if(layout != null && textView != null && progressBar != null){
					// The loading row is disabled and takes the alternating background by parity,
					// so it matches the row pattern above it.
					layout.setBackground(getResources().getDrawable(position % 2 == 0 ? R.drawable.selector_listview_alt_0 : R.drawable.selector_listview_alt_1));
					progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light), android.graphics.PorterDuff.Mode.SRC_IN);
					textView.setTypeface(activity.typeface);
					layout.setEnabled(false);
					textView.setEnabled(false);
					textView.setText(R.string.Loading);
					progressBar.setVisibility(View.VISIBLE);
				}
				row.setTag(null);
			}
			return row;
		}
	}
	/**
	 * Mirrors SessionsAdapter for file-based sessions, but it always has at least one row, so an
	 * empty list can show a message.
	 */
	public class LocalSessionsAdapter extends TouchAdapter {
		@Override
		public void handleScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			RecordQueue queue = activity.app.service.deviceListener.recordQueue;
			if(!queue.complete && (firstVisibleItem + visibleItemCount) == totalItemCount){
				queue.load();
			}
		}
		@Override
		public int getCount() {
			int size = activity.state.listItems.size() + (activity.state.hasActiveSession ? 1 : 0);
			// For example, 0 items and no active session give 1 row. getView draws that row with
			// the NoSessions text and hides the progress bar.
			if(size == 0) size = 1;
			return size; 
		}
		@Override
		public Object getItem(int position) {
			if(position < activity.state.listItems.size() )
				return activity.state.listItems.get(position);
			else
				return null;
		}
		@Override
		public long getItemId(int position) {
			if(position < activity.state.listItems.size() )
				return activity.state.listItems.get(position).hashCode();
			else
				return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View row;
			if( position < activity.state.listItems.size()){
				row = inflater.inflate(R.layout.list_item_recent_session_local, null);
				
				final WorkoutFileInfo session = activity.state.listItems.get(position);
				int color = activity.getResources().getColor( position == selectedPosition ? R.color.br_tgray : (position % 2 == 0 ? R.color.br_tgray_tt :  R.color.br_tgray_t) );
				TextView textView = (TextView) row.findViewById(R.id.tvNumberLocal);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(String.valueOf(position + 1) + ".");
				}
				textView = (TextView) row.findViewById(R.id.tvDateTimeLocal);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(session.dateText + " " + session.timeText);
				}
				textView = (TextView) row.findViewById(R.id.tvUserLocal);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(session.prefix);
				}
				textView = (TextView) row.findViewById(R.id.tvSessionType);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					textView.setText(Session.getTypeLabel(session.kind, getResources()));
				}
				textView = (TextView) row.findViewById(R.id.tvDevTypeLocal);
				if(textView != null){
					textView.setTypeface(activity.typeface);
					textView.setBackgroundColor(color);
					Resources res = getResources();
					// The device name comes from groupIndex. When isNotSweepOrScull returns false,
					// the left or right side label is appended after a space.
					String label = res.getString(AppUtils.DeviceModeConfig.nameRes(session.groupIndex));
					if(!AppUtils.DeviceModeConfig.isNotSweepOrScull(session.groupIndex))
						label += " " + res.getString(AppUtils.DeviceModeConfig.leftRightString(session.leftSide));
					textView.setText(label);
				}
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.lyActionsLocal);
				if(layout != null){
					layout.setBackgroundColor(color);
					layout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDeleteLocalSession(session.file);
						}});
				}
				row.setTag(session);
			} else{
				row = inflater.inflate(R.layout.list_item_recent_session_loading, null);
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.lyItem);
				TextView textView = (TextView) row.findViewById(R.id.tvLabel);
				ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.pbProgress);
				// check null
				if(layout != null && textView != null && progressBar != null){
					layout.setBackground(getResources().getDrawable(position % 2 == 0 ? R.drawable.selector_listview_alt_0 : R.drawable.selector_listview_alt_1));
					textView.setTypeface(activity.typeface);

					layout.setEnabled(false);
					textView.setEnabled(false);
					int textId;
					// The trailing row says Loading with a tinted spinner while a session is
					// active, and says NoSessions without a spinner otherwise.
					if(activity.state.hasActiveSession){
						textId = R.string.Loading;	
						progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light), android.graphics.PorterDuff.Mode.SRC_IN);
						progressBar.setVisibility(View.VISIBLE);
					} else {
						textId = R.string.NoSessions;
						progressBar.setVisibility(View.GONE);
					}
					textView.setText(textId);
				}
				row.setTag(null);
			}
			return row;
		}
	}

	/**
	 * This acts only when the flag is false, which is the mode that uses SessionsAdapter. It
	 * resets the shared delete dialog state, records the expected hash and shows a confirmation.
	 * The label falls back to date and time when fileName is empty; for example, "" becomes date +
	 * " " + time.
	 */
	public void confirmDeleteSession(long hash, String fileName, String date, String time){
		if(!AppUtils.isEnabledByDefault){
			activity.app.service.deviceListener.deleteDialogState.reset();
			activity.app.service.deviceListener.deleteDialogState.expectedId = hash;
			activity.app.service.deviceListener.deleteDialogState.label = TextUtils.isEmpty(fileName) ? date + " " + time : fileName;
			activity.showMessage(R.string.ConfirmDeleteSession);
		}
	}

	public void uploadSession(WorkoutFileInfo session, boolean toStrava){
		// connectionInfo keeps the session, so the upload started later in onSessionEvent sends
		// this same item. The request passes true plus the Strava-or-TrainingPeaks choice.
		activity.state.connectionInfo = session;
		activity.app.service.deviceListener.reportsListState.reset();
		activity.app.service.deviceListener.reportsListState.requestSession(activity.state.connectionInfo.fileHash, true, toStrava);
	}

	@Override
	public void onSessionEvent(IntBitSet messageId, Object data) {
		super.onSessionEvent(messageId, data);
		messageId.containsAny(121, 122);
		// On message 123 with state 3, a ready result starts the upload under a progress
		// indicator. Otherwise ActivityRecall opens with request code 10323, but only when the
		// flag is false or data is present.
		if(messageId.contains(123)){
			// 3: request done, 4: request failed
			int state = activity.app.service.deviceListener.reportsListState.state;
			if(state == 3){
				if(activity.app.service.deviceListener.reportsListState.ready){
					activity.runWithProgress(R.string.BigProgress, new Runnable(){
						@Override
						public void run() {
							activity.app.service.deviceListener.uploadSession.clearStatus();
							activity.app.service.deviceListener.uploadSession.clearErrors();
							// Both mode arguments are 1 in localMode and 2 otherwise.
							// connectionInfo was set by uploadSession or by the row click.
							activity.app.service.deviceListener.uploadSession.startUpload(
									activity.app.service.deviceListener.reportsListState.localMode ? 1 : 2, 
									activity.app.service.deviceListener.reportsListState.localMode ? 1 : 2, 
									activity.state.connectionInfo, null);
						}
					});
				} else if(!AppUtils.isEnabledByDefault || data != null){
					// sessionC is enabled and given the event data as its current item before the
					// recall activity starts. data must be a WorkoutFileInfo or null, or the cast
					// throws.
					activity.app.service.deviceListener.sessionC.enabled = true;
					activity.app.service.deviceListener.sessionC.currentItem = (WorkoutFileInfo) data;
					activity.startActivityForResult(new Intent(activity, ActivityRecall.class), 10323);
				}
			} else if(state == 4){
				activity.hideProgress();
				activity.showMessage(R.string.FailedToReadSessionData);
			}
		}
		if(messageId.contains(124)){
			int state = activity.app.service.deviceListener.reportsListState.state;
			// Message 124 only reports a delete failure; nothing is shown on success.
			if(state == 4){
				activity.showMessage(R.string.FailedToDeleteSessionData);
			}
		}
	}

	public void confirmDeleteLocalSession(File file) {
		// This acts only when the flag is true. In that mode deleteDialogState must be a
		// FileDeleteTask, or the cast below throws, and the label is the file name.
		if(AppUtils.isEnabledByDefault){
			activity.app.service.deviceListener.deleteDialogState.reset();
			((FileDeleteTask) activity.app.service.deviceListener.deleteDialogState).file = file;
			activity.app.service.deviceListener.deleteDialogState.label = file.getName();
			activity.showMessage(R.string.ConfirmDeleteSession);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view returned by super is discarded, and this fragment inflates its own layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(R.layout.fragment_reports_list, container, false);
		
		// Exactly one of the two header variants is visible, chosen by the flag.
		LinearLayout header = (LinearLayout) mainView.findViewById(R.id.iHeader);
		if(header != null )
			header.setVisibility(!AppUtils.isEnabledByDefault ? View.VISIBLE : View.GONE);
		LinearLayout headerLocal = (LinearLayout) mainView.findViewById(R.id.iHeaderLocal);
		if(headerLocal != null )
			headerLocal.setVisibility(AppUtils.isEnabledByDefault ? View.VISIBLE : View.GONE);
		
		// The height is read from the iHeader variant in both modes, before header is reused. The
		// active mode's height container is then set 16 smaller; for example, 60 becomes 44.
		int height = header.getLayoutParams().height;
		header = (LinearLayout) mainView.findViewById(AppUtils.isEnabledByDefault ? R.id.lyHeightLocal : R.id.lyHeight );
		if(header != null){
			header.getLayoutParams().height = (height - 16);
		}
		
		TextView textView = (TextView) mainView.findViewById(AppUtils.isEnabledByDefault ? R.id.tvNumberLocal : R.id.tvNumber);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText("#");
			textView.setGravity(Gravity.RIGHT | (AppUtils.isEnabledByDefault ? Gravity.CENTER_VERTICAL : Gravity.TOP));
		}
		textView = (TextView) mainView.findViewById( R.id.tvUserLocal);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText(R.string.USER);
			textView.setGravity(Gravity.CENTER);
		}
		textView = (TextView) mainView.findViewById(R.id.tvSessionType);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText(R.string.TYPE);
			textView.setGravity(Gravity.CENTER);
		}
		// Local mode uses one combined date-and-time column and a device column, while the other
		// mode uses separate date and time columns.
		if(AppUtils.isEnabledByDefault){
			textView = (TextView) mainView.findViewById(R.id.tvDateTimeLocal);
			if(textView != null){
				textView.setTypeface(activity.typeface);
				textView.setText(R.string.DATENTIME);
				textView.setGravity(Gravity.CENTER);
			}
			textView = (TextView) mainView.findViewById( R.id.tvDevTypeLocal);
			if(textView != null){
				textView.setTypeface(activity.typeface);
				textView.setText(R.string.DEVICE);
				textView.setGravity(Gravity.CENTER);
			}
		} else {
			textView = (TextView) mainView.findViewById(R.id.tvDate);
			if(textView != null){
				textView.setTypeface(activity.typeface);
				textView.setText(R.string.DATE);
				textView.setGravity(AppUtils.isEnabledByDefault ?  Gravity.CENTER : (Gravity.CENTER_HORIZONTAL | Gravity.TOP));
			}
			textView = (TextView) mainView.findViewById( R.id.tvTime);
			if(textView != null){
				textView.setTypeface(activity.typeface);
				textView.setText(R.string.TIME);
				textView.setGravity(AppUtils.isEnabledByDefault ? Gravity.CENTER : (Gravity.CENTER_HORIZONTAL | Gravity.TOP));
			}	
		}
		textView = (TextView) mainView.findViewById( R.id.tvDuration);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText(R.string.DURATION);
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}
		textView = (TextView) mainView.findViewById( R.id.tvDistance);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText(ModuleManager.extendedModules.extModule2002.getUpperTitle(true));
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}
		textView = (TextView) mainView.findViewById( R.id.tvPower);
		if(textView != null){
			textView.setTypeface(activity.typeface);
			textView.setText(ModuleManager.extendedModules.extModule2028.getUpperTitle(true));
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}
		
		// The header's action column is made INVISIBLE rather than GONE, so it keeps its width and
		// the header columns line up with the rows.
		LinearLayout layout = (LinearLayout) mainView.findViewById( AppUtils.isEnabledByDefault ? R.id.lyActionsLocal : R.id.lyActions);
		if(layout != null )
			layout.setVisibility(View.INVISIBLE);

		ListView listView = (ListView) mainView.findViewById(R.id.lvSessions);
		if(listView != null){
			// The adapter is stored on the activity, and its own touch and scroll listeners are
			// wired to the list, so handleScroll can trigger paging.
			activity.listAdapter = AppUtils.isEnabledByDefault ? new LocalSessionsAdapter() : new SessionsAdapter(); 
			listView.setAdapter(activity.listAdapter);
			listView.setOnTouchListener(activity.listAdapter.touchListener);
			listView.setOnScrollListener(activity.listAdapter.scrollListener);
			activity.listAdapter.setItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicks on the trailing row are ignored. For a listed item, the position is
					// stored as recordQueue.index and the shared list state is reset. The session
					// is then imported from its file in local mode, or requested by fileHash with
					// both upload flags false.
					if(position < activity.state.listItems.size()){
						activity.state.connectionInfo = activity.state.listItems.get(position);
				        if(activity.state.connectionInfo != null){
				        	activity.app.service.deviceListener.recordQueue.index = position;
				        	activity.app.service.deviceListener.reportsListState.reset();
				        	if(AppUtils.isEnabledByDefault){
				        		ImportController importController = (ImportController) activity.app.service.deviceListener.reportsListState;
				        		importController.startImport(activity.state.connectionInfo.file, activity.state.connectionInfo);
				        	} else{
				        		activity.app.service.deviceListener.reportsListState.requestSession(activity.state.connectionInfo.fileHash, false, false);
				        	}
				        }
					}
				}
			});
		}
		// onPrepare runs after the list and adapter exist.
		onPrepare();
		
		return mainView;
	}
}
