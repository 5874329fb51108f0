/*
 * Main menu screen: a grid of buttons backed by MenuAdapter. Each item hides itself through an
 * enabled flag, and refreshItems recomputes some of those flags from app and service state.
 * refreshButtons runs that refresh; when a flag changed or the call is forced, updateButtonLayout
 * measures the button area after layout, picks the column count and button height, then redraws
 * the grid. A tap maps the item id, which is its label resource, to a permission check and then to
 * a child screen, and onActivityResult refreshes the menu when those screens return. Closing goes
 * through closeScreen, which defers finishing while a device link is active.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.PermissionActivity;
import com.dev.biorower.activities.master_detail.ActivityMDList;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.dialogs.AgreementDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class ActivityMain extends BatteryWarningActivity {
	/**
	 * Cast from super.initState; holds flags that must outlive a single onResume call, such as
	 * whether the privacy dialog was already opened.
	 */
	protected MainState mainState;
	RelativeLayout buttonsLayout;
	GridView buttonsGrid;
	MenuAdapter menuAdapter;
	/**
	 * Pixel height given to every button label in bindView; zero until updateButtonLayout has run
	 * once.
	 */
	int buttonHeight = 0;

	public static class MainState extends BatteryWarningState  {
		/**
		 * Set just before the settings screen opens and cleared again in onResume.
		 */
		public boolean settingsPending;
		/**
		 * Keeps the privacy dialog to one opening per state, even if the user has not agreed yet.
		 */
		public boolean privacyPolicyShown;

		public MainState() {
			hasTitle = true;
			showBattery = true;
			showLinkStatus = true;
			settingsPending = false;
			privacyPolicyShown = false;
		}
	}



	/**
	 * Menu entry keyed by its label string resource, which doubles as the command id; enabled
	 * decides whether it takes a grid slot at all.
	 */
	public class MenuItem2 {
		int labelRes;
		boolean enabled;

		public MenuItem2(int lblRes, boolean aEnabled) {
			labelRes = lblRes;
			enabled = aEnabled;
		}
	};

	public class MenuAdapter extends BaseAdapter {
		public ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

		/**
		 * Fills a freshly inflated row: label text by resource, label height from the last layout
		 * pass, and the label resource as the view tag.
		 */
		protected View bindView(int i_position, MenuItem2 menuItem, View aConvertView, ViewGroup aParent) {
			aConvertView.setEnabled(isEnabled(i_position));
			TextView tvTitle = (TextView) aConvertView.findViewById(R.id.tvLabel);
			if (tvTitle != null) {
				tvTitle.setTypeface(typeface);
				String strLabel = "";
				switch (menuItem.labelRes) {
					// A zero resource yields an empty label without a resource lookup.
					case 0:
						break;
					// The exit-demo label stays blank unless logging mode is on, matching
					// refreshItems, which enables this item only then.
					case R.string.EXITDEMOMODE:
						if (AppUtils.isLogging) {
							strLabel = getResources().getString(R.string.EXITDEMOMODE);
						}
						break;
					case R.string.ROW:
						strLabel = getResources().getString(R.string.ROW);
						break;
					default:
						strLabel = getResources().getString(menuItem.labelRes);
				}
				tvTitle.setText(strLabel);
				ViewGroup.LayoutParams lp = tvTitle.getLayoutParams();
				if (lp != null)
					lp.height = buttonHeight;
			}
			aConvertView.setTag(menuItem.labelRes);
			return aConvertView;
		}

		/**
		 * Maps a grid position to an item by counting only enabled items, so disabled ones leave
		 * no gap. Example: with GROUPACTIVITY disabled, positions 0 to 2 are ROW, PACE and
		 * WORKOUT, and position 3 is SESSIONS. Returns null when the position is past the last
		 * enabled item.
		 */
		public MenuItem2 getItemAt(int i_number) {
			MenuItem2 menuItem = null;
			for (MenuItem2 item : items) {
				if (item.enabled) {
					if (i_number == 0) {
						menuItem = item;
						break;
					}
					i_number--;
				}
			}
			return menuItem;
		}

		/**
		 * Recomputes enabled only for the three items whose visibility depends on live state;
		 * every other item keeps the flag set in onCreate. Returns true if any flag flipped, which
		 * refreshButtons uses to decide on a new layout pass.
		 */
		public boolean refreshItems() {
			boolean someItemStateChanged = false;
			boolean newEnableState;
			for (MenuItem2 item : items) {
				boolean oldEnableState = item.enabled;
				switch (item.labelRes) {
				case R.string.EXITDEMOMODE:
					newEnableState = AppUtils.isLogging;
					item.enabled = newEnableState;
					break;

				case R.string.SESSIONS: {
					DeviceStatusChecker currentUser = app.service != null ? app.service.currentUser : null;
					// Sessions need a current user, and that user must also be ready unless
					// AppUtils.isEnabledByDefault is set.
					newEnableState = (currentUser != null) && (AppUtils.isEnabledByDefault || currentUser.isReady());
					item.enabled = newEnableState;
				}
				break;

				case R.string.GROUPACTIVITY:
					// Group activity shows only while the peer tracker reports peers.
					newEnableState = app.service != null && app.service.deviceListener.peerTracker.hasPeers();
					item.enabled = newEnableState;
					break;
				}
				if (oldEnableState != item.enabled) {
					someItemStateChanged = true;
				}
			}
			return someItemStateChanged;
		}

		@Override
		public int getCount() {
			// Counts enabled items only, consistent with the position numbering in getItemAt.
			int itemsCount = 0;
			for (MenuItem2 mi : items) {
				if (mi.enabled)
					itemsCount++;
			}
			return itemsCount;
		}

		@Override
		public Object getItem(int tag) {
			return getItemAt(tag);
		}

		@Override
		public long getItemId(int i_position) {
			// The id is the item's label resource, which the grid click listener receives as
			// cmdNumber and switches on.
			MenuItem2 menuItem = getItemAt(i_position);
			return menuItem.labelRes;
		}

		@Override
		public View getView(int i_position, View aConvertView, ViewGroup aParent) {
			LayoutInflater inflater = LayoutInflater.from(aParent.getContext());
			MenuItem2 menuItem = getItemAt(i_position);
			// A new row is inflated on every call, so the recycled view passed in is never reused.
			aConvertView = inflater.inflate(R.layout.list_item_main_menu, null);
			bindView(i_position, menuItem, aConvertView, aParent);
			return aConvertView;
		}
	}

	@Override
	public void setupViews() {
		super.setupViews();
		LinearLayout lyBack = (LinearLayout) findViewById(R.id.lyBack);
		TextView tvBack = (TextView) findViewById(R.id.tvBack);
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		if (lyBack != null && ivBack != null) {
			ivBack.setVisibility(View.GONE);
			tvBack.setTypeface(typeface);
			tvBack.setText(R.string.HOWTO);
			tvBack.setVisibility(View.VISIBLE);
			lyBack.setVisibility(View.VISIBLE);
			lyBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Order: notification, then peer tracker, then activity resources, then finish.
	 */
	public void exitApp() {
		app.stopForegroundNotification();
		app.service.deviceListener.stopPeerTracker();
		releaseResources();
		finish();
	}

	/**
	 * Disconnects the device link and stops the BLE scan; does nothing when app.service is null.
	 */
	protected void releaseServices() {
		if (app.service != null) {
			app.service.deviceListener.deviceLinkManager.disconnect();
			app.service.bleCallback.stopScan(true);
		}
	}

	/**
	 * Empty hook called after onCreate and after each onActivityResult, so subclasses can react
	 * there.
	 */
	public void onResultHandled() {
	}

	/**
	 * The sizing runs in a posted runnable so the button area already has its measured size.
	 * Example: area 800 px high, margin 10, preferred height 200. The four-row cap gives
	 * (800-30)/4 = 192, so the height becomes 192. Six items need 6*192 + 5*10 = 1202 > 800, so
	 * the grid gets two columns and three rows, and the row cap (800-20)/3 = 260 leaves the height
	 * at 192.
	 */
	public void updateButtonLayout() {
		if (buttonsLayout != null) {
			buttonsLayout.post(new Runnable() {
				@Override
				public void run() {
					int buttonsAreaHeight = buttonsLayout.getHeight();
					int buttonsAreaWidth = buttonsLayout.getWidth();
					int count = menuAdapter.getCount();

					Resources res = getResources();
					buttonHeight = res.getDimensionPixelSize(R.dimen.btn_main_height);
					int rowsMargin = res.getDimensionPixelSize(R.dimen.btn_main_margin);
					// The first cap ensures at least four rows with three margins fit in the area.
					int buttonHeightMaxWithMargin = (buttonsAreaHeight - 3 * rowsMargin) / 4;
					if (buttonHeight > buttonHeightMaxWithMargin)
						buttonHeight = buttonHeightMaxWithMargin;

					// one column if all buttons fit vertically, otherwise two
					int columns = buttonsAreaHeight >= (count * buttonHeight + (count > 1 ? ((count - 1) * rowsMargin) : 0)) ? 1
							: 2;

					int prefBtnWidth = columns * res.getDimensionPixelSize(R.dimen.main_menu_btns_preffered_width);
					// The grid takes the preferred width per column, or the full width when the
					// area is narrower than that.
					int gridWidth = buttonsAreaWidth < prefBtnWidth ? ViewGroup.LayoutParams.MATCH_PARENT : prefBtnWidth;
					ViewGroup.LayoutParams gridLp = buttonsGrid.getLayoutParams();
					gridLp.width = gridWidth;
					buttonsGrid.setNumColumns(columns);

					// Rows round up: 7 items in 2 columns gives 3 + 1 = 4 rows.
					int rows = count / columns + (count % columns == 0 ? 0 : 1);
					int buttonHeightMaxWithMargin2 = (buttonsAreaHeight - (rows > 1 ? ((rows - 1) * rowsMargin) : 0)) / rows;
					if (buttonHeight > buttonHeightMaxWithMargin2)
						buttonHeight = buttonHeightMaxWithMargin2;

					// Redraws the rows so bindView picks up the new buttonHeight.
					menuAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Rebuilds header views and button states; a relayout happens only if an item's flag changed.
	 */
	public void refreshMenu() {
		setupViews();
		refreshButtons(false);
		refreshHeader();
	}

	/**
	 * With an active device link, finishing is deferred. The cleanup that releases resources,
	 * optionally updates the launcher and finishes is stored as the listener's pendingAction and
	 * runs on the UI thread once that runnable is invoked, while releaseServices starts under a
	 * progress indicator. Without a link, services are released and the screen finishes at once.
	 */
	protected void closeScreen(final boolean updateLauncher, final boolean launcherEnabled) {
		if (app.service.deviceListener.hasActiveLink()) {
			app.service.deviceListener.pendingAction = new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							releaseResources();
							if (updateLauncher)
								ParseUtils.setLauncherEnabled(context, launcherEnabled);
							finish();
						}
					});
				}
			};

			runWithProgress(R.string.BigProgress, new Runnable() {

				@Override
				public void run() {
					releaseServices();
				}
			});
		} else {
			releaseServices();
			if (updateLauncher)
				ParseUtils.setLauncherEnabled(context, launcherEnabled);
			finish();
		}
	}

	@Override
	public void showMessage(IntBitSet msgMask, Object data) {
		super.showMessage(msgMask, data);
		if (msgMask.contains(251)) {
			refreshButtons(false);
			if (!AppUtils.isLogging)
				Toast.makeText(this, getResources().getString(R.string.ExamModeOff), Toast.LENGTH_SHORT).show();
		}
		if (msgMask.contains(142)) {
			refreshButtons(false);
		}
		if (msgMask.contains(66))
			exitApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		menuAdapter = new MenuAdapter();
		menuAdapter.items.add(new MenuItem2(R.string.ROW, true));
		menuAdapter.items.add(new MenuItem2(R.string.PACE, true));
		menuAdapter.items.add(new MenuItem2(R.string.WORKOUT, true));
		menuAdapter.items.add(new MenuItem2(R.string.GROUPACTIVITY, true));
		menuAdapter.items.add(new MenuItem2(R.string.SESSIONS, true));
		menuAdapter.items.add(new MenuItem2(R.string.SETTINGS, true));
		menuAdapter.items.add(new MenuItem2(R.string.TEST, false));
		menuAdapter.items.add(new MenuItem2(R.string.EXITDEMOMODE, true));
		buttonsGrid = (GridView) findViewById(R.id.gvButtons);
		if (buttonsGrid != null) {
			buttonsGrid.setAdapter(menuAdapter);
			buttonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long cmdNumber) {
					Runnable runAction;
					// cmdNumber is the label resource returned by getItemId, so each case matches
					// a menu label.
					switch ((int) cmdNumber) {
					case R.string.ROW:
						runAction = new Runnable() {
							@Override
							public void run() {
								// The three session entries share the same preparation and differ
								// only in sessionMode and the intent extra; all return under one
								// request code, which onActivityResult handles.
								app.service.deviceListener.sessionC.enabled = false;
								app.service.deviceListener.session.resetSessionState();
								app.service.deviceListener.session.sessionMode = 1;
								startActivityForResult(new Intent(context, ActivitySession.class), 10312);
							}
						};
						checkPermissions(PermissionActivity.FLAG_LOCATION | PermissionActivity.FLAG_STORAGE, runAction);
						break;

					case R.string.PACE:
						runAction = new Runnable() {
							@Override
							public void run() {
								app.service.deviceListener.sessionC.enabled = false;
								app.service.deviceListener.session.resetSessionState();
								app.service.deviceListener.session.sessionMode = 2;
								Intent paceIntent = new Intent(context, ActivitySession.class);
								paceIntent.putExtra("extra_pace", true);
								startActivityForResult(paceIntent, 10312);
							}
						};
						checkPermissions(PermissionActivity.FLAG_LOCATION | PermissionActivity.FLAG_STORAGE, runAction);
						break;

					case R.string.WORKOUT:
						runAction = new Runnable() {
							@Override
							public void run() {
								app.service.deviceListener.sessionC.enabled = false;
								app.service.deviceListener.session.resetSessionState();
								app.service.deviceListener.session.sessionMode = 3;
								Intent workoutIntent = new Intent(context, ActivitySession.class);
								workoutIntent.putExtra("extra_workout", true);
								startActivityForResult(workoutIntent, 10312);
							}
						};
						checkPermissions(PermissionActivity.FLAG_LOCATION | PermissionActivity.FLAG_STORAGE, runAction);

						break;

					case R.string.SESSIONS:
						runAction = new Runnable() {

							@Override
							public void run() {
								app.service.deviceListener.sessionC.enabled = true;
								startActivityForResult(new Intent(context, ActivityReports.class), 10319);
							}
						};
						checkPermissions(PermissionActivity.FLAG_STORAGE, runAction);
						break;

					case R.string.EXITDEMOMODE:
						if (AppUtils.isLogging)
							app.service.deviceListener.disableExamMode();
						break;

					case R.string.SETTINGS:
						runAction = new Runnable() {

							@Override
							public void run() {
								// Marked before launch so onResume can tell a settings round trip
								// happened; onResume clears it.
								mainState.settingsPending = true;
								startActivityForResult(new Intent(context, ActivityMDList.class), 10320);
							}
						};
						checkPermissions(PermissionActivity.FLAG_LOCATION | PermissionActivity.FLAG_STORAGE, runAction);
						break;

					case R.string.GROUPACTIVITY:
						runAction = new Runnable() {

							@Override
							public void run() {
								app.service.deviceListener.sessionC.enabled = false;
								// Paused here and unpaused in onActivityResult when the lobby
								// returns.
								app.service.deviceListener.sessionController.paused = true;
								startActivityForResult(new Intent(context, ActivityGALobby.class), 10318);
							}
						};
						checkPermissions(PermissionActivity.FLAG_LOCATION | PermissionActivity.FLAG_STORAGE, runAction);
						break;
					case R.string.TEST:
						Intent testIntent = new Intent(context, ActivityTestBT.class);
						startActivityForResult(testIntent, 10335);
						break;
					}
				}

			});
		}
		buttonsLayout = (RelativeLayout) findViewById(R.id.lyButtons);

		// Forced so the first layout pass runs even though no flag has changed yet.
		refreshButtons(true);
		TextView tvVersion = (TextView) findViewById(R.id.tvAppVersion);
		tvVersion.setTypeface(typeface);
		// If the package info lookup fails, the version line is hidden instead.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText(getResources().getString(R.string.ver) + pi.versionName);
		} catch (Exception e) {
			tvVersion.setVisibility(View.GONE);
		}
		onResultHandled();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, before the dialog and menu logic and the privacy dialog's
		// decline path read it.
		AppUtils.isMetric = ParseUtils.isHomePackage(context, getPackageName());
		if (app.service != null) {
			// A stored agreement version below 1 means not yet agreed; the dialog's positive
			// button writes 1.
			if (!mainState.privacyPolicyShown && app.service.settings.getInt2("privacy_policy_version_agreed", 0) < 1) {
				openDialog(R.string.PrivacyPolicyMsg);
				mainState.privacyPolicyShown = true;
			}

			// Without a current user, restartFlow installs the default user and refreshes the
			// menu.
			if (null == app.service.currentUser) {
				restartFlow();
			} else {
				if (!AppUtils.isEnabledByDefault)
					refreshMenu();
				if (mainState.settingsPending) {
					mainState.settingsPending = false;
				}
			}
		}
		// Runs even when app.service is null; refreshItems then disables the sessions and group
		// activity entries.
		refreshButtons(false);
	}

	@Override
	protected void onPostInit() {
		super.onPostInit();
		// Started once base initialisation completes; exitApp stops it.
		app.startForegroundNotification();
		refreshButtons(false);
	}

	/**
	 * forceLabelsUpdate makes the relayout run even when no item changed.
	 */
	public void refreshButtons(boolean forceLabelsUpdate) {
		boolean someItemStateChanged = menuAdapter.refreshItems();
		if (someItemStateChanged || forceLabelsUpdate)
			updateButtonLayout();
	}

	@Override
	protected ActivityState initState() {
		// The cast relies on createState returning a MainState.
		mainState = (MainState) super.initState();
		return mainState;
	}

	@Override
	protected ActivityState createState() {
		return new MainState();
	}

	@Override
	public boolean restartFlow() {
		ServiceApp service = app.service;
		service.setCurrentUser(service.defaultUser);
		refreshMenu();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10320:
			refreshButtons(true);
			// Settings may return 10 or 11 to close the app, with 10 enabling the launcher and 11
			// disabling it.
			if (resultCode == 10 || resultCode == 11) {
				closeScreen(true, resultCode == 10);
			}
			break;

		case 10319:
			refreshButtons(true);
			reloadSettings();
			reloadStyle();
			break;

		case 10312:
			refreshButtons(true);
			reloadSettings();
			reloadStyle();
			break;

		case 10302:
			setupViews();
			refreshHeader();
			refreshButtons(true);
			break;

		case 10318:
			// Undoes the pause set before opening the group lobby.
			app.service.deviceListener.sessionController.paused = false;
			break;
		}
		onResultHandled();
	}

	@Override
	protected void createDialog(int dialogID) {
		// Only the privacy dialog is built here; other ids go to the base class.
		switch (dialogID) {
		case R.string.PrivacyPolicyMsg:
			dialog = new AgreementDialog(context, R.string.PrivacyPolicyMsg, R.string.PrivacyPolicyMsgCB) {
				@Override
				public void onLinkClicked(String link) {
					Intent intent = new Intent(ActivityMain.this.context, ActivityWebView.class);
					intent.putExtra("key_viewer_content", 4);
					ActivityMain.this.startActivityForResult(intent, 10336);
				}

				@Override
				public void onDismissed() {
					ActivityMain.this.closeDialog();
				}

				@Override
				public void onNegativeClick() {
					// Declining closes the app: the cancelled result also closes the guide. The
					// launcher is touched only when isMetric, and then always disabled.
					ActivityMain.this.setResult(RESULT_CANCELED);
					ActivityMain.this.closeScreen(AppUtils.isMetric, false);
				}

				@Override
				public void onPositiveClick() {
					// Agreement is stored as version 1, which stops onResume from opening the
					// dialog again.
					ActivityMain.this.app.service.settings.putInt("privacy_policy_version_agreed", 1);
				}
			};
			break;
		default:
			super.createDialog(dialogID);
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike declining the privacy dialog, leaving by back never touches the launcher setting.
		setResult(RESULT_OK);
		closeScreen(false, false);
	}
}
