/*
 * Runs a numbered state machine that checks Bluetooth support and enablement, waits for a
 * permission helper, and then runs a DeviceFinder search. start() moves state 1 or 7 to 2, and
 * resolveState() branches to 3, 4, 5 or 7. checkPairing() handles 3, the helper's setState()
 * handles 4, and finishConnect() sends event 66, which moves 5 to 6 and starts the search. The
 * search ends on a separate thread that sets state 7 and result 3 or 4. Changes are announced with
 * event 62, and stopSearch() returns everything to state 1.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

public class BluetoothConnector2 extends BaseController {
    /**
     * The step number picks which method acts: start() accepts 1 or 7, resolveState() 2,
     * checkPairing() 3, the helper and permission calls 4, onEvent() 5 and startSearch() 6.
     */
    public int state;
    /**
     * Outcome read at state 7: 0 when isEnabled() is false, 1 or 2 from the helper's status, 3
     * (also the reset value) when the search finds no device, and 4 when it finds one.
     */
    public int result;
    public boolean connected;
    public boolean paired;
    /**
     * When true (the reset value), an enabled connector waits in state 4 for the helper; when
     * false, it goes straight to state 5 and finishConnect().
     */
    public boolean autoConnect;
    public DeviceFinder task;
    public BluetoothDevice device;

    /**
     * The field initializer runs after super(app), so app is already set. Callbacks that arrive
     * outside state 4 are ignored, so a late answer after a reset cannot move the state.
     */
    public LocationPermissionHelper helper = new LocationPermissionHelper(app) {
        @Override
        public void setState(int status) {
            if (BluetoothConnector2.this.state == 4) {
                switch (status) {
                    case 0:
                        BluetoothConnector2.this.result = 1;
                        BluetoothConnector2.this.state = 7;
                        break;
                    case 1:
                        BluetoothConnector2.this.result = 2;
                        BluetoothConnector2.this.state = 7;
                        break;
                    case 2:
                        BluetoothConnector2.this.state = 5;
                        BluetoothConnector2.this.finishConnect();
                }
                // Event 62 is sent for any status, including values other than 0 to 2, which leave
                // state 4 unchanged.
                app.dispatchEvent(new int[] { 62 });
            }
        }
    };

    public BluetoothConnector2(BiorowerApp app) {
        super(app);
        // Without reset() the state would stay 0, and start() accepts only 1 or 7.
        reset();
        register();
    }

    public void requestPermissions(Activity activity) {
        if (state == 4)
            helper.requestPermission(activity);
    }

    @Override
    public void onEvent(IntBitSet events, Object o) {
        // Event 66 comes from finishConnect() here or in BluetoothPairer; only a connector already
        // in state 5 reacts, and moving to 6 lets startSearch() pass its guard.
        if (events.contains(66)) {
            if (state == 5) {
                state = 6;
                startSearch();
            }
        }
    }

    public void setEnabled(boolean isEnabled) {
        // Like setPaused(), this is forwarded to the helper only in state 4.
        if (state == 4)
            helper.applyDenied(isEnabled);
    }

    public void setPaused(boolean isPaused) {
        if (state == 4)
            helper.applyGranted(isPaused);
    }

    public void startSearch() {
        if (state == 6) {
            // The finder signals completion with onStateChanged(1). Its device, if any, becomes
            // this connector's device with result 4; otherwise result becomes 3.
            task = new DeviceFinder(app) {
                @Override
                public void onStateChanged(int newState) {
                    if (newState == 1) {
                        // task is null once stopSearch() has reset the connector; result and
                        // device then keep their reset values.
                        if (BluetoothConnector2.this.task != null) {
                            BluetoothDevice dv = BluetoothConnector2.this.task.device;
                            BluetoothConnector2.this.result = dv == null ? 3 : 4;
                            if (dv != null)
                                BluetoothConnector2.this.device = dv;
                        }
                        final DeviceFinder finder = this;
                        // The wrap-up runs on a new thread. The lock and the identity check turn
                        // it into a no-op if stopSearch() has already cleared task or a newer
                        // search has replaced it.
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (BluetoothConnector2.this) {
                                    if (BluetoothConnector2.this.task != finder)
                                        return;
                                    app.listeners.removeListener(finder);
                                    BluetoothConnector2.this.state = 7;
                                }
                                // dispatch() and event 62 run outside the lock, after state 7 has
                                // been set.
                                BluetoothConnector2.this.dispatch();
                                app.dispatchEvent(new int[] { 62 });
                            }
                        }.start();
                    }
                }
            };
            // The finder is registered as an app listener here, and stays one until it completes
            // or stopSearch() removes it.
            app.listeners.addListener(task);
            task.reset();
            app.dispatchEvent(new int[] { 62 });
        }
    }

    public void stopSearch() {
        // This uses the same lock as the completion thread, so for a given finder only one of the
        // two paths acts.
        synchronized (this) {
            if (task != null) {
                app.listeners.removeListener(task);
                task.stop();
            }
            // Clearing task makes any pending completion thread return early; state becomes 1 even
            // when no search was running.
            reset();
        }
    }

    public void checkPairing() {
        if (state == 3) {
            // Rechecks isEnabled() while in state 3. False ends in state 7 with result 0; true
            // takes the same autoConnect branch as resolveState().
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
            app.dispatchEvent(new int[] { 62 });
        }
    }

    public void resolveState() {
        if (state == 2) {
            // Clearing the device first means a previous search's device never survives a restart.
            device = null;
            // connected needs both hasBluetooth and hasLowEnergy. If either is false, the state
            // goes to 7 and result keeps its earlier value.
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
            app.dispatchEvent(new int[] { 62 });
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
        // Restarting from 7 needs no reset(), but autoConnect and result keep whatever they held.
        if (state == 1 || state == 7) {
            state = 2;
            resolveState();
        }
    }

    public void finishConnect() {
        if (state == 5) {
            // The connector's worker is woken (BluetoothPairer pauses it instead); event 66 then
            // starts the search.
            app.service.deviceListener.deviceConnector.reset();
            app.service.deviceListener.deviceConnector.wakeWorker();
            app.dispatchEvent(new int[] { 66 });
        }
    }

    public void dispatch() {
        // Runs after a search completes; the helper is called only when autoConnect is true.
        if (autoConnect)
            helper.onPermissionDenied();
    }

    public void retry() {
        // Only re-announces event 62 while in state 1; nothing else changes.
        if (state == 1)
            app.dispatchEvent(new int[] { 62 });
    }
}
