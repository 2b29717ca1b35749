/*
 * Receives LE scan results and records each new device once, tagged with the first registered
 * profile whose service UUID it advertises. A result is skipped when the device is missing, when a
 * set name prefix does not match ignoring case, when the address is already listed, or when the
 * scan record lists no service UUIDs. Each added device is also reported to analytics.
 */
package ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import ble.core.analytics.AnalyticsEvents;
import ble.core.profile.BleProfile;

public class ScanListener extends ScanCallback {
    /**
     * Set by the manager's init; results arriving before that fail on the address check.
     */
    DeviceList listener;
    /**
     * A null or empty prefix disables name filtering.
     */
    String nameFilter;
    private final ReentrantLock lock = new ReentrantLock();
    private String tag;

    public ScanListener(String bId) {
        tag = bId + " - " + ScanListener.class.getSimpleName();
    }

    public DeviceList getListener() {
        return listener;
    }

    public void setListener(DeviceList listener) {
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        if (result.getDevice() == null) return;

        if (result.getRssi() < Integer.MIN_VALUE)
            return;

        BluetoothDevice device = result.getDevice();

        if (nameFilter != null && nameFilter.length() > 0) {
            if (device == null || device.getName() == null || !device.getName().toLowerCase().startsWith(nameFilter.toLowerCase()))
                return;
        }

        Log.i(tag, "Found device: " + result.getDevice().getName() + " Address: " + result.getDevice().getAddress() + " Rssi: " + result.getRssi());

        if (listener.containsAddress(device.getAddress()))
            return;

        BleProfile profile = null;

        if (result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null)
            return;

        // Stops at the first UUID that matches a registered profile. With no match, the device is
        // still added with a null profile.
        for (ParcelUuid service : result.getScanRecord().getServiceUuids()) {
            UUID uuid = service.getUuid();

            if (uuid == null)
                continue;

            profile = BleConstants.ProfileRegistry.findProfile(uuid.toString());

            if (profile != null)
                break;
        }

        // Serialises adding a device and reporting it.
        lock.lock();

        try {
            ScannedDevice scannedDevice = new ScannedDevice();

            scannedDevice.setDevice(device);
            scannedDevice.setRssi(result.getRssi());
            scannedDevice.setProfile(profile);

            listener.addDevice(scannedDevice);

            Analytics.trackEvent(AnalyticsEvents.ScanEvents.DEVICE_FOUND, new HashMap<String, String>() {
                {
                    put("Name", scannedDevice.getDevice().getName());
                    put("Address", scannedDevice.getDevice().getAddress());
                    put("Rssi", "" + scannedDevice.getRssi());
                    // The profile is logged through its string form, or as "null" when none
                    // matched.
                    put("ServiceUUID", "" + scannedDevice.getProfile());
                }
            });
        } finally {
            lock.unlock();
        }
    }
}
