/*
 * Runs sensor calibration set-up as a numbered state machine: check Bluetooth (1, 2), wait for
 * stateListener's result (3), find the stored sensor or scan for one (4 to 7), connect it (8, 9),
 * check its protocol version and firmware (10 to 16) and finish in 17, with step holding an
 * outcome code. UI calls and onEvent messages move it on, each handler acting only in its own
 * state, and most transitions end with dispatchEvent(67). The chosen sensor's address is kept in
 * settings under curr_sensor_calib_bt_address and compared with the active link under the
 * deviceListener lock.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.FirmwareVersionRequest;
import com.dev.biorower.util.IntBitSet;

public class SensorCalibration extends BaseController {
    public int state;
    /**
     * Outcome code set alongside state; the values used here run from 0 to 9, for example 1 when
     * Bluetooth is off, 6 when connecting fails and 9 after a normal finish.
     */
    public int step;
    /**
     * Lowest accepted activeLink.protocolVersion; 0 skips the version check, because callers pass
     * minValue != 0 as checkVersion.
     */
    public int minValue;
    public boolean sensorReady;
    public boolean btEnabled;
    public boolean autoConnect;
    public DeviceFinder btScanner;
    public BluetoothDevice device;
    public int deviceIndex;
    /**
     * Passed as requestUpdate to startCalibration, so it decides whether the firmware level is
     * requested from the server.
     */
    public boolean forceRetry;
    public boolean retried;
    /**
     * Device type from AppUtils.getDeviceType for the active link; 2 after resetFields, -1 while
     * requestFirmwareLevel finds no link, and passed to both the version request and the firmware
     * updater.
     */
    public int sensorLevel;
    /**
     * Firmware version returned by the server request; -1 when none has arrived yet.
     */
    public int sensorId;
    PendingRequest pendingRequest;
    /**
     * Result callback, ignored outside state 3: 0 and 1 finish in state 17 with step 2 or 3, 2
     * continues to the stored-device check in state 5, and any other value only dispatches 67.
     */
    public LocationPermissionHelper stateListener = new LocationPermissionHelper(app) {
        @Override
        public void setState(int value) {
            if (state != 3) {
                return;
            }
            switch (value) {
                case 0:
                    step = 2;
                    state = 17;
                    break;
                case 1:
                    step = 3;
                    state = 17;
                    break;
                case 2:
                    state = 5;
                    checkDevice();
                    break;
                default:
                    break;
            }
            app.dispatchEvent(new int[]{67});
        }
    };
    @Override
    public void onEvent(IntBitSet messages, Object posterR) {
        // Work triggered by a message runs on a new thread started after the switch, so
        // connecting, cancelling the updater and dispatching 67 happen outside this onEvent call.
        Thread postThread = null;
        switch (state) {
            case 8:
                // State 8 reacts to message 65 or 63. If the stored sensor is now the connected
                // active link, calibration continues; otherwise only 65 moves to state 9 with step
                // 6, and 63 alone is ignored.
                boolean btFailed = messages.contains(65);
                boolean deviceFailed = messages.contains(63);
                if (!btFailed && !deviceFailed) {
                    break;
                }
                String sensorAddress = app.service.settings.getString2("curr_sensor_calib_bt_address", "");
                boolean deviceReady = false;
                if (!TextUtils.isEmpty(sensorAddress)) {
                    synchronized (app.service.deviceListener) {
                        if (app.service.deviceListener.isActiveLinkConnected() &&
                                sensorAddress.equals(app.service.deviceListener.activeLink.getDeviceAddress())) {
                            deviceReady = true;
                        }
                    }
                }
                if (!btFailed && !deviceReady) {
                    break;
                }
                final boolean deviceConnectedR = deviceReady;
                postThread = new Thread() {
                    @Override
                    public void run() {
                        if (deviceConnectedR) {
                            startCalibration(minValue != 0, forceRetry);
                        } else {
                            step = 6;
                            state = 9;
                        }

                        app.dispatchEvent(67);
                    }
                };
                break;
            case 12:
                // Only message 71 posted by the request that requestFirmwareLevel sent is
                // accepted, and a request still below state 3 is waited on.
                if (!messages.contains(71)) {
                    break;
                }

                if (pendingRequest == null || pendingRequest != posterR || pendingRequest.request.getState() < 3) { // finished or error
                    break;
                }

                // Request state 3 carries a version and leads to processSensor; any state above 3
                // finishes with step 9 and no version.
                if (pendingRequest.request.getState() == 3) {
                    sensorId = ((FirmwareVersionRequest)pendingRequest.request).version;
                    String sensorText = ((FirmwareVersionRequest)pendingRequest.request).versionText;
                    state = 13;
                    processSensor();
                } else {
                    step = 9;
                    state = 17;
                    notifyFinished();
                }

                postThread = new Thread() {
                    @Override
                    public void run() {
                        app.dispatchEvent(67);
                    }
                };
                break;
            case 15:
                if (!messages.contains(68)) {
                    break;
                }
                // Once the updater reaches state 8, errorCode 1 clears forceRetry and minValue and
                // reconnects in state 8, so the updated sensor is rechecked without another
                // version gate or firmware request; any other errorCode moves to state 16.
                FirmwareUpdater firmwareUpdater = app.service.deviceListener.firmwareUpdater;
                if (firmwareUpdater.state != 8) {
                    break;
                }
                if (firmwareUpdater.errorCode != 1) {
                    state = 16;
                } else {
                    forceRetry = false;
                    minValue = 0;
                    state = 8;
                    connectSensor();
                }
                postThread = new Thread() {
                    @Override
                    public void run() {
                        app.service.deviceListener.firmwareUpdater.cancel();
                        app.dispatchEvent(67);
                    }
                };
                break;
        }

        if (postThread != null) {
            postThread.start();
        }
    }
    public SensorCalibration(BiorowerApp app) {
        super(app);
        resetFields();
    }
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
    /**
     * bindActivity, setScanEnabled and setConnected only forward to stateListener, and only in
     * state 3.
     */
    public void bindActivity(Activity v) {
        if (state == 3) {
            stateListener.requestPermission(v);
        }
    }
    public void setScanEnabled(boolean value) {
        if (state == 3) {
            stateListener.applyDenied(value);
        }
    }
    /**
     * checkVersion compares activeLink.protocolVersion with minValue under the lock; a passing
     * link recurses with checkVersion false, while a failing or missing link goes to state 10, a
     * failing one also saving its device type in sensorLevel. Without the check, requestUpdate
     * leads to the firmware-level request in state 11 unless firmware_update_control is 2;
     * otherwise it finishes with step 9.
     */
    public void startCalibration(boolean checkVersion, boolean requestUpdate) {
        if (checkVersion) {
            boolean compatible = false;
            synchronized (app.service.deviceListener) {
                if (app.service.deviceListener.activeLink != null &&
                        app.service.deviceListener.activeLink.protocolVersion >= minValue) {
                    compatible = true;
                }
                if (!compatible) {
                    if (app.service.deviceListener.activeLink != null) {
                        sensorLevel = AppUtils.getDeviceType(app.service.deviceListener.activeLink.getDeviceAddress());
                    }
                }
            }
            if (compatible) {
                startCalibration(false, requestUpdate);
            } else {
                state = 10;
            }
        } else {
            if (requestUpdate && app.service.settings.getInt2("firmware_update_control", 0) != 2) {
                state = 11;
                requestFirmwareLevel();
                return;
            }
            step = 9;
            state = 17;
            notifyFinished();
        }
    }
    public void setConnected(boolean value) {
        if (state == 3) {
            stateListener.applyGranted(value);
        }
    }
    public void setForceRetry(boolean forceRetry) {
        this.forceRetry = forceRetry;
    }
    /**
     * Restarts and resets the device connector and detaches any scanner before resetFields;
     * minValue, forceRetry, device and deviceIndex are left as they were.
     */
    public void reset() {
        app.service.deviceListener.deviceConnector.restart();
        app.service.deviceListener.deviceConnector.reset();

        if (btScanner != null) {
            app.listeners.removeListener(btScanner);
            btScanner.stop();
        }

        resetFields();
    }
    /**
     * Handles the return from the Bluetooth check in state 2: an enabled adapter moves to state 3,
     * or to 5 and the device check when autoConnect is false, and a disabled one finishes with
     * step 1.
     */
    public void onBluetoothChecked() {
        if (state == 2) {
            btEnabled = app.service.bleCallback.isEnabled();
            if (btEnabled) {
                if (!autoConnect) {
                    state = 5;
                    checkDevice();
                } else {
                    state = 3;
                }
            } else {
                step = 1;
                state = 17;
            }

            app.dispatchEvent(67);
        }

    }
    /**
     * Puts the stage fields back to their starting values; called by the constructor and by reset.
     */
    public void resetFields() {
        state = 1;
        step = 0;
        sensorReady = false;
        btEnabled = false;
        autoConnect = true;
        retried = false;
        btScanner = null;
        sensorLevel = 2;
        sensorId = -1;
        pendingRequest = null;
    }
    public void resumeCalibration() {
        if (state == 9) {
            state = 8;
            connectSensor();
            app.dispatchEvent(67);
        }
    }
    /**
     * In state 8 an already connected stored sensor goes straight to startCalibration; otherwise
     * the connector drops belt and sensor devices and connectCalibrationSensor is tried with the
     * scanned device and index. A true result stays in state 8 to wait for onEvent, while an empty
     * address or a false result finishes with step 6.
     */
    public void connectSensor() {
        if (state == 8) {
            String sensorAddress = app.service.settings.getString2("curr_sensor_calib_bt_address", "");
            if (!TextUtils.isEmpty(sensorAddress)) {
                boolean deviceReady = false;
                synchronized (app.service.deviceListener) {
                    if (app.service.deviceListener.isActiveLinkConnected() &&
                            sensorAddress.equals(app.service.deviceListener.activeLink.getDeviceAddress())) {
                        deviceReady = true;
                    }
                }
                if (deviceReady) {
                    startCalibration(minValue != 0, forceRetry);
                    return;
                }

                app.service.deviceListener.deviceConnector.restart();
                app.service.deviceListener.deviceConnector.removeBeltDevices();
                app.service.deviceListener.deviceConnector.removeSensorDevices();
                if (app.service.deviceListener.deviceConnector.connectCalibrationSensor(device, deviceIndex, true)) {
                    return;
                }
            }
            step = 6;
            state = 17;
            notifyFinished();
        }
    }
    /**
     * Same stored-address test as the other methods plus the minValue check; it reads state but
     * never changes it.
     */
    public boolean isSensorConnected() {
        String sensorAddress = app.service.settings.getString2("curr_sensor_calib_bt_address", "");
        boolean deviceReady = false;
        if (!TextUtils.isEmpty(sensorAddress)) {
            synchronized (app.service.deviceListener) {
                if (app.service.deviceListener.isActiveLinkConnected() &&
                        sensorAddress.equals(app.service.deviceListener.activeLink.getDeviceAddress())) {
                    if (minValue == 0 || app.service.deviceListener.activeLink.protocolVersion >= minValue) {
                        deviceReady = true;
                    }
                }
            }
        }
        return deviceReady;
    }
    /**
     * The finishing paths from connection onward call this; the no-Bluetooth-support,
     * disabled-adapter and stateListener finishes do not.
     */
    public void notifyFinished() {
        if (autoConnect) {
            stateListener.onPermissionDenied();
        }
    }
    /**
     * In state 15 the firmware updater is reset, cancelled and started again for sensorLevel; its
     * completion returns to onEvent as message 68.
     */
    public void startMeasurement() {
        if (state == 15) {
            app.service.deviceListener.firmwareUpdater.reset();
            app.service.deviceListener.firmwareUpdater.cancel();
            app.service.deviceListener.firmwareUpdater.start3(true, false, sensorLevel);
        }
    }
    public void proceedToUpdate() {
        if (state == 14) {
            step = 7;
            state = 15;
            startMeasurement();
            app.dispatchEvent(67);
        }
    }
    public void skipUpdate() {
        if (state == 14) {
            step = 9;
            state = 17;
            notifyFinished();
            app.dispatchEvent(67);
        }
    }
    /**
     * In state 13 the link's ready flag is read after meetsVersion(sensorId), and a missing link
     * counts as up to date. An outdated sensor follows firmware_update_control: 0 waits in state
     * 14 for proceedToUpdate or skipUpdate, 1 starts the update in state 15, 2 finishes, and any
     * other value returns leaving state 13.
     */
    public void processSensor() {
        if (state == 13) {
            boolean upToDate = true;
            if (app.service.deviceListener.activeLink != null) {
                app.service.deviceListener.activeLink.meetsVersion(sensorId);
                upToDate = app.service.deviceListener.activeLink.ready;
            }
            if (!upToDate) {
                int mode = app.service.settings.getInt2("firmware_update_control", 0);
                if (mode == 0) {
                    state = 14;
                    return;
                }
                if (mode == 1) {
                    step = 7;
                    state = 15;
                    startMeasurement();
                    return;
                }
                if (mode != 2) {
                    return;
                }
            }

            step = 9;
            state = 17;
            notifyFinished();
        }
    }
    /**
     * In state 11 a known device type (sensorLevel 1 or more) with a connected server sends the
     * version request with its timeout and waits in state 12; otherwise the link is marked ready
     * and it finishes with step 9.
     */
    public void requestFirmwareLevel() {
        if (state == 11) {
            sensorLevel = -1;
            synchronized (app.service.deviceListener) {
                if (app.service.deviceListener.activeLink != null) {
                    sensorLevel = AppUtils.getDeviceType(app.service.deviceListener.activeLink.getDeviceAddress());
                }
            }

            if (sensorLevel >= 1 && app.service.serverConnection.isConnected()) {
                state = 12;
                sensorId = -1;
                pendingRequest = app.service.serverConnection.send(new FirmwareVersionRequest(app, 50, sensorLevel),
                        AppUtils.ServerConfig.timeoutMs);
            } else {
                if (app.service.deviceListener.activeLink != null) {
                    app.service.deviceListener.activeLink.ready = true;
                }
                step = 9;
                state = 17;
                notifyFinished();
            }
        }
    }
    /**
     * proceedFromState10 and skipFromState10 answer the low-version state, either updating
     * firmware in state 15 or finishing in 17, both with step 8.
     */
    public void proceedFromState10() {
        if (state == 10) {
            step = 8;
            state = 15;
            startMeasurement();
            app.dispatchEvent(67);
        }
    }
    public void skipFromState10() {
        if (state == 10) {
            step = 8;
            state = 17;
            notifyFinished();
            app.dispatchEvent(67);
        }
    }
    /**
     * Single entry point that resumes the waiting states 4, 7, 9, 10, 14 and 16, with 16 passing
     * through 9; any other state, 17 included, resets and starts over with checkSetup.
     */
    public void advance() {
        switch (state) {
            case 4: retryScan(); break;
            case 7: resumeScan(); break;
            case 9: resumeCalibration(); break;
            case 10: proceedFromState10(); break;
            case 14: proceedToUpdate(); break;
            case 16: {
                state = 9;
                resumeCalibration();
                break;
            }
            default: reset(); checkSetup();
        }
    }
    /**
     * In state 6 it stops any earlier scanner, clears the connector's belt devices, detaches every
     * link slot and the raw connection, then registers and resets a new DeviceFinder.
     */
    public void startScanning() {
        if (state == 6) {
            if (btScanner != null) {
                app.listeners.removeListener(btScanner);
                btScanner.stop();
                btScanner = null;
            }

            btScanner = new DeviceFinder(app) {
                @Override
                public void onStateChanged(int value) {
                    // Scanner state 1 ends the scan: a found device is saved with its name and
                    // address in settings and connected in state 8 with step 5, while no device
                    // leads to state 7 with step 4, the follow-up running on a new thread.
                    if (value == 1) {
                        if (btScanner != null) {
                            if (btScanner.device == null) {
                                step = 4;
                            } else {
                                SensorCalibration.this.device = btScanner.device;
                                deviceIndex = btScanner.bestIndex;
                                app.service.settings.putString("curr_sensor_calib_bt_name", SensorCalibration.this.device.getName());
                                app.service.settings.putString("curr_sensor_calib_bt_address", SensorCalibration.this.device.getAddress());
                                step = 5;
                            }
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                if (step == 5) {
                                    SensorCalibration.this.state = 8;
                                    connectSensor();
                                } else {
                                    SensorCalibration.this.state = 7;
                                }
                                app.dispatchEvent(67);
                            }
                        }.start();
                    }
                }
            };

            app.service.deviceListener.deviceConnector.restart();
            app.service.deviceListener.deviceConnector.removeBeltDevices();
            if (app.service.deviceListener.primaryLink != null) {
                app.service.deviceListener.assignLink(null, 0);
            }
            if (app.service.deviceListener.secondaryLink != null) {
                app.service.deviceListener.assignLink(null, 1);
            }
            if (app.service.deviceListener.activeLink != null) {
                app.service.deviceListener.assignLink(null, 2);
            }
            if (app.service.deviceListener.btLink != null) {
                app.service.deviceListener.attachRawConnection(null);
            }

            app.listeners.addListener(btScanner);
            btScanner.reset();
        }
    }
    public void resumeScan() {
        if (state == 7) {
            state = 6;
            startScanning();
            app.dispatchEvent(67);
        }
    }
    /**
     * Skip action for the two prompt states, 10 and 14; every other state ignores it.
     */
    public void dispatchPending() {
        switch (state) {
            case 10: skipFromState10(); break;
            case 14: skipUpdate(); break;
        }
    }
    /**
     * In state 1 missing Bluetooth or Low Energy support finishes in 17 with step 0, a disabled
     * adapter waits in 2 for onBluetoothChecked, and an enabled one goes to 3; device and
     * deviceIndex are cleared for a fresh scan.
     */
    public void checkSetup() {
        if (state == 1) {
            step = 0;
            sensorReady = app.service.bleCallback.hasBluetooth && app.service.bleCallback.hasLowEnergy;
            btEnabled = sensorReady && app.service.bleCallback.isEnabled();
            autoConnect = true;
            device = null;
            deviceIndex = -1;

            if (sensorReady) {
                if (btEnabled) {
                    if (!autoConnect) {
                        state = 5;
                        checkDevice();
                    } else {
                        state = 3;
                    }
                } else {
                    state = 2;
                }
            } else {
                state = 17;
            }

            app.dispatchEvent(67);
        }
    }
    /**
     * In state 5 a connected stored sensor goes to startCalibration; an unconnected one moves to 8
     * and, on a new thread, frees the primary and secondary links before connectSensor. With no
     * stored address, or once retried is set, it waits in 4 for a scan.
     */
    public void checkDevice() {
        if (state == 5) {
            String sensorAddress = app.service.settings.getString2("curr_sensor_calib_bt_address", "");
            if (!TextUtils.isEmpty(sensorAddress)) {
                boolean deviceReady = false;
                synchronized (app.service.deviceListener) {
                    if (app.service.deviceListener.isActiveLinkConnected() &&
                            sensorAddress.equals(app.service.deviceListener.activeLink.getDeviceAddress())) {
                        deviceReady = true;
                    }
                }

                if (deviceReady) {
                    startCalibration(minValue != 0, forceRetry);
                } else {
                    if (!retried) {
                        state = 8;
                        new Thread() {
                            @Override
                            public void run() {
                                if (app.service.deviceListener.primaryLink != null) {
                                    app.service.deviceListener.assignLink(null, 0);
                                }
                                if (app.service.deviceListener.secondaryLink != null) {
                                    app.service.deviceListener.assignLink(null, 1);
                                }

                                connectSensor();
                                app.dispatchEvent(67);
                            }
                        }.start();
                    } else {
                        state = 4;
                    }
                }
            } else {
                state = 4;
            }

            app.dispatchEvent(67);
        }
    }
    public void retryScan() {
        if (state == 4) {
            state = 6;
            startScanning();
            app.dispatchEvent(67);
        }
    }
}
