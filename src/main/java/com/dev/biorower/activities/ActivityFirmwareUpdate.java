/*
 * Shows the progress of a firmware transfer run by the service's firmware updater, and closes the
 * screen once the update succeeds. onResume starts the transfer from the file path in the
 * launching intent, but only while the state flag needsStart is set. stopTransfer sets that flag
 * again, so a later resume can restart the transfer. Each message with pattern 68 calls
 * updateStatus, which maps the updater's state and error code onto the progress bar, the message
 * text and the retry button. On success, finishAfterUpdate stops the updater off the UI thread and
 * then returns RESULT_OK.
 */
package com.dev.biorower.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.DfuProgressActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.FirmwareUpdater;
import com.dev.biorower.util.IntBitSet;

public class ActivityFirmwareUpdate extends DfuProgressActivity {

	/**
	 * Typed view of the activity state. It is set in initState by casting what the base returns,
	 * and createState supplies a FirmwareUpdateState for that cast.
	 */
	protected FirmwareUpdateState state;

	public ProgressBar progressBar;
	public TextView messageView;
	public Button tryAgainButton,skipButton;

	/**
	 * stopTransfer, which resets and cancels the updater, runs on a new background thread. Only
	 * after it returns are RESULT_OK set and the activity finished, back on the UI thread.
	 */
	public void finishAfterUpdate() {
		Thread t = new Thread() {
			@Override
			public void run() {
				stopTransfer();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
			}
		};
		t.start();
	}


	/**
	 * Does nothing while no service is bound, and updater states not listed in the switch leave
	 * the views as they were. It is called once from onCreate and again for each message with
	 * pattern 68.
	 */
	public void updateStatus() {

		if (app.service != null) {
			setHeaderTitle(R.string.FIRMWAREUPDATE);

			FirmwareUpdater firmwareUpdater = app.service.deviceListener.firmwareUpdater;

			switch (firmwareUpdater.state) {
				default:
					break;
				case 1:
				case 4:
					progressBar.setVisibility(View.VISIBLE);
					messageView.setText(R.string.UpdatingFirmwarePleaseWait);
					messageView.setVisibility(View.VISIBLE);
					tryAgainButton.setVisibility(View.GONE);
					break;
				case 5:
					progressBar.setVisibility(View.VISIBLE);
					messageView.setText(R.string.UpdatingFirmwareScanning);
					messageView.setVisibility(View.VISIBLE);
					tryAgainButton.setVisibility(View.GONE);
					break;
				case 6:
				case 7: {
					progressBar.setVisibility(View.VISIBLE);
					messageView.setText(R.string.UpdatingFirmwarePleaseWait);
					messageView.setVisibility(View.VISIBLE);
					tryAgainButton.setVisibility(View.GONE);
					// currentIndex is bounds-checked against the device list. An index of -1 or
					// one past the end falls back to the generic uploading text instead of failing
					// in get().
					if (firmwareUpdater.currentIndex >= 0 && firmwareUpdater.currentIndex < firmwareUpdater.devices.size()) {
						// The formatted text combines the device name, built from the scan
						// result's numericId and the updater's connection mode, with the updater's
						// own statusMessage.
						messageView.setText(String.format(getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
								AppUtils.DeviceNames.formatName(firmwareUpdater.devices.get(firmwareUpdater.currentIndex).scanResult.numericId, app.service.deviceListener.firmwareUpdater.connectionMode), firmwareUpdater.statusMessage));
					} else {
						messageView.setText(R.string.UpdatingFirmwareUploading);
					}
				}
				break;
				case 8:
					progressBar.setVisibility(View.GONE);
					messageView.setVisibility(View.VISIBLE);
					// error code 1 means the update finished successfully
					if (!(firmwareUpdater.errorCode == 1)) {
						// Every other error code shows the retry button. Codes with no case below,
						// such as 5, keep whatever text the message view already had.
						tryAgainButton.setText(R.string.TRYAGAIN);
						tryAgainButton.setVisibility(View.VISIBLE);
						switch (firmwareUpdater.errorCode) {
							case 9:
								messageView.setText(R.string.ErrorStartingDFUService);
								break;
							case 2:
								messageView.setText(R.string.ErrorReadingFile);
								break;
							case 4:
								messageView.setText(R.string.DeviceAddressError);
								break;
							case 3:
								messageView.setText(R.string.DeviceNotReady);
								break;
							case 8:
								messageView.setText(R.string.DfuDeviceScanError);
								break;
							case 10: {
								String msg = getResources().getString(R.string.DFUServiceError);
								// The updater's label is appended after a blank line only when it
								// is non-empty.
								if (!TextUtils.isEmpty(firmwareUpdater.label)) {
									msg += "\n\n" + firmwareUpdater.label;
								}
								messageView.setText(msg);
								break;
							}
						}
					} else {
						messageView.setText(R.string.Success);
						tryAgainButton.setVisibility(View.GONE);
						// Success closes the screen through finishAfterUpdate, which returns
						// RESULT_OK to the caller.
						finishAfterUpdate();
					}
					break;
			}
		}
	}

	/**
	 * needsStart is set before the service check, so the next onResume starts a fresh transfer
	 * even when no service is bound now. The updater is reset before it is cancelled.
	 */
	protected void stopTransfer() {
		state.needsStart = true;
		if (app.service != null) {
			app.service.deviceListener.firmwareUpdater.reset();
			app.service.deviceListener.firmwareUpdater.cancel();
		}
	}

	@Override
	public void showMessage(IntBitSet pattern, Object subject) {
		super.showMessage(pattern, subject);

		// Only pattern 68 refreshes the status. Every other pattern is handled by the base class
		// alone.
		if (pattern.contains(68)) {
			updateStatus();
		}
	}

	@Override
	public void onBackPressed() {
		// The transfer is cancelled before the default back handling finishes the activity.
		stopTransfer();
		super.onBackPressed();
	}

	@Override
	protected ActivityState createState() {
		return new FirmwareUpdateState();
	}

	/**
	 * Results from launched activities are ignored, and super is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conns_check);

		// An orientation passed in the intent takes priority. A value of -1 means none was passed,
		// and the default from DeviceModeConfig.zero() is used instead.
		int orientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
		if (orientation == -1) {
			orientation = AppUtils.DeviceModeConfig.zero();
		}
		setRequestedOrientation(orientation);

		setHeaderTitle(R.string.FIRMWAREUPDATE);

		progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		if (progressBar != null) {
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
		}

		messageView = (TextView) findViewById(R.id.tvMessage);
		if (messageView != null) {
			messageView.setTypeface(typeface);
		}

		tryAgainButton = (Button) findViewById(R.id.buTryAgain);
		if (tryAgainButton != null) {
			tryAgainButton.setTypeface(typeface);
			tryAgainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Retry is handed to the updater. The views change only when updateStatus runs
					// next.
					app.service.deviceListener.firmwareUpdater.retry();
				}
			});
		}

		skipButton = (Button) findViewById(R.id.buSkip);
		// The skip button is hidden for this whole flow, and nothing in this class shows it again.
		skipButton.setVisibility(View.GONE);

		// The status is drawn before the reset, so the first frame shows whatever state the
		// updater was left in.
		updateStatus();

		if (app.service != null) {
			app.service.deviceListener.firmwareUpdater.reset();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The flag is cleared before the transfer starts, so repeated resumes do not start it
		// again until stopTransfer sets the flag.
		if (state.needsStart && app.service != null) {
			state.needsStart = false;
			Intent intent = getIntent();
			String path = intent.getStringExtra("extra_firmware_file");
			boolean forceExam = intent.getBooleanExtra("extra_mode_calib", false);
			// A missing or empty path closes the screen without setResult, so the caller receives
			// the default cancelled result.
			if (!TextUtils.isEmpty(path)) {
				app.service.deviceListener.firmwareUpdater.reset();
				app.service.deviceListener.firmwareUpdater.cancel();
				// The transfer uses the intent's calibration flag as forceExam, the side from
				// DeviceModeConfig.isLeftSide, and the chosen file path.
				app.service.deviceListener.firmwareUpdater.prepareTransfer(forceExam, AppUtils.DeviceModeConfig.isLeftSide, true, path, -1);
			} else {
				finish();
			}
		}
	}

	@Override
	protected ActivityState initState() {
		state = (FirmwareUpdateState) super.initState();
		return state;
	}

	/**
	 * Battery warnings are off for this screen. needsStart begins as true, so the first onResume
	 * begins the transfer.
	 */
	public static class FirmwareUpdateState extends BatteryWarningActivity.BatteryWarningState {
		public boolean needsStart;

		public FirmwareUpdateState() {
			batteryWarningEnabled = false;
			needsStart = true;
		}
	}
}
