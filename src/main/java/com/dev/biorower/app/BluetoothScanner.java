/*
 * Wraps the device's default Bluetooth adapter and turns adapter-state changes, classic discovery
 * and low-energy scans into empty hook methods that a subclass overrides. The constructor builds
 * the receivers and the scan callback only when an adapter exists. Every start and stop method
 * checks isEnabled first, so on a device without an adapter those null fields are never touched.
 * Classic discovery reports through classicReceiver, which is registered on start and unregistered
 * on cancel. Low-energy scans report through the single scanCallback instance that is passed to
 * the scanner both to start and to stop.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.dev.biorower.BiorowerApp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothScanner {

    public BluetoothAdapter adapter;
    public boolean hasBluetooth;
    public boolean hasLowEnergy;

    protected ScanCallback scanCallback;
    protected DiscoveryReceiver classicReceiver;
    protected LapTotals leReceiver;
    protected BiorowerApp app;

    public BluetoothScanner(BiorowerApp app) {

        this.app = app;

        adapter = BluetoothAdapter.getDefaultAdapter();

        hasBluetooth = adapter != null;
        hasLowEnergy = this.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (hasBluetooth) {
            // Registered once for the scanner's lifetime, unlike classicReceiver; each adapter
            // state change calls onBluetoothStateChanged.
            new BReceiverBTState() {
                @Override
                public void onStateChanged(boolean enabled) {
                    onBluetoothStateChanged(enabled);
                }
            }.register(app);


            classicReceiver = new DiscoveryReceiver() {

                @Override
                public void onDiscoveryFinished() {
                    BluetoothScanner.this.onDiscoveryFinished();
                }


                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi) {
                    // Devices that classic discovery reports as low-energy-only go to the same
                    // hook as LE scan results, with a null record because discovery carries no
                    // advertisement bytes.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        onScanResult2(device, rssi, null);
                    } else {
                        onClassicDevice(device, rssi);
                    }
                }


                @Override
                public void onDiscoveryStarted() {
                    BluetoothScanner.this.onDiscoveryStarted();
                }
            };

            // Registered right away and never unregistered here; its two events are forwarded to
            // onLeDevice and onLeDeviceScan.
            leReceiver = new LapTotals() {
                @Override
                public void onDeviceEvent(BluetoothDevice device) {
                    onLeDevice(device);
                }

                @Override
                public void onDeviceStateChanged(BluetoothDevice device, int rssi, int count) {
                    onLeDeviceScan(device, rssi, count);
                }
            };

            leReceiver.register(app);

            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }


                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }


                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Passes the raw advertisement bytes, or null when no record was parsed.
                    // Batch results and failures go only to the base class.
                    onScanResult2(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                }
            };
        }
    }

    /**
     * Empty hooks; a subclass overrides the ones it needs.
     */
    public void onBluetoothStateChanged(boolean enabled) {}

    public void onDiscoveryFinished() {}

    public void onDiscoveryStarted() {}

    public void onLeDevice(BluetoothDevice device) {}

    public void onClassicDevice(BluetoothDevice device, int rssi) {}

    public void onScanResult2(BluetoothDevice device, int rssi, byte[] record) {}

    public void onLeDeviceScan(BluetoothDevice device, int rssi, int count) {}

    public boolean isEnabled() {
        // Short-circuits on hasBluetooth so a null adapter is never dereferenced.
        return hasBluetooth && adapter.isEnabled();
    }

    /**
     * Launches the system enable prompt and returns true whenever isEnabled is false, which
     * includes a device with no adapter. The user's answer arrives in the activity's result
     * callback under the given code.
     */
    public boolean requestEnable(Activity activity, int code) {

        boolean requested = false;

        if (!isEnabled()) {
            requested = true;
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), code);
        }

        return requested;
    }

    /**
     * For LE, filters and settings go to the scanner with scanCallback; classic discovery ignores
     * both. Returns false when Bluetooth is off, when no LE scanner is available, or when
     * discovery fails to start.
     */
    public boolean startScanWithSettings(boolean lowEnergy, ArrayList<ScanFilter> filters, ScanSettings settings) {

        if (isEnabled()) {
            if (lowEnergy) {

                // getBluetoothLeScanner can return null, hence the check.
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

                if (scanner != null) {
                    scanner.startScan(filters, settings, scanCallback);
                    return true;
                }
            } else if (startDiscovery()) {
                return true;
            }
        }

        return false;
    }

    public boolean startScanForUuids(boolean lowEnergy, UUID[] uuids) {

        boolean success = false;

        if (isEnabled()) {

            // With uuids null the list stays empty, and an empty filter list lets the scan report
            // every device, as startScanAll relies on. Each UUID becomes its own filter, so
            // matching any one of them is enough.
            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

            if (uuids != null) {
                for (int i = 0; i < uuids.length; ++i) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build());
                }
            }

            if (startScanWithSettings(lowEnergy, filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build())) {
                success = true;
            }
        }

        return success;
    }

    public boolean startScanForUuid(boolean lowEnergy, UUID uuid) {

        return startScanForUuids(lowEnergy, new UUID[]{uuid});
    }

    public boolean startScanAll(boolean lowEnergy) {

        return startScanForUuids(lowEnergy, null);
    }

    /**
     * The same scanCallback must be given to stopScan as to startScan, because the LE scanner
     * identifies the scan by its callback.
     */
    public boolean stopScan(boolean lowEnergy) {

        if (isEnabled()) {

            if (lowEnergy) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                    return true;
                }
            } else if (cancelDiscovery()) {
                return true;
            }
        }

        return false;
    }

    public boolean startDiscovery() {

        if (isEnabled()) {
            // Registered before starting so the discovery-started broadcast is not missed; it
            // stays registered until cancelDiscovery.
            classicReceiver.register(app);
            if (adapter.startDiscovery()) {
                return true;
            }
        }

        return false;
    }

    public boolean cancelDiscovery() {

        if (isEnabled()) {
            // Unregistered before cancelling, so the finished broadcast caused by the cancel never
            // reaches onDiscoveryFinished. Android throws IllegalArgumentException when
            // unregistering a receiver that is not registered, so this must follow an earlier
            // startDiscovery.
            classicReceiver.unregister(app);
            if (adapter.cancelDiscovery()) {
                return true;
            }
        }
        return false;
    }
}
