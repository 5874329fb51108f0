/*
 * Runs the screen that takes the user through connecting to the rower. On resume it starts a
 * BeltConnectionManager run. Whenever showMessage receives message bit 67 or 68, it redraws the
 * title, message, progress bar, checkbox and buttons from the manager's state. Button presses,
 * permission results and system dialog results go back to the manager. The retained
 * ConnsCheckState holds a needsRestart flag, which decides whether onResume starts a new run, and
 * a scan-failure counter. Leaving goes through finishWithResult, which resets the connection on a
 * FinishThread, finishes on the UI thread and then sets needsRestart again.
 */
package com.dev.biorower.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.dev.biorower.activities.base.DfuProgressActivity;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.BeltConnectionManager;
import com.dev.biorower.app.FirmwareUpdater;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.LinearLayoutBounded;

/**
 * Hosts the connection steps and also takes runtime permission results through the ActivityCompat
 * callback, which onRequestPermissionsResult routes to the belt manager.
 */
public class ActivityConnsCheck extends DfuProgressActivity implements ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Retained state, assigned in initState; onResume, showMessage, onBackPressed and
     * FinishRunnable all read or write its flags.
     */
    protected ConnsCheckState state;
    public ProgressBar progressBar;
    public TextView messageText;
    public CheckBox firmwareCheckBox;
    public LinearLayoutBounded buttonsLayout;
    public Button tryAgainButton;
    public Button skipButton;



    /**
     * State kept for this screen: whether the next onResume must start a new connection run, and
     * how many scan failures in a row have been seen.
     */
    public static class ConnsCheckState extends BatteryWarningActivity.BatteryWarningState {

        /**
         * Set true when the state is built, on back press and after FinishRunnable finishes the
         * activity. Only onResume clears it, just before starting a run, so later resumes (for
         * example returning from a system dialog) do not restart the flow.
         */
        public boolean needsRestart;
        /**
         * Counts failed scans in state 8; showMessage shows an error at 2 and then sets it back to
         * 0.
         */
        public int scanFailures;

        public ConnsCheckState() {

            batteryWarning = true;
            // Starts true so that the first onResume starts a run.
            needsRestart = true;
            scanFailures = 0;

        }


    }

    /**
     * Redraws the screen purely from the belt manager's state (and the firmware updater's state
     * during state 16). It does nothing while the service is absent, so it can be called at any
     * time, including from onCreate before register.
     */
    public void updateView() {

        if(app.service!=null)
        {
            BeltConnectionManager connectionManager= app.service.deviceListener.beltConnectionManager;
            // title depends on the current step of the connection flow
            if( connectionManager.connectionMode==0 )
            {
                // Only the listed states change the title in connection mode 0; states not listed,
                // such as 15, keep whatever title was set before. State 25 clears the subtitle and
                // leaves the title as it was.
                switch (connectionManager.state) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                        setHeaderTitle(R.string.CONNECTBIOROWER);
                        break;

                    case 11:
                        setHeaderTitle(R.string.FIRMWAREVERSIONCHECK);
                        break;

                    case 18:
                    case 19:
                    case 20:
                        setHeaderTitle(R.string.ZEROOARS);
                        break;

                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        setHeaderTitle(R.string.CONNECTHR);
                        break;

                    case 25:
                        setSubtitle("");
                        break;
                }

            } else {
                // In any connection mode other than 0, the title is the same for every state.
                setHeaderTitle(R.string.CONNECTBIOROWER);
            }

            BeltConnectionManager cm= app.service.deviceListener.beltConnectionManager;

            // Each case sets the visibility of every widget it uses. Button texts are set only in
            // cases that show buttonsLayout. States not listed keep the widgets exactly as they
            // were last drawn.
            switch( cm.state ) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 21:
                case 25:
                {
                    // In these states nothing is shown. The message is made INVISIBLE rather than
                    // GONE, so it keeps its space, while the other widgets collapse.
                    progressBar.setVisibility( View.GONE );
                    messageText.setVisibility( View.INVISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 2: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.UnableToConnectInExamMode );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.EXITDEMOMODE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.CANCEL );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 6: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.TurnOnSensors );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.CONTINUE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setVisibility( View.GONE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 11: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.MinFirmwareUserMsg );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.CONTINUE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.CANCEL );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 12:
                case 13:
                case 14: {

                    progressBar.setVisibility( View.VISIBLE );
                    messageText.setText( R.string.CheckingFirmwareVersion );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 15: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.UpdateFirmwareUserMsg );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setText( R.string.DoThisFromNowOn );
                    // The checkbox is unchecked every time state 15 is drawn. The button listeners
                    // read it at click time, so the user's tick counts only if no redraw happened
                    // between the tick and the click.
                    firmwareCheckBox.setChecked( false );
                    firmwareCheckBox.setVisibility( View.VISIBLE );

                    tryAgainButton.setText( R.string.UPDATE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.DONTUPDATE );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 7: {

                    progressBar.setVisibility( View.VISIBLE );
                    messageText.setText( R.string.PlsWaitScanningBiorower );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 9: {

                    progressBar.setVisibility( View.VISIBLE );
                    messageText.setText( R.string.PlsWaitConnectingBiorower );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 16: {

                    progressBar.setVisibility( View.VISIBLE );

                    FirmwareUpdater firmwareUpdater= app.service.deviceListener.firmwareUpdater;

                    // The message follows the firmware updater's own state. Updater states not
                    // listed here keep the previous message text, while the progress bar stays
                    // visible.
                    switch( firmwareUpdater.state )
                    {
                        case 5:{

                            messageText.setText( R.string.UpdatingFirmwareScanning );


                            break;
                        }
                        case 3:{

                            messageText.setText( R.string.UpdatingFirmwareDownloading );


                            break;
                        }
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        {

                            messageText.setText( R.string.UpdatingFirmwarePleaseWait );


                            break;
                        }
                        case 6:
                        case 7:{

                            // The formatted text needs a valid device. For example, a currentIndex
                            // of -1, or one equal to devices.size(), falls back to the plain
                            // uploading text, which avoids an out-of-range get.
                            if ( firmwareUpdater.currentIndex >= 0 && firmwareUpdater.currentIndex < firmwareUpdater.devices.size() ) {

                                String text= String.format( getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
                                        AppUtils.DeviceNames.formatName( firmwareUpdater.devices.get( firmwareUpdater.currentIndex ).scanResult.numericId,
                                                app.service.deviceListener.firmwareUpdater.connectionMode ),app.service.deviceListener.firmwareUpdater.statusMessage
                                );

                                messageText.setText( text );

                            } else {
                                messageText.setText( R.string.UpdatingFirmwareUploading );
                            }

                            break;
                        }
                    }

                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 17: {

                    progressBar.setVisibility( View.GONE );

                    // A non-empty updater label is put into the failure text; a null or empty
                    // label gives the generic failure message.
                    if ( !TextUtils.isEmpty( app.service.deviceListener.firmwareUpdater.label ) ) {

                        String text= String.format( getResources().getString(R.string.FailedToUpdateFirmwareMsg),
                                app.service.deviceListener.firmwareUpdater.label
                        );

                        messageText.setText( text );

                    } else {
                        messageText.setText( R.string.FailedToUpdateFirmware );
                    }

                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.TRYAGAIN );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setVisibility( View.GONE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 24: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.UnableToConnectTurnOnHR );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.TRYAGAIN );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.SKIP );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 20: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.ZeroOarsFailed );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.TRYAGAIN );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.SKIP );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 19: {

                    progressBar.setVisibility( View.VISIBLE );
                    messageText.setText( R.string.PleaseWait );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 23: {

                    progressBar.setVisibility( View.VISIBLE );
                    messageText.setText( R.string.PlsWaitConnectingHR );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );
                    buttonsLayout.setVisibility( View.GONE );

                    break;
                }

                case 22: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.TurnOnHR );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.CONTINUE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.SKIP );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 18: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.MoveTheOarsAndContinue );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.CONTINUE );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setText( R.string.SKIP );
                    skipButton.setVisibility( View.VISIBLE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 8: {

                    progressBar.setVisibility( View.GONE );

                    int resId= R.string.NotDetectedMakeSureTurnedOnBiorower;

                    // subState 6 or 7 selects the left or right variant of the not-detected text;
                    // any other subState keeps the general one.
                    if ( app.service.deviceListener.beltConnectionManager.subState == 6 ) {
                        resId = R.string.NotDetectedMakeSureTurnedOnLeft;
                    } else if ( app.service.deviceListener.beltConnectionManager.subState == 7 ) {
                        resId = R.string.NotDetectedMakeSureTurnedOnRight;
                    }

                    messageText.setText( resId );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.TRYAGAIN );
                    tryAgainButton.setVisibility( View.VISIBLE );

                    skipButton.setVisibility( View.GONE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }

                case 10: {

                    progressBar.setVisibility( View.GONE );
                    messageText.setText( R.string.UnableToConnectTurnOn );
                    messageText.setVisibility( View.VISIBLE );

                    firmwareCheckBox.setVisibility( View.GONE );

                    tryAgainButton.setText( R.string.TRYAGAIN );
                    tryAgainButton.setVisibility( View.VISIBLE );
                    skipButton.setVisibility( View.GONE );

                    buttonsLayout.setVisibility( View.VISIBLE );

                    break;
                }
            }


        }

    }



    /**
     * Lets the manager dispatch its current state and then releases it. Called from onBackPressed
     * on the UI thread and from FinishThread on a worker thread. Skipped when the service is
     * absent.
     */
    protected void resetConnection() {

        ServiceApp app= this.app.service;
        if ( app != null ) {
            app.deviceListener.beltConnectionManager.dispatchState();
            this.app.service.deviceListener.beltConnectionManager.release();
        }

    }

    /**
     * The parent class handles the message first. Bit 67 redraws the view and then reacts to the
     * new manager state; bit 68 only redraws.
     */
    @Override
    public void showMessage( IntBitSet message, Object arg ) {
        super.showMessage( message, arg );

        if ( message.contains( 67 ) ) {

            updateView();


            // Stays -1 unless state 25 maps a subState to a toast text, so resId > 0 below decides
            // whether a toast appears.
            int resId= -1;

            switch ( app.service.deviceListener.beltConnectionManager.state ) {
                case 8: {

                    int subState= app.service.deviceListener.beltConnectionManager.subState;

                    // Only subStates 5, 6 and 7 count as scan failures. Starting from 0, the first
                    // failure makes 1 and the second makes 2, which shows ScanFailedMsg and resets
                    // to 0, so the error appears every second failure.
                    if ( subState == 5 || subState == 6 || subState == 7 ) {

                        state.scanFailures++;
                        if ( state.scanFailures >= 2 ) {
                            state.scanFailures= 0;
                            showError(R.string.ScanFailedMsg);
                        }
                    }

                    break;
                }
                case 9: {
                    // Reaching state 9 resets the counter, so only failures with no state 9 in
                    // between add up to the error.
                    state.scanFailures= 0;
                    break;
                }

                case 3: {

                    BeltConnectionManager cm= app.service.deviceListener.beltConnectionManager;

                    // Acts only once the manager is ready and has no sensor. If requestEnable
                    // returns false, no dialog was started, so the sensor check continues at once.
                    // Otherwise the check continues in onActivityResult under the same request
                    // code, 10301.
                    if ( cm.ready && !cm.hasSensor )
                    {

                        if ( !app.service.bleCallback.requestEnable( activity, 10301 ) ) {
                            app.service.deviceListener.beltConnectionManager.onSensorChecked();
                        }

                    }

                    break;
                }
                case 4:{
                    // The scan is started with this activity passed in.
                    app.service.deviceListener.beltConnectionManager.startScan(this);
                    break;
                }

                case 25:{

                    int subState= app.service.deviceListener.beltConnectionManager.subState;

                    // subStates 1, 2, 3, 4 and 12 end the screen with failure below. Any other
                    // subState finishes successfully only if it is 13 and the check holds;
                    // otherwise nothing happens.
                    if ( subState == 1 ||
                            subState == 2 ||
                            subState == 3 ||
                            subState == 4 ||
                            subState == 12 ) {


                    } else {

                        // In connection mode 0, the check requires beltSource 2; in any other mode
                        // it is always true. For example, mode 0 with beltSource 1 and subState 13
                        // does not finish the screen, while mode 1 with subState 13 does.
                        boolean check=
                                app.service.deviceListener.beltConnectionManager.connectionMode == 0 ? app.service.deviceListener.beltConnectionManager.beltSource == 2 : true;

                        if ( check && subState == 13 ) {
                            finishWithResult( true );
                        }

                        break;
                    }

                    // subStates 1–4 each pick a toast text; subState 12 leaves resId at -1, so it
                    // finishes without a toast.
                    switch ( app.service.deviceListener.beltConnectionManager.subState ) {
                        case 1: {
                            resId= R.string.RemainInExamMode;
                            break;
                        }
                        case 2: {
                            resId= R.string.BluetoothDenied;
                            break;
                        }
                        case 3: {
                            resId= R.string.LocationNotAvailable;
                            break;
                        }
                        case 4: {
                            resId= R.string.LocationDenied;
                            break;
                        }
                    }

                    if ( resId > 0 ) {
                        showToast(resId);
                    }

                    // Every subState that reaches this point finishes with failure, whether or not
                    // a toast was shown.
                    finishWithResult( false );

                    break;
                }

            }

        }

        // Bit 68 only redraws, with no state handling and no finishing.
        if ( message.contains( 68 ) ) {
            updateView();
        }

    }

    /**
     * Returns at once. The reset runs on a new thread, and the result and finish happen later on
     * the UI thread, so calling code keeps running after this call.
     */
    public void finishWithResult( boolean success ) {
        new FinishThread( this, success ).start();
    }

    /**
     * Supplies the ConnsCheckState that initState casts the inherited state to.
     */
    @Override
    protected ActivityState createState() {
        return new ConnsCheckState();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Request codes not handled here are ignored.
        switch ( requestCode ) {

            case 10334:{

                // The activity is attached to the controllers again before the belt manager acts
                // on the result.
                app.service.deviceListener.attach( this );
                // Any resultCode other than RESULT_OK, including a cancelled dialog, passes false.
                app.service.deviceListener.beltConnectionManager.setScanning( resultCode == RESULT_OK );

                break;
            }

            // This code matches the requestEnable call in showMessage state 3. The sensor check
            // continues whatever the dialog returned.
            case 10301: {

                app.service.deviceListener.attach( this );
                app.service.deviceListener.beltConnectionManager.onSensorChecked();

                break;
            }


        }

    }

    /**
     * Resets the connection before leaving and sets needsRestart, so the next time this screen
     * resumes it starts a fresh run.
     */
    @Override
    public void onBackPressed() {
        resetConnection();
        state.needsRestart = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_conns_check );

        // A missing extra falls back to the default orientation from
        // AppUtils.DeviceModeConfig.zero().
        int orientation= getIntent().getIntExtra( "extra_orientation_fixed_portrait", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        if ( orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) {
            orientation= AppUtils.DeviceModeConfig.zero();
        }

        setRequestedOrientation( orientation );

        setHeaderTitle(R.string.CONNECTBIOROWER);

        progressBar= (ProgressBar) findViewById( R.id.pbProgress );
        if ( progressBar != null ) {
            // The spinner's indeterminate drawable is tinted black.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN );
        }

        messageText= (TextView) findViewById( R.id.tvMessage );
        if ( messageText != null ) {
            messageText.setTypeface(typeface);
        }

        firmwareCheckBox= (CheckBox) findViewById( R.id.cbCheckBox );
        if ( firmwareCheckBox != null  ) {
            firmwareCheckBox.setTypeface(typeface);
        }

        buttonsLayout= (LinearLayoutBounded) findViewById( R.id.lyButtons );

        tryAgainButton= (Button) findViewById( R.id.buTryAgain );
        if ( tryAgainButton != null ) {
            tryAgainButton.setTypeface(typeface);
            tryAgainButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {

                    // In state 15, the checkbox being ticked stores 1 under
                    // firmware_update_control before the manager goes on; in other states the
                    // checkbox is ignored.
                    if ( app.service.deviceListener.beltConnectionManager.state == 15 ) {
                        if ( firmwareCheckBox.isChecked() ) {
                            app.service.settings.putInt("firmware_update_control", 1);
                        }
                    }

                    // The manager itself decides what the button means for the current state; the
                    // button's text only changes the label.
                    app.service.deviceListener.beltConnectionManager.dispatchState();

                }
            } );
        }

        skipButton= (Button) findViewById( R.id.buSkip );
        if ( skipButton != null ) {

            skipButton.setTypeface(typeface);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {

                    // In state 15, a ticked checkbox stores 2 under firmware_update_control, in
                    // contrast to 1 stored by the other button.
                    if ( app.service.deviceListener.beltConnectionManager.state == 15 ) {
                        if ( firmwareCheckBox.isChecked() ) {
                            app.service.settings.putInt( "firmware_update_control", 2);
                        }
                    }

                    // Skipping hands control to resumeFlow instead of dispatchState.
                    app.service.deviceListener.beltConnectionManager.resumeFlow();

                }
            });
        }

        // Draws the first view before the manager is registered; later redraws come from
        // showMessage.
        updateView();

        ServiceApp app= this.app.service;
        if ( app != null ) {
            // Registration happens only when the service exists. The run itself is started in
            // onResume.
            app.deviceListener.beltConnectionManager.register();
        }


    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        // Only request code 10338 is handled. It must carry exactly one permission, fine location;
        // any other shape of result is ignored.
        switch ( requestCode ) {

            case 10338:{

                if ( permissions.length == 1 ) {

                    if ( permissions[0].equals( Manifest.permission.ACCESS_FINE_LOCATION) ) {
                        app.service.deviceListener.attach( this );
                        // The result is true only for a single grant result equal to
                        // PERMISSION_GRANTED, and that value is passed to setPaused.
                        boolean result = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        app.service.deviceListener.beltConnectionManager.setPaused( result );
                    }

                }

                break;
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag limits runs to one per entry, so resumes after system dialogs or permission
        // prompts keep the run that is already going.
        if ( state.needsRestart ) {

             ServiceApp app= this.app.service;
             if ( app != null ) {

                 state.scanFailures = 0;

                 // The extra_min_frmver extra, default 0, is passed to setMinSignal before the
                 // readiness check.
                 app.deviceListener.beltConnectionManager.setMinSignal( getIntent().getIntExtra("extra_min_frmver", 0) );

                 // If the manager is already ready, the screen finishes successfully without a new
                 // run. needsRestart then stays true.
                 if ( !app.deviceListener.beltConnectionManager.isReadyToConnect() ) {

                     // Cleared before starting, so that the next resume during this run does not
                     // start it again.
                     state.needsRestart = false;

                     // The manager is released first. Then the mode, alternate and zero-sensor
                     // options are set from the intent extras (defaults 0, true and false), and
                     // start2 begins the run.
                     app.deviceListener.beltConnectionManager.release();
                     app.deviceListener.beltConnectionManager.setConnectionMode( getIntent().
                             getIntExtra( "extra_mode", 0 ) );
                     app.deviceListener.beltConnectionManager.setUseAlternate( getIntent().
                             getBooleanExtra( "extra_check_frmver", true ) );
                     app.deviceListener.beltConnectionManager.setZeroSensorRequired( getIntent().
                             getBooleanExtra( "extra_zero_oars", false ) );
                     app.deviceListener.beltConnectionManager.start2();

                 } else {
                     finishWithResult( true );
                 }

             }

        }

    }

    /**
     * Keeps a typed reference to the inherited state. This relies on createState returning a
     * ConnsCheckState.
     */
    @Override
    protected ActivityState initState() {
        state= (ConnsCheckState) super.initState();
        return state;
    }

}
