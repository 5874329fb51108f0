/*
 * Drives the sensor calibration flow held by the app service and mirrors its numeric state on
 * screen. The calibration's state (and step, or the firmware updater's state) picks what the
 * message, progress bar, checkbox and buttons show. Button taps, permission results and activity
 * results are passed back to the calibration as advance, dispatchPending, onBluetoothChecked,
 * setScanEnabled or setConnected calls. Events 67 and 68 from the service redraw the screen, and
 * event 67 also acts on certain states. The retained CalibState carries two values between
 * callbacks: the finishing flag decides whether onResume starts a new run, and scanRetries counts
 * failed scans. onCreate registers with the calibration, and back press or resetAndFinish
 * unregisters and resets it.
 */
package com.dev.biorower.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.DfuProgressActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.FirmwareUpdater;
import com.dev.biorower.app.SensorCalibration;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.LinearLayoutBounded;

public class ActivityConnsCheckCalib extends DfuProgressActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Typed view of the base activity state, filled in by initState; it is read without a null
     * check in onBackPressed, onResume and showMessage.
     */
    protected CalibState state;

    /**
     * The constructor marks the state retained and starts with finishing set to true, so the first
     * onResume with a service begins a calibration run.
     */
    public static class CalibState extends BatteryWarningActivity.BatteryWarningState {
        /**
         * True means the next onResume (with a service present) restarts the flow. onResume sets
         * it false once checkSetup is called, so later resumes, such as returning from the
         * Bluetooth enable prompt, leave the run alone. onBackPressed sets it true again.
         */
        public boolean finishing;

        /**
         * Counts state 7 reports at step 4. Reaching 2 clears it and shows ScanFailedMsg. It is
         * also cleared on state 8 and at each fresh start in onResume.
         */
        public int scanRetries;

        public CalibState() {
            this.retained = true;
            this.finishing = true;
            this.scanRetries=0;
        }

    }


    /**
     * These views are looked up in onCreate. updateViewState uses them directly, so it may only
     * run after those lookups.
     */
    public TextView messageView = null;
    public Button retryButton = null;
    public Button skipButton = null;
    public CheckBox checkBox = null;
    public ProgressBar progressBar = null;
    public LinearLayoutBounded buttonsLayout = null;

    /**
     * Unregisters before resetting, and does nothing when there is no service. It is called on
     * back press on the UI thread, and by ResetThread on a background thread.
     */
    protected void resetConnection(){
        if( app.service != null ){
            app.service.deviceListener.sensorCalibration.unregister();
            app.service.deviceListener.sensorCalibration.reset();
        }
    }

    /**
     * Redraws the screen from calib.state. Cases that return set every view they need themselves.
     * Cases that break (6, 8, 11 to 13, 15) only set the progress bar and text, then fall to the
     * shared tail at the end. Any state not listed returns and leaves the views as they were.
     */
    public void updateViewState() {

        if( app.service == null )
            return;
		
		// The title is set on every redraw, not only in onCreate.
		setHeaderTitle(R.string.CONNECTBIOROWERSENSOR);

        SensorCalibration calib = app.service.deviceListener.sensorCalibration;

        switch (calib.state){
            // These states hide everything. The message is INVISIBLE, so it keeps its space in the
            // layout, while the other views are GONE.
            case 1:
            case 2:
            case 3:
            case 5:
            case 17:
                messageView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                buttonsLayout.setVisibility( View.GONE );
                return;
            case 4:
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.CalibTurnOnSensor);
                messageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                retryButton.setText(R.string.CONTINUE);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            case 9:
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.CalibUnableToConnectTurnOn);
                messageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                retryButton.setText(R.string.TRYAGAIN);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            // New text is set only at step 4. For any other step the message keeps whatever text
            // the last redraw left in it.
            case 7:
                if( calib.step == 4){
                    messageView.setText(R.string.NotDetectedMakeSureTurnedOnBiorowerSensor);
                }
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                retryButton.setText(R.string.TRYAGAIN);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            case 11:
            case 12:
            case 13:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(R.string.CheckingFirmwareVersion);
                break;
            // This is the only state that shows the checkbox, and each redraw unchecks it. The
            // click handlers read it here to store firmware_update_control as 1 with UPDATE or 2
            // with DONTUPDATE.
            case 14:
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.UpdateFirmwareUserMsg);
                messageView.setVisibility(View.VISIBLE);
                checkBox.setText(R.string.DoThisFromNowOn);
                checkBox.setChecked(false);
                checkBox.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.UPDATE);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.DONTUPDATE);
                skipButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            // Unlike state 14, the skip button here is labelled CANCEL and there is no checkbox.
            case 10:
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.MinFirmwareUserMsg);
                messageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                retryButton.setText(R.string.CONTINUE);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.CANCEL);
                skipButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            case 6:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(R.string.CalibPlsWaitScanningBiorower);
                break;
            // The text follows the firmware updater's own state. Unlisted updater states (default)
            // keep the previous text while the progress bar stays visible.
            case 15:
                progressBar.setVisibility(View.VISIBLE);
                FirmwareUpdater updater = app.service.deviceListener.firmwareUpdater;
                switch (updater.state) {
                    case 5:
                        messageView.setText(R.string.UpdatingFirmwareScanning);
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                        messageView.setText(R.string.UpdatingFirmwarePleaseWait);
                        break;
                    case 3:
                        messageView.setText(R.string.UpdatingFirmwareDownloading);
                        break;
                    case 6:
                    case 7:
                        // The index is range-checked before devices.get. For example, currentIndex
                        // -1, or one equal to devices.size(), falls back to the plain uploading
                        // text. The format takes the device name built from numericId and
                        // connectionMode, followed by statusMessage.
                        if (updater.currentIndex >= 0 && updater.currentIndex < updater.devices.size()) {
                            messageView.setText(String.format(getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
                                    AppUtils.DeviceNames.formatName(updater.devices.get(updater
                                            .currentIndex).scanResult.numericId,
                                            app.service.deviceListener.firmwareUpdater.connectionMode),
                                    app.service.deviceListener.firmwareUpdater.statusMessage));
                        } else {
                            messageView.setText(R.string.UpdatingFirmwareUploading);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                progressBar.setVisibility(View.GONE);
                // TextUtils.isEmpty is true for both null and "", and either one gives the generic
                // failure text.
                if (!TextUtils.isEmpty(app.service.deviceListener.firmwareUpdater.label)) {
                    messageView.setText(String.format(getResources().getString(R.string.FailedToUpdateFirmwareMsgSingle),
                            app.service.deviceListener.firmwareUpdater.label));
                } else {
                    messageView.setText(R.string.FailedToUpdateFirmwareSingle);
                }
                messageView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                retryButton.setText(R.string.TRYAGAIN);
                retryButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                return;
            case 8:
                progressBar.setVisibility(View.VISIBLE);
                // The sensor name comes from the stored setting curr_sensor_calib_bt_name, with ""
                // when it is absent.
                messageView.setText(String.format(getResources().getString(R.string.CalibPlsWaitConnectingBiorowerParam),
                        app.service.settings.getString2( "curr_sensor_calib_bt_name", "" )));
                break;
            default:
                return;
        }
        // Shared tail for the progress states: show the message and hide both the checkbox and the
        // button row.
        messageView.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.GONE);
        buttonsLayout.setVisibility( View.GONE );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conns_check);

        // The extra is -1 when absent, and that case falls back to
        // AppUtils.DeviceModeConfig.zero().
        int orientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
        if( orientation == -1 )
            orientation = AppUtils.DeviceModeConfig.zero();
        setRequestedOrientation(orientation);

		setHeaderTitle(R.string.CONNECTBIOROWERSENSOR);

        progressBar = (ProgressBar) findViewById( R.id.pbProgress );
        if( progressBar != null ){
            // Tints the spinning indicator black.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        }
        messageView = (TextView) findViewById( R.id.tvMessage );
        if( messageView != null ){
            messageView.setTypeface( typeface );
        }
        checkBox = (CheckBox) findViewById( R.id.cbCheckBox );
        if( checkBox != null ){
            checkBox.setTypeface( typeface );
        }
        buttonsLayout = (LinearLayoutBounded) findViewById( R.id.lyButtons );
        retryButton = (Button) findViewById( R.id.buTryAgain );
        if( retryButton != null ){
            retryButton.setTypeface( typeface );
            // In state 14 with the box checked, the choice is stored before advance() is called,
            // so the setting is already written when the calibration moves on.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( app.service.deviceListener.sensorCalibration.state == 14 &&
                            checkBox.isChecked() ){
                        app.service.settings.putInt( "firmware_update_control", 1 );
                    }
                    app.service.deviceListener.sensorCalibration.advance();
                }
            });
        }
        skipButton = (Button) findViewById( R.id.buSkip );
        if( skipButton != null ){
            skipButton.setTypeface( typeface );
            // Same order as the retry button: store 2, then call dispatchPending.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( app.service.deviceListener.sensorCalibration.state == 14 &&
                            checkBox.isChecked() ){
                        app.service.settings.putInt( "firmware_update_control", 2 );
                    }
                    app.service.deviceListener.sensorCalibration.dispatchPending();
                }
            });
        }
        // The first draw happens before registering. Registering needs a service; onResume then
        // decides whether to start a run.
        updateViewState();
        if( app.service != null ){
            app.service.deviceListener.sensorCalibration.register();
        }
    }

    @Override
    public void showMessage(IntBitSet messEvent, Object data) {
        super.showMessage(messEvent, data);

        if( messEvent.contains(67) ) {
            updateViewState();
            SensorCalibration calibration = app.service.deviceListener.sensorCalibration;
            switch (calibration.state){
                // The request is made only when the sensor is ready and Bluetooth is off. If
                // requestEnable returns false, the calibration is told right away. Otherwise the
                // answer arrives in onActivityResult under code 10301.
                case 2:
                    if( calibration.sensorReady ){
                        if( calibration.btEnabled == false ){
                            if( app.service.bleCallback.requestEnable(activity, 10301) == false ){
                                app.service.deviceListener.sensorCalibration.onBluetoothChecked();
                            }
                        }
                    }
                    break;
                case 3:
                    calibration.bindActivity( this );
                    break;
                case 8:
                    state.scanRetries = 0;
                    break;
                // Steps 1, 2, 3 and 8 finish with a failed result, and step 9 finishes with
                // success. Any other step leaves the activity open.
                case 17:
                    if( calibration.step == 2 ||
                            calibration.step == 1 ||
                            calibration.step == 3 ||
                            calibration.step == 8 ){
                        resetAndFinish(false);
                    }
                    else if( calibration.step == 9){
                        resetAndFinish( true );
                    }
                    break;
                // The error appears on every second such report. For example, the first report
                // sets the count to 1, and the second reaches 2, resets it to 0 and shows
                // ScanFailedMsg.
                case 7:
                    if( calibration.step == 4) {
                        state.scanRetries++;
                        if (state.scanRetries >= 2) {
                            state.scanRetries = 0;
                            showError(R.string.ScanFailedMsg);
                        }
                    }
                    break;
            }
        }

        if( messEvent.contains( 68 ) ){
            updateViewState();
        }
    }

    /**
     * Each call starts a new ResetThread, so resetConnection runs off the UI thread before the
     * finishing work is posted back.
     */
    public void resetAndFinish( boolean resultOk){
        (new ResetThread( this, resultOk )).start();
    }

    @Override
    protected ActivityState createState(){
        return new CalibState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10301 is the Bluetooth enable request made in showMessage. The activity is attached
        // to the controllers again before the calibration is told the outcome.
        if( requestCode == 10301 ){
            app.service.deviceListener.attach( this );
            app.service.deviceListener.sensorCalibration.onBluetoothChecked();
        }
        else if( requestCode == 10334){
            app.service.deviceListener.attach( ActivityConnsCheckCalib.this);
            app.service.deviceListener.sensorCalibration.setScanEnabled(resultCode == -1);
        }
    }

    @Override
    public void onBackPressed() {
        resetConnection();
        state.finishing = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( state.finishing && app.service != null ) {
            state.scanRetries = 0;
            app.service.deviceListener.sensorCalibration.setMinValue(getIntent().getIntExtra("extra_min_frmver", 0));
            if( app.service.deviceListener.sensorCalibration.isSensorConnected() == false ){
                state.finishing = false;
                app.service.deviceListener.sensorCalibration.reset();
                app.service.deviceListener.sensorCalibration.setForceRetry(getIntent().getBooleanExtra("extra_check_frmver", true));
                app.service.deviceListener.sensorCalibration.retried = getIntent().getBooleanExtra("show_user_msg", false);
                app.service.deviceListener.sensorCalibration.checkSetup();
            }
            else{
                resetAndFinish(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( requestCode == 10338
                && permissions.length == 1 ){
            if( permissions[0].equals( Manifest.permission.ACCESS_FINE_LOCATION ) ){
                app.service.deviceListener.attach( this );
                boolean granted = grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                app.service.deviceListener.sensorCalibration.setConnected( granted );
            }
        }
    }

    @Override
    protected ActivityState initState(){
        state = (CalibState) super.initState();
        return state;
    }
}
