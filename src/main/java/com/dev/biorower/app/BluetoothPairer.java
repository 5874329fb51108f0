/*
 * Mirrors BluetoothConnector2 step for step, but searches with a FilteredDeviceScanner, announces
 * its changes with event 61, and calls restart() rather than wakeWorker() on the device connector.
 * start() moves state 1 or 7 to 2, and resolveState() sends it to 3, 4, 5 or 7 from the Bluetooth
 * capability and enablement checks. The permission helper decides state 4, and event 66 moves
 * state 5 to 6 and opens the scan. A scan completion thread sets state 7 with result 3 or 4, and
 * stopSearch() returns to state 1.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

public class BluetoothPairer extends BaseController {
    /**
     * The step number gates each method: start() takes 1 or 7, resolveState() 2, checkPairing() 3,
     * the helper and permission calls 4, onEvent() 5 and startSearch() 6.
     */
    public int state;
    /**
     * Result codes: 0 when isEnabled() is false in checkPairing(), 1 or 2 from helper status 0 or
     * 1, 3 for no device found (and after reset), 4 when the scanner returns a device.
     */
    public int result;
    public boolean connected;
    public boolean paired;
    /**
     * True after reset(), which routes enabled Bluetooth into state 4 for the helper; false skips
     * to finishConnect().
     */
    public boolean autoConnect;
    public FilteredDeviceScanner task;
    public BluetoothDevice device;

    /**
     * The callback only acts while the pairer waits in state 4; status 2 continues to state 5 and
     * finishConnect(), and the other two statuses end at state 7.
     */
    public LocationPermissionHelper helper = new LocationPermissionHelper(app) {
        @Override
        public void setState(int status) {
            if (BluetoothPairer.this.state == 4) {
                switch (status) {
                    case 0:
                        BluetoothPairer.this.result = 1;
                        BluetoothPairer.this.state = 7;
                        break;
                    case 1:
                        BluetoothPairer.this.result = 2;
                        BluetoothPairer.this.state = 7;
                        break;
                    case 2:
                        BluetoothPairer.this.state = 5;
                        BluetoothPairer.this.finishConnect();
                }
                // Sent for any status in state 4, even one that left the state unchanged.
                app.dispatchEvent(new int[] { 61 });
            }
        }
    };

    public BluetoothPairer(BiorowerApp app) {
        super(app);
        // State 0 matches no guard, so reset() must set state 1 before start() can run.
        reset();
        register();
    }

    public void requestPermissions(Activity activity) {
        if (state == 4)
            helper.requestPermission(activity);
    }

    @Override
    public void onEvent(IntBitSet events, Object o) {
        // Both this pairer and BluetoothConnector2 listen for 66; only a controller already in
        // state 5 advances to 6 and begins scanning.
        if (events.contains(66)) {
            if (state == 5) {
                state = 6;
                startSearch();
            }
        }
    }

    public void setEnabled(boolean isEnabled) {
        // Like setPaused(), this is ignored outside state 4.
        if (state == 4)
            helper.applyDenied(isEnabled);
    }

    public void setPaused(boolean isPaused) {
        if (state == 4)
            helper.applyGranted(isPaused);
    }

    public void startSearch() {
        if (state == 6) {
            // On onStateChanged(1), the scanner's device, if present, is stored with result 4; a
            // null device gives result 3.
            task = new FilteredDeviceScanner(app) {
                @Override
                public void onStateChanged(int newState) {
                    if (newState == 1) {
                        if (BluetoothPairer.this.task != null) {
                            BluetoothDevice dv = BluetoothPairer.this.task.device;
                            BluetoothPairer.this.result = dv == null ? 3 : 4;
                            if (dv != null)
                                BluetoothPairer.this.device = dv;
                        }
                        final FilteredDeviceScanner scanner = this;
                        // Finishing on a separate thread under the pairer's lock lets the check
                        // skip the work when stopSearch() has cleared task or a newer scanner has
                        // taken its place.
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (BluetoothPairer.this) {
                                    if (BluetoothPairer.this.task != scanner)
                                        return;
                                    app.listeners.removeListener(scanner);
                                    BluetoothPairer.this.state = 7;
                                }
                                // These run after the lock is released, once state 7 is set.
                                BluetoothPairer.this.dispatch();
                                app.dispatchEvent(new int[] { 61 });
                            }
                        }.start();
                    }
                }
            };
            // The scanner stays a registered listener until it completes or stopSearch() removes it.
            app.listeners.addListener(task);
            task.reset();
            app.dispatchEvent(new int[] { 61 });
        }
    }

    /**
     * A synchronized method takes the same monitor as the completion thread's block, so the two
     * cannot interleave for one scanner.
     */
    public synchronized void stopSearch() {
        if (task != null) {
            app.listeners.removeListener(task);
            task.stop();
        }
        // Nulling task here is what makes an outstanding completion thread return without setting
        // state 7.
        reset();
    }

    public void checkPairing() {
        if (state == 3) {
            // Only state 3 is rechecked: disabled Bluetooth gives state 7 with result 0, and
            // enabled Bluetooth follows the autoConnect split.
            paired = app.service.bleCallback.isEnabled();
            if (paired) {
                if (!autoConnect) {
                    state = 5;
                    finishConnect();
                } else {
                    state = 4;
                }
            } else {
                result = 0;
                state = 7;
            }
            app.dispatchEvent(new int[] { 61 });
        }
    }

    public void resolveState() {
        if (state == 2) {
            device = null;
            // Both hasBluetooth and hasLowEnergy must hold; otherwise the state jumps to 7 and
            // result is not touched.
            connected = app.service.bleCallback.hasBluetooth && app.service.bleCallback.hasLowEnergy;
            paired = connected && app.service.bleCallback.isEnabled();
            if (connected) {
                if (paired) {
                    if (!autoConnect) {
                        state = 5;
                        finishConnect();
                    } else {
                        state = 4;
                    }
                } else {
                    state = 3;
                }
            } else {
                state = 7;
            }
            app.dispatchEvent(new int[] { 61 });
        }
    }

    public void reset() {
        state = 1;
        result = 3;
        connected = false;
        paired = false;
        autoConnect = true;
        task = null;
    }

    public void start() {
        // A finished pairer in state 7 can start again directly; result and autoConnect carry over
        // until they are overwritten.
        if (state == 1 || state == 7) {
            state = 2;
            resolveState();
        }
    }

    public void finishConnect() {
        if (state == 5) {
            // The connector's worker is paused (BluetoothConnector2 wakes it instead); event 66
            // then starts the search.
            app.service.deviceListener.deviceConnector.reset();
            app.service.deviceListener.deviceConnector.restart();
            app.dispatchEvent(new int[] { 66 });
        }
    }

    public void dispatch() {
        // Called after every completed scan; the helper is notified only when autoConnect is true.
        if (autoConnect)
            helper.onPermissionDenied();
    }

    public void retry() {
        // Re-sends event 61 in state 1 without changing anything.
        if (state == 1)
            app.dispatchEvent(new int[] { 61 });
    }
}
