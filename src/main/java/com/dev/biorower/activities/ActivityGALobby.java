/*
 * Lobby screen for a group activity that moves between the connection check, the session screen
 * and leaving. On a resume with resumePending set, it starts ActivityConnsCheck if the belt
 * manager isn't ready, and otherwise re-reads the link state. Message 144, or a good check result
 * with the side ready, opens ActivitySession. updateConnectionState tracks the socket link in
 * gaConnected. It starts or stops the timer on each change, and on a loss it disconnects the
 * links, plays an alert and shows a connection-lost dialog. disconnectSession tears the session
 * down and sets resumePending, so a later resume starts the setup over.
 */
package com.dev.biorower.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.ServiceActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.connection.Connection;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.LinearLayoutBounded;

public class ActivityGALobby extends ServiceActivity {

	/**
	 * Typed view of the activity state, cast in initState from the LobbyState that createState
	 * supplies.
	 */
	protected LobbyState state;

	/**
	 * Called on back and before each finish() in this class. Setting resumePending makes a return
	 * to this screen redo the connection setup in onResume.
	 */
	protected void disconnectSession() {
		app.service.deviceListener.sessionController.paused = false;
		state.resumePending = true;

		stopTimer();

		if (app.service.deviceListener.socketServer.isRunning()) {
			app.service.deviceListener.socketServer.stop();
		}

		app.service.deviceListener.deviceLinkManager.disconnect();
		app.service.deviceListener.sessionController.setState(0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopAlerts();
	}

	/**
	 * With peers present the not-available dialog is closed, and without them it is shown. This
	 * runs on create and on message 142.
	 */
	public void showGaUnavailable() {
		if (app.service.deviceListener.peerTracker.hasPeers()) {
			closeDialog(R.string.GANotAvailable);
		} else {
			openDialog(R.string.GANotAvailable);
		}
	}

	/**
	 * Acts only when the controller state is 1 or more. The controller mode picks the session
	 * mode: 2 gives 102, 3 gives 103 and any other value gives 101. The result returns under
	 * request 10312.
	 */
	public void openSession() {
		if (app.service.deviceListener.sessionController.state >= 1) {
			app.service.deviceListener.session.resetForRestart();
			int mode = app.service.deviceListener.sessionController.mode;
			if (mode == 2) {
				app.service.deviceListener.session.sessionMode = 102;
			} else {
				app.service.deviceListener.session.sessionMode = (mode == 3) ? 103 : 101;
			}
			startActivityForResult(new Intent(context, ActivitySession.class), 10312);
		}
	}

	public void updateConnectionState() {
		boolean connected;
		// The device listener's lock is held only while the test links are created and the link is
		// read. The state change and UI work below run outside it.
		synchronized (app.service.deviceListener) {

			if (AppUtils.isLogging) {
				app.service.deviceListener.createTestLink(0);
				app.service.deviceListener.createTestLink(1);
			}

			connected = app.service.deviceListener.isSocketLinkActive();
		}

		// The code below runs only when the connection state changes, so repeated calls with the
		// same reading do nothing.
		if (state.gaConnected != connected) {

			state.gaConnected = connected;

			if (state.gaConnected) {
				startTimer();
			} else {
				// On a disconnect, the timer keeps running as long as isSideReady is true.
				if (!app.service.deviceListener.isSideReady()) {
					stopTimer();
				}
			}

			// Loss handling is skipped in logging mode, and only links whose state is 3 are
			// disconnected.
			if (!state.gaConnected && !AppUtils.isLogging) {

				FramedConnection fconn = app.service.deviceListener.primaryLink;
				if (fconn != null && fconn.state == 3) {
					fconn.disconnect();
				}
				fconn = app.service.deviceListener.secondaryLink;
				if (fconn != null && fconn.state == 3) {
					fconn.disconnect();
				}

				stopAlerts();

				// The alert plays only if its preference is on (default true). The connection-lost
				// dialog opens only while the session is idle.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (app.service.settings.getDefaultBoolean("pref_key_audio_notifications_biorower_disconnect", true)) {
							playAlert();
						}

						if (app.service.deviceListener.session.isSessionIdle()) {
							openDialog(R.string.BiorowerConnectionLost);
						}
					}
				});
			}
		}
	}

	public void showExamModeNotice() {
		if (AppUtils.isLogging) {
			showToast(getResources().getString(R.string.ExamModeOn), 1);
		}
	}

	@Override
	public void showMessage(IntBitSet pattern, Object subject) {
		super.showMessage(pattern, subject);

		if (pattern.contains(142)) {
			showGaUnavailable();
		}
		if (pattern.contains(144)) {
			openSession();
		}
		// Connection changes count only for the primary or secondary link. The subject is cast to
		// Connection, so pattern 63 must carry one.
		if (pattern.contains(63) && subject != null) {
			Connection conn = (Connection) subject;
			synchronized (app.service.deviceListener) {
				if (conn == app.service.deviceListener.primaryLink || conn == app.service.deviceListener.secondaryLink) {
					updateConnectionState();
				}
			}
		}
		// If requestEnable returns false, the belt connection is retried immediately. Otherwise
		// the retry waits for the 10301 result in onActivityResult.
		if (pattern.contains(20)) {
			if (!app.service.bleCallback.requestEnable(activity, 10301)) {
				app.service.deviceListener.beltConnectionManager.retryConnect();
			}
		}
	}

	@Override
	public void createDialog(int id) {
		OkDialog dialog;
		if (id != R.string.BiorowerConnectionLost) {
			if (id != R.string.GANotAvailable) {
				super.createDialog(id);
				return;
			}
			// The leave button goes through onBackPressed, so the session is disconnected before
			// the screen closes.
			dialog = new OkDialog(this, id, R.string.LEAVE_GA) {
				@Override
				public void onPositiveClick() {
					ActivityGALobby.this.onBackPressed();
				}
			};
		} else {
			// Outside logging mode, confirming the lost connection resets the belt connection mode
			// to 0. It then reopens the connection check with the same extras and request code as
			// onResume uses.
			dialog = new OkDialog(this, id) {
				@Override
				public void onPositiveClick() {
					ActivityGALobby.this.closeDialog();
					if (!AppUtils.isLogging) {
						ActivityGALobby.this.app.service.deviceListener.beltConnectionManager.setConnectionMode(0);
						ActivityGALobby.this.startActivityForResult(new Intent(ActivityGALobby.this.context, ActivityConnsCheck.class)
								.putExtra("extra_mode", 0).putExtra("extra_check_frmver", true)
								.putExtra("extra_zero_oars", true), 10322);
					}
				}
			};
		}
		this.dialog = dialog;
	}

	@Override
	protected ActivityState createState() {
		return new LobbyState();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If Bluetooth was enabled, the belt connection is retried. If it was refused, the session
		// is torn down and the lobby closes.
		if (requestCode == 10301) {
			if (app.service.bleCallback.isEnabled()) {
				app.service.deviceListener.beltConnectionManager.retryConnect();
			} else {
				disconnectSession();
				finish();
			}
		} else if (requestCode == 10312) {
			if (resultCode == Activity.RESULT_CANCELED) {
				disconnectSession();
				finish();

				stopAlerts();
			}
		} else if (requestCode == 10322) {
			// Keep-screen-on is applied again unless this result closes the lobby.
			boolean keepOn = true;

			// A good check opens the session only when the side is ready. Otherwise the lobby
			// closes only in connection mode 0, and stays open in any other mode.
			if (resultCode == Activity.RESULT_OK && app.service.deviceListener.isSideReady()) {
				updateConnectionState();
				openSession();
			} else {
				if (app.service.deviceListener.beltConnectionManager.connectionMode == 0) {
					keepOn = false;

					disconnectSession();
					finish();
				}
			}
			if (keepOn) {
				applyKeepScreenOn(app.service.settings.getDefaultBoolean("pref_key_keep_screen_on", true));
			}
		}
	}

	@Override
	public void onBackPressed() {

		disconnectSession();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conns_check);

		setHeaderTitle(R.string.GROUPACTIVITYLOBBY);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		TextView messageView = (TextView) findViewById(R.id.tvMessage);
		CheckBox cb = (CheckBox) findViewById(R.id.cbCheckBox);
		LinearLayout buttonLay = (LinearLayoutBounded) findViewById(R.id.lyButtons);

		messageView.setTypeface(typeface);

		progressBar.setVisibility(View.GONE);
		messageView.setText(R.string.PreparingActivityMsg);
		messageView.setVisibility(View.VISIBLE);
		cb.setVisibility(View.GONE);
		buttonLay.setVisibility(View.GONE);

		showGaUnavailable();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A paused session restarts the socket server when it is not running.
		if (app.service.deviceListener.sessionController.paused && !app.service.deviceListener.socketServer.isRunning()) {
			app.service.deviceListener.socketServer.start();
		}

		boolean keepOn = true;

		if (state.resumePending) {
			state.resumePending = false;

			if (!AppUtils.isLogging) {
				app.service.deviceListener.beltConnectionManager.setConnectionMode(0);
				app.service.deviceListener.beltConnectionManager.setMinSignal(0);

				// When the belt manager is not ready, the connection check runs and keep-screen-on
				// is left to its 10322 result handler.
				boolean startSetup = !app.service.deviceListener.beltConnectionManager.isReadyToConnect();

				if (startSetup) {
					Intent intent = new Intent(context, ActivityConnsCheck.class);
					intent.putExtra("extra_mode", 0);
					intent.putExtra("extra_check_frmver", true);
					intent.putExtra("extra_zero_oars", true);
					startActivityForResult(intent, 10322);
					keepOn = false;
				} else {
					updateConnectionState();
				}
			} else {
				updateConnectionState();

				showExamModeNotice();
			}
		}
		if (keepOn) {
			applyKeepScreenOn(app.service.settings.getDefaultBoolean("pref_key_keep_screen_on", true));
		}
	}

	@Override
	protected ActivityState initState() {
		state = (LobbyState) super.initState();
		return state;
	}

	/**
	 * resumePending starts as true, so the first onResume does the setup. gaConnected starts as
	 * false, so the first connected reading counts as a change. Battery warnings are on and
	 * groupActivity is set.
	 */
	public static class LobbyState extends BatteryWarningActivity.BatteryWarningState {

		public boolean resumePending;
		public boolean gaConnected;

		public LobbyState() {
			batteryWarningEnabled = true;
			groupActivity = true;

			resumePending = true;
			gaConnected = false;
		}
	}
}
