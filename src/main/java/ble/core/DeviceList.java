/*
 * Keeps scanned devices in the order they were added and returns the live list; addDevice never
 * checks for duplicates, so callers use containsAddress first to list an address once.
 */
package ble.core;

import java.util.ArrayList;

public class DeviceList {
    private final ArrayList<ScannedDevice> devices = new ArrayList<>();

    public boolean containsAddress(String address) {
        for (ScannedDevice device : devices) {
            if (device.getAddress().equals(address))
                return true;
        }

        return false;
    }

    public void addDevice(ScannedDevice device) {
        devices.add(device);
    }

    public ArrayList<ScannedDevice> getDevices() {
        return devices;
    }
}
